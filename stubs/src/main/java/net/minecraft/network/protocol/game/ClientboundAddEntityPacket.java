// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity the client starts seeing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int entityId, String name) implements Packet<Object> {
}
