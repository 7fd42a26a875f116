// Stand-in for Minecraft's ServerGamePacketListenerImpl: handles one player's chat, commands,
// packets sent to them and their disconnect, in the order the real server does.
package net.minecraft.server.network;

import net.minecraft.ChatFormatting;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final Connection f_9742_;
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** Chat passes ServerChatEvent; if not cancelled it goes to everyone as "<name> message". */
    public void handleChat(ServerboundChatPacket packet) {
        Component message = Component.m_237113_(packet.f_133825_());
        ServerChatEvent event = new ServerChatEvent(f_9743_, message);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        server.m_6846_().m_240416_(Component.m_237110_("chat.type.text", f_9743_.m_5446_(), event.getMessage()), false);
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        server.m_129892_().m_230957_(f_9743_.m_20203_(), packet.f_237922_());
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    public void m_9829_(Packet<?> packet) {
        f_9742_.m_129512_(packet);
    }

    /** Kicks the player with a reason. */
    public void m_9942_(Component reason) {
        f_9742_.m_129507_(reason);
        onDisconnect(reason);
    }

    public void onDisconnect(Component reason) {
        server.m_6846_().broadcastSystemMessage(Component.m_237110_("multiplayer.player.left", f_9743_.m_5446_()).m_130940_(ChatFormatting.YELLOW), false);
        server.m_6846_().m_11286_(f_9743_);
    }
}
