// Stand-in for Forge's PermissionResolver: computes a node's value for a player (player is null when offline).
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface PermissionResolver<T> {
    T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
}
