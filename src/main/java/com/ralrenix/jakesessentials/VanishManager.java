/*
 * Keeps an in-memory set of vanished player UUIDs, mirrors each change into saved PlayerData, and
 * hides or reveals a player by sending tab-list and entity packets to other players and by
 * adjusting server-side entity tracking. setVanished updates the set, persists the flag, pushes
 * the visibility changes and then broadcasts a leave or join message. initPlayer restores a saved
 * vanished flag without any message. clearPlayer drops only the in-memory entry, so the saved flag
 * survives for the next initPlayer. Viewers who pass the cansee permission check are skipped when
 * hiding.
 */
package com.ralrenix.jakesessentials;

import com.ralrenix.jakesessentials.mixin.ChunkMapAccessor;
import com.ralrenix.jakesessentials.util.ITrackedEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class VanishManager {

    /**
     * Static and synchronized, so every caller shares one set; membership here is what isVanished
     * reports, while the saved PlayerData flag only feeds it through initPlayer.
     */
    private static final Set<UUID> VANISHED_PLAYERS = Collections.synchronizedSet(new HashSet<>());

    public static boolean isVanished(UUID uuid) {
        return VANISHED_PLAYERS.contains(uuid);
    }

    public static boolean isVanished(ServerPlayer player) {
        return isVanished(player.m_20148_());
    }

    /**
     * The set is updated before updateVanishStatus and the broadcast, so anything checking
     * isVanished during those steps already sees the new state. Nothing guards against repeating
     * the current state: it is saved again, the packets are resent and the message is broadcast
     * again.
     */
    public static void setVanished(ServerPlayer player, boolean vanished) {
        UUID uuid = player.m_20148_();

        // Update transient memory
        if (vanished) {
            VANISHED_PLAYERS.add(uuid);
        } else {
            VANISHED_PLAYERS.remove(uuid);
        }

        // Persist the state in PlayerData
        PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), uuid, player.m_7755_().getString());
        data.vanished = vanished;
        PlayerDataManager.save(player.m_20194_(), data);

        // Update visibility
        updateVanishStatus(player, vanished);

        // Vanishing announces a leave message and unvanishing a join message, so other players see
        // what looks like an ordinary disconnect and reconnect.
        if (vanished) {
            broadcastLeaveMessage(player);
        } else {
            broadcastJoinMessage(player);
        }
    }

    public static void toggleVanish(ServerPlayer player) {
        // Flips based on the in-memory set only, so a player whose saved flag was never loaded by
        // initPlayer counts as visible here.
        setVanished(player, !isVanished(player));
    }

    // Restores the saved vanish state from disk for a player
    public static void initPlayer(ServerPlayer player) {
        PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(),
                player.m_7755_().getString());
        // Only a saved true flag has an effect; a false flag leaves the set untouched, and
        // restoring never broadcasts a leave message.
        if (data.vanished) {
            VANISHED_PLAYERS.add(player.m_20148_());
            updateVanishStatus(player, true);
        }
    }

    public static void clearPlayer(ServerPlayer player) {
        // Only the in-memory entry is removed; the saved PlayerData flag is kept, so initPlayer
        // hides the player again next time.
        VANISHED_PLAYERS.remove(player.m_20148_());
    }

    /**
     * Works in two passes over the player list: the first sends removal packets to each non-exempt
     * viewer, or one tab-list re-add broadcast when revealing; the second adjusts the server-side
     * tracker. Returns early when the player has no server.
     */
    private static void updateVanishStatus(ServerPlayer player, boolean vanished) {
        if (player.m_20194_() == null)
            return;

        if (vanished) {
            // Hide from others
            for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
                if (other == player)
                    continue;
                // Staff with vanish.cansee perm can see vanished players
                if (Permissions.admin(other.m_20203_(), "jakesessentials.staffhelper.vanish.cansee"))
                    continue;

                // Send packets to remove from their tab and world
                other.f_8906_
                        .m_9829_(new ClientboundPlayerInfoRemovePacket(
                                List.of(player.m_20148_())));
                // The entity-removal packet uses the id from m_19879_, the same id used below to
                // look up this player's tracker entry.
                other.f_8906_
                        .m_9829_(new ClientboundRemoveEntitiesPacket(
                                new int[] { player.m_19879_() }));
            }
        } else {
            // Show to others again (re-adds to tab list)
            player.m_20194_().m_6846_()
                    .m_11268_(ClientboundPlayerInfoUpdatePacket
                            .m_247122_(List.of(player)));
        }

        // Update entity tracking visibility
        ServerLevel level = player.m_284548_();
        ChunkMap chunkMap = level.m_7726_().f_8325_;
        Int2ObjectMap<Object> entityMap = ((ChunkMapAccessor) chunkMap).getEntityMap();
        // If the entry is absent or is not an ITrackedEntity, the tracking step is skipped and
        // only the packets above take effect.
        Object trackedEntityObj = entityMap.get(player.m_19879_());
        if (trackedEntityObj instanceof ITrackedEntity) {
            ITrackedEntity trackedEntity = (ITrackedEntity) trackedEntityObj;
            // Force an update of who can see this player
            for (ServerPlayer other : player.m_20194_().m_6846_().m_11314_()) {
                if (other == player)
                    continue;
                // When vanishing, viewers who pass this check stay tracked; when unvanishing,
                // every other player, these included, is passed to updatePlayer.
                boolean isAdmin = Permissions.admin(other.m_20203_(), "jakesessentials.staffhelper.vanish.cansee");

                if (vanished) {
                    if (!isAdmin) {
                        // Completely remove from tracking for normal players
                        trackedEntity.jakesessentials$removePlayer(other);
                    }
                } else {
                    // Re-add to tracking for everyone when unvanished
                    trackedEntity.jakesessentials$updatePlayer(other);
                }
            }
        }
    }

    /**
     * Uses the configured leave text when it is enabled, replacing %player% with the name and each
     * & with the section sign. For example, "&e%player% left" for a player named Builder becomes
     * "§eBuilder left". An enabled but null or empty text sends nothing at all.
     */
    public static void broadcastLeaveMessage(ServerPlayer player) {
        if (player.m_20194_() == null)
            return;
        PlayerList playerList = player.m_20194_().m_6846_();

        if (StaffHelperConfig.COMMON.enableLeaveMessage.get()) {
            String rawMsg = StaffHelperConfig.COMMON.leaveMessage.get();
            if (rawMsg != null && !rawMsg.isEmpty()) {
                String formatted = rawMsg.replace("%player%", player.m_7755_().getString()).replace('&', '§');
                playerList.m_240416_(Component.m_237113_(formatted), false);
            }
        } else {
            // Fallback to Vanilla translation key
            Component defaultMsg = Component
                    .m_237110_("multiplayer.player.left", new Object[] { player.m_5446_() });
            playerList.m_240416_(defaultMsg, false);
        }
    }

    public static Component getDeveloperJoinMessage() {
        // Four literal segments, each coloured by a hex code. Only the third carries a click
        // event, which opens a URL.
        return Component.m_237113_("DevPlayer, ")
                .m_130938_(style -> style
                        .m_131148_(TextColor.m_131268_("#11ff00")))
                .m_7220_(Component.m_237113_("The Developer of the amazing ")
                        .m_130938_(style -> style
                                .m_131148_(TextColor.m_131268_("#f5ed00"))))
                .m_7220_(Component.m_237113_("Jake's Essentials Mod")
                        .m_130938_(style -> style
                                .m_131148_(TextColor.m_131268_("#f5ed00"))
                                .m_131142_(new ClickEvent(
                                        ClickEvent.Action.OPEN_URL,
                                        "https://mods.example/essentials"))))
                .m_7220_(Component.m_237113_(", has joined the server!")
                        .m_130938_(style -> style
                                .m_131148_(TextColor.m_131268_("#f5ed00"))));
    }

    /**
     * Picks a message in this order: the special developer message, then the first-join text, then
     * the regular join text, then the vanilla translation key. The hasJoinedBefore flag is only
     * read here, never updated.
     */
    public static void broadcastJoinMessage(ServerPlayer player) {
        if (player.m_20194_() == null)
            return;
        PlayerList playerList = player.m_20194_().m_6846_();

        String uuidStr = player.m_20148_().toString();
        String nameStr = player.m_7755_().getString();

        // The developer account (online or offline UUID, or by name) gets a special join message
        boolean isDeveloper = ("00000000-0000-4000-8000-000000000001".equals(uuidStr) ||
                "00000000-0000-3000-8000-000000000002".equals(uuidStr) ||
                "devplayer".equalsIgnoreCase(nameStr));

        Component finalMessage = null;

        if (isDeveloper) {
            finalMessage = getDeveloperJoinMessage();
        } else {
            PlayerData data = PlayerDataManager.loadOrCreate(player.m_20194_(), player.m_20148_(),
                    player.m_7755_().getString());
            // If first-join is chosen but its text is null or empty, finalMessage stays null and
            // the regular join text is not tried, so nothing is sent.
            boolean showFirstJoin = !data.hasJoinedBefore && StaffHelperConfig.COMMON.enableFirstJoinMessage.get();

            if (showFirstJoin) {
                String rawMsg = StaffHelperConfig.COMMON.firstJoinMessage.get();
                if (rawMsg != null && !rawMsg.isEmpty()) {
                    String formatted = rawMsg.replace("%player%", nameStr).replace('&', '§');
                    finalMessage = Component.m_237113_(formatted);
                }
            } else if (StaffHelperConfig.COMMON.enableJoinMessage.get()) {
                String rawMsg = StaffHelperConfig.COMMON.joinMessage.get();
                if (rawMsg != null && !rawMsg.isEmpty()) {
                    String formatted = rawMsg.replace("%player%", nameStr).replace('&', '§');
                    finalMessage = Component.m_237113_(formatted);
                }
            } else {
                // Fallback to Vanilla translation key
                finalMessage = Component
                        .m_237110_("multiplayer.player.joined", new Object[] { player.m_5446_() });
            }
        }

        if (finalMessage != null) {
            playerList.m_240416_(finalMessage, false);
        }
    }
}
