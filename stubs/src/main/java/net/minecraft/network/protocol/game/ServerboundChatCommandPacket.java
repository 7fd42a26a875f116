// Stand-in for Minecraft's ServerboundChatCommandPacket: a command typed by a client, without '/'.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String f_237922_) implements Packet<Object> {
}
