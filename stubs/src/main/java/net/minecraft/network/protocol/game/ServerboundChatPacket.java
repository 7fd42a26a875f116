// Stand-in for Minecraft's ServerboundChatPacket: a chat line typed by a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String f_133825_) implements Packet<Object> {
}
