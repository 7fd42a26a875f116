// Stand-in for Minecraft's open/close screen and abilities packets, shown to the client as text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundScreenPacket(String text) implements Packet<Object> {
}
