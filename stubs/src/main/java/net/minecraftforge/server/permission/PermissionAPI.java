// Stand-in for Forge's PermissionAPI with the default handler: no permission mod, a node's default resolver decides.
package net.minecraftforge.server.permission;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static Collection<PermissionNode<?>> registeredNodes = List.of();

    private PermissionAPI() {
    }

    /** Called by the server at start: posts PermissionGatherEvent.Nodes on the game bus and keeps the nodes. */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        registeredNodes = List.copyOf(event.getNodes());
    }


    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registeredNodes.contains(node)) {
            throw new IllegalStateException("Attempted to query PermissionNode '" + node.getNodeName() + "' which has not been registered.");
        }
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }
}
