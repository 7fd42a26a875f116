/*
 * Takes over the system broadcast inside placeNewPlayer so that vanished players join silently and
 * everyone else gets a configured or special join message. Vanish state comes from VanishManager
 * or, failing that, the stored PlayerData flag. A broadcast counts as a join message by its
 * translation key, and any other broadcast at that call is passed on unchanged. The chosen message
 * goes to each other online player, to the server log, and to the joining player about a second
 * later.
 */
package com.ralrenix.jakesessentials.mixin;

import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.VanishManager;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mixin to suppress vanilla join messages for vanished players and replace them with custom join messages.
 */
@Mixin(PlayerList.class)
public class PlayerListMixin {

    /**
     * Redirects the broadcastSystemMessage call in placeNewPlayer to suppress it for vanished players.
     */
    @Redirect(
        method = "placeNewPlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/players/PlayerList;broadcastSystemMessage(Lnet/minecraft/network/chat/Component;Z)V"
        )
    )
    private void redirectJoinMessage(PlayerList instance, Component component, 
                                     boolean overlay, Connection connection, ServerPlayer player) {
        // The live vanish state is checked first, and stored data is loaded only when that says
        // visible, so a vanished flag saved in PlayerData also hides the join.
        boolean isVanished = VanishManager.isVanished(player.m_20148_());
        
        if (!isVanished) {
             PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
             isVanished = data.vanished;
        }
        
        // Returning without calling the original drops the broadcast, so no join line is sent or
        // logged for a vanished player.
        if (isVanished) {
            return;
        }
        
        boolean isJoinMessage = false;
        // Both the normal and the renamed join key count. Anything else goes to the else branch
        // and is passed to m_240416_ with its original overlay flag.
        if (component.m_214077_() instanceof TranslatableContents trans) {
            String key = trans.m_237508_();
            if ("multiplayer.player.joined".equals(key) || "multiplayer.player.joined.renamed".equals(key)) {
                isJoinMessage = true;
            }
        }
        
        if (isJoinMessage) {
            // Checked before loadOrCreate so it reflects whether data existed before this join. A
            // stored flag that was never set also counts as a first join. The flag is left for
            // JakesEssentials.onPlayerLogin, which runs after this and saves it once it has sent
            // the new player to spawn, so the next join counts as a return.
            boolean firstJoin = !PlayerDataManager.hasPlayerData(player.m_20194_(), player.m_20148_());
            PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(), player.m_7755_().getString());
            
            if (!data.hasJoinedBefore) {
                firstJoin = true;
            }
            
            String uuidStr = player.m_20148_().toString();
            String nameStr = player.m_7755_().getString();
            
            Component finalMessage = null;
            
            // The fixed ids and names are checked before the config, so the enable flags do not
            // turn off the developer or supporter messages.
            if ("00000000-0000-0000-0000-000000000001".equals(uuidStr) || "00000000-0000-0000-0000-000000000002".equals(uuidStr) || "example_dev".equalsIgnoreCase(nameStr)) {
                 finalMessage = VanishManager.getDeveloperJoinMessage();
            } 
            else if ("00000000-0000-0000-0000-000000000003".equals(uuidStr) || "example_supporter".equalsIgnoreCase(nameStr)) {
                 finalMessage = getSupporterJoinMessage(nameStr);
            }
            else {
                // If first-join messages are disabled, a first joiner falls through to the
                // ordinary join message. If they are enabled but the template is empty, no message
                // is sent at all. Example: the template "&a%player% joined" for Alex becomes
                // "§aAlex joined".
                boolean showFirstJoin = firstJoin && StaffHelperConfig.COMMON.enableFirstJoinMessage.get();
                
                if (showFirstJoin) {
                    String rawMsg = StaffHelperConfig.COMMON.firstJoinMessage.get();
                    if (rawMsg != null && !rawMsg.isEmpty()) {
                        String formatted = rawMsg.replace("%player%", player.m_7755_().getString()).replace('&', '§');
                        finalMessage = Component.m_237113_(formatted);
                    }
                } else if (StaffHelperConfig.COMMON.enableJoinMessage.get()) {
                    String rawMsg = StaffHelperConfig.COMMON.joinMessage.get();
                    if (rawMsg != null && !rawMsg.isEmpty()) {
                        String formatted = rawMsg.replace("%player%", player.m_7755_().getString()).replace('&', '§');
                        finalMessage = Component.m_237113_(formatted);
                    }
                }
            }
            
            if (finalMessage != null) {
                // The joining player is skipped here and gets the delayed resend below instead.
                for (ServerPlayer onlinePlayer : instance.m_11314_()) {
                    if (onlinePlayer != player) {
                        onlinePlayer.m_213846_(finalMessage);
                    }
                }

                player.m_20194_().m_213846_(finalMessage); // Chat log

                // Resend to the joining player after a short delay so it shows after their client has loaded
                final Component resendMessage = finalMessage;
                // The sleep runs off the server thread, and execute hands the send back to the
                // server. The m_11259_ lookup skips the send if the player has gone during the
                // wait, and an interrupt only ends the wait early.
                new Thread(() -> {
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                    player.m_20194_().execute(() -> {
                        if (player.m_20194_().m_6846_().m_11259_(player.m_20148_()) != null) {
                            player.m_213846_(resendMessage);
                        }
                    });
                }).start();
            }
        } else {
             instance.m_240416_(component, overlay);
        }
    }
    
    /**
     * Appends the parts into one component: a heading, the player's name, a thank-you line, a link
     * part, and a closing heart. Only the link part carries the click action that opens a web page
     * and the hover text.
     */
    private static Component getSupporterJoinMessage(String playerName) {
        return Component.m_237119_()
            .m_7220_(Component.m_237113_("§6✦ §e§lA LEGEND HAS ARRIVED §6✦\n"))
            .m_7220_(Component.m_237113_(" §b" + playerName + " §fhas joined the world!\n"))
            .m_7220_(Component.m_237113_(" §7Their support helped forge the mods that shape this world. Thank you for supporting the development of "))
            .m_7220_(Component.m_237113_("§b§nJake's Essentials and my other mods§r")
                .m_130938_(style -> style
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://mods.example/essentials"))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to visit Jake's Essentials website!")))
                ))
            .m_7220_(Component.m_237113_("! §c❤️"));
    }
}
