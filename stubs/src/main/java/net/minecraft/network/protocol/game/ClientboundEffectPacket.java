// Stand-in for Minecraft's sound and particle packets: what a client hears or sees at a place.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundEffectPacket(String kind, String id, int x, int y, int z) implements Packet<Object> {
}
