// Stand-in for Forge's PermissionGatherEvent: Nodes is posted at server start for mods to register permission nodes.
package net.minecraftforge.server.permission.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.server.permission.nodes.PermissionNode;

public class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(PermissionNode<?>... toAdd) {
            Collections.addAll(nodes, toAdd);
        }

        public Collection<PermissionNode<?>> getNodes() {
            return Collections.unmodifiableList(nodes);
        }
    }
}
