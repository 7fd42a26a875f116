// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: entities the client stops seeing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveEntitiesPacket(int... entityIds) implements Packet<Object> {
}
