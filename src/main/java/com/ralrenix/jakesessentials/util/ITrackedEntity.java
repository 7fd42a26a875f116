/*
 * Declares two per-player hooks, for removal and update, that implementing types supply.
 */
package com.ralrenix.jakesessentials.util;

import net.minecraft.server.level.ServerPlayer;

public interface ITrackedEntity {
    void jakesessentials$removePlayer(ServerPlayer player);

    void jakesessentials$updatePlayer(ServerPlayer player);
}
