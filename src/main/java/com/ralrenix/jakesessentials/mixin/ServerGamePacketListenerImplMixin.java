/*
 * Adds mute and vanish rules to a player's server-side packet handler. Incoming chat, and the
 * chat-like commands listed below, are cancelled at the start of handling for a muted player, who
 * is told the remaining mute time. Outgoing player info updates are stripped of vanished players
 * unless the receiver holds the cansee node. The disconnect broadcast is dropped for vanished
 * players and replaced by the configured leave message for everyone else. Mute state comes from
 * PlayerDataManager and vanish state from VanishManager, both read on every hooked call.
 */
package com.ralrenix.jakesessentials.mixin;

import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.VanishManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerGamePacketListenerImpl.class, priority = 500)
public class ServerGamePacketListenerImplMixin {

    /**
     * The shadowed ServerPlayer field that every hook below reads its id, name, server and
     * permissions from.
     */
    @Shadow
    public ServerPlayer f_9743_;

    /**
     * Cancel chat packets from muted players.
     */
    @Inject(method = "handleChat", at = @At("HEAD"), cancellable = true)
    private void onHandleChat(ServerboundChatPacket packet, CallbackInfo ci) {
        // With no player or server, the hook returns early and the chat is handled as normal.
        if (this.f_9743_ == null || this.f_9743_.m_20194_() == null) return;
        
        PlayerData data = PlayerDataManager.loadOrCreate(this.f_9743_.m_20194_(), this.f_9743_.m_20148_(), this.f_9743_.m_7755_().getString());
        if (data != null && data.isMuted()) {
            // Cancelling at HEAD stops the original handler, so the message never reaches anyone,
            // and only the sender sees the notice.
            ci.cancel();
            long remaining = data.getMuteTimeRemaining();
            this.f_9743_.m_213846_(Component.m_237113_("§cYou are muted! Time remaining: " + TimeHelper.formatRemainingTime(remaining)));
        }
    }

    /**
     * Cancel chat command packets (like /msg, /say) from muted players.
     */
    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void onHandleChatCommand(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        if (this.f_9743_ == null || this.f_9743_.m_20194_() == null) return;

        PlayerData data = PlayerDataManager.loadOrCreate(this.f_9743_.m_20194_(), this.f_9743_.m_20148_(), this.f_9743_.m_7755_().getString());
        if (data != null && data.isMuted()) {
            String fullCommand = packet.f_237922_();
            // An empty command has no name to check, so it is let through.
            if (fullCommand == null || fullCommand.isEmpty()) return;

            // Takes the first space-separated word, lowercases it, then strips any prefix up to
            // the first colon. Example: "Minecraft:MSG Alex hi" gives "minecraft:msg" and then
            // "msg".
            String commandName = fullCommand.split(" ")[0].toLowerCase();
            if (commandName.contains(":")) {
                commandName = commandName.substring(commandName.indexOf(":") + 1);
            }

            boolean isChatCommand = false;
            // Only the names listed here are blocked, and any other command runs as normal for a
            // muted player. The r and reply commands are blocked only while allowReplyWhileMuted
            // is off.
            switch (commandName) {
                case "me":
                case "say":
                case "msg":
                case "tell":
                case "w":
                case "whisper":
                case "teammsg":
                case "tm":
                    isChatCommand = true;
                    break;
                case "r":
                case "reply":
                    if (!StaffHelperConfig.COMMON.allowReplyWhileMuted.get()) {
                        isChatCommand = true;
                    }
                    break;
            }

            if (isChatCommand) {
                ci.cancel();
                long remaining = data.getMuteTimeRemaining();
                this.f_9743_.m_213846_(Component.m_237113_("§cYou are muted! Time remaining: " + TimeHelper.formatRemainingTime(remaining)));
            }
        }
    }

    /**
     * Hide vanished players from player info updates sent to players who cannot see them.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void onSendPacket(Packet<?> packet, CallbackInfo ci) {
        // Other packet types are sent unchanged.
        if (packet instanceof ClientboundPlayerInfoUpdatePacket infoPacket) {
            if (Permissions.admin(this.f_9743_.m_20203_(), "jakesessentials.staffhelper.vanish.cansee")) return;
            
            List<ServerPlayer> allowedPlayers = new ArrayList<>();
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : infoPacket.m_246778_()) {
                // The receiver's own entry is kept, and so is any entry for a player who is not
                // vanished. Each kept id must also resolve to a ServerPlayer through m_11259_, so
                // an entry with no matching player is dropped too.
                if (entry.f_244142_().equals(this.f_9743_.m_20148_()) || !VanishManager.isVanished(entry.f_244142_())) {
                     ServerPlayer p = this.f_9743_.m_20194_().m_6846_().m_11259_(entry.f_244142_());
                     if (p != null) allowedPlayers.add(p);
                }
            }
            
            // With nothing left, the packet is cancelled instead of being sent empty.
            if (allowedPlayers.isEmpty()) {
                ci.cancel();
                return;
            }
            
            // A shorter list means some entries were removed. In that case the original send is
            // cancelled and a new packet, with the same action set and only the kept players, goes
            // out through f_8906_. Example: three entries with one vanished gives a two-player
            // packet. When every entry is kept, the original packet goes out as is.
            if (allowedPlayers.size() < infoPacket.m_246778_().size()) {
                ci.cancel();
                this.f_9743_.f_8906_.m_9829_(new ClientboundPlayerInfoUpdatePacket(infoPacket.m_246097_(), allowedPlayers));
            }
        }
    }

    /**
     * Redirects the broadcastSystemMessage call in onDisconnect to suppress it for vanished players.
     */
    @Redirect(
        method = "onDisconnect",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"
        )
    )
    private void redirectLeaveMessage(PlayerList instance, Component component, boolean overlay) {
        // A vanished player's disconnect broadcast is dropped entirely.
        if (VanishManager.isVanished(this.f_9743_.m_20148_())) {
            return;
        }

        boolean isLeaveMessage = false;
        String playerName = "";

        if (component.m_214077_() instanceof TranslatableContents trans) {
            if ("multiplayer.player.left".equals(trans.m_237508_())) {
                isLeaveMessage = true;
                // The name is read from the first translation argument, as a Component's text or
                // else its toString. With no usable argument it stays empty, so %player% is
                // replaced by nothing.
                Object[] args = trans.m_237523_();
                if (args.length > 0) {
                    if (args[0] instanceof Component c) {
                        playerName = c.getString();
                    } else if (args[0] != null) {
                        playerName = args[0].toString();
                    }
                }
            }
        }

        if (isLeaveMessage) {
            // A leave line is swallowed when leave messages are disabled or the template is empty.
            // The replacement is always sent with overlay false. Example: "&7%player% left" for
            // Alex becomes "§7Alex left".
            if (StaffHelperConfig.COMMON.enableLeaveMessage.get()) {
                String rawMsg = StaffHelperConfig.COMMON.leaveMessage.get();
                if (rawMsg != null && !rawMsg.isEmpty()) {
                    String formatted = rawMsg.replace("%player%", playerName).replace('&', '§');
                    instance.m_240416_(Component.m_237113_(formatted), false);
                }
            }
        } else {
            instance.m_240416_(component, overlay);
        }
    }

}
