/*
 * Holds per-staff spy settings keyed by UUID in four concurrent static collections: global PM spy,
 * per-player PM targets, global party spy, and per-party targets stored as lowercase names.
 * Command handlers change them through the toggle, set and disable methods. onPrivateMessageSent
 * and onPartyMessageSent walk the online players and copy a message to each one the is* checks
 * accept. Nothing is written out, so settings exist only in memory.
 */
package com.ralrenix.jakesessentials.messagespy;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MessageSpyManager {
    private static final Set<UUID> SPY_ALL_PMS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Maps a staff UUID to the player UUIDs whose PMs it watches. Empty sets are removed, so a
     * null lookup means no targets.
     */
    private static final Map<UUID, Set<UUID>> SPY_TARGET_PMS = new ConcurrentHashMap<>();

    private static final Set<UUID> SPY_ALL_PARTIES = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Map<UUID, Set<String>> SPY_TARGET_PARTIES = new ConcurrentHashMap<>();

    public static boolean toggleSpyAll(UUID staffUuid) {
        if (SPY_ALL_PMS.contains(staffUuid)) {
            SPY_ALL_PMS.remove(staffUuid);
            return false;
        } else {
            SPY_ALL_PMS.add(staffUuid);
            return true;
        }
    }

    public static boolean isSpyingAll(UUID staffUuid) {
        return SPY_ALL_PMS.contains(staffUuid);
    }

    public static boolean toggleTargetSpy(UUID staffUuid, UUID targetUuid) {
        // computeIfAbsent creates the set on first use. If the toggle removes the last target, the
        // whole entry is dropped.
        Set<UUID> targets = SPY_TARGET_PMS.computeIfAbsent(staffUuid, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        if (targets.contains(targetUuid)) {
            targets.remove(targetUuid);
            if (targets.isEmpty()) {
                SPY_TARGET_PMS.remove(staffUuid);
            }
            return false;
        } else {
            targets.add(targetUuid);
            return true;
        }
    }

    public static boolean isTargetSpying(UUID staffUuid, UUID targetUuid) {
        Set<UUID> targets = SPY_TARGET_PMS.get(staffUuid);
        return targets != null && targets.contains(targetUuid);
    }

    public static boolean toggleSpyAllParties(UUID staffUuid) {
        if (SPY_ALL_PARTIES.contains(staffUuid)) {
            SPY_ALL_PARTIES.remove(staffUuid);
            return false;
        } else {
            SPY_ALL_PARTIES.add(staffUuid);
            return true;
        }
    }

    /**
     * Turning the flag off also clears per-party targets, while turning it on leaves them as they
     * are.
     */
    public static void setSpyAllParties(UUID staffUuid, boolean enable) {
        if (enable) {
            SPY_ALL_PARTIES.add(staffUuid);
        } else {
            SPY_ALL_PARTIES.remove(staffUuid);
            SPY_TARGET_PARTIES.remove(staffUuid);
        }
    }

    public static boolean isSpyingAllParties(UUID staffUuid) {
        return SPY_ALL_PARTIES.contains(staffUuid);
    }

    public static boolean toggleTargetPartySpy(UUID staffUuid, String partyName) {
        // Lower-cased with Locale.ROOT so that "Builders" and "BUILDERS" share one key regardless
        // of the server's default locale. isSpyingOnParty applies the same folding.
        String key = partyName.toLowerCase(Locale.ROOT);
        Set<String> parties = SPY_TARGET_PARTIES.computeIfAbsent(staffUuid, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        if (parties.contains(key)) {
            parties.remove(key);
            if (parties.isEmpty()) {
                SPY_TARGET_PARTIES.remove(staffUuid);
            }
            return false;
        } else {
            parties.add(key);
            return true;
        }
    }

    /**
     * The all-parties flag wins, so per-party targets are only consulted when it is off.
     */
    public static boolean isSpyingOnParty(UUID staffUuid, String partyName) {
        if (SPY_ALL_PARTIES.contains(staffUuid)) {
            return true;
        }
        Set<String> parties = SPY_TARGET_PARTIES.get(staffUuid);
        if (parties != null) {
            return parties.contains(partyName.toLowerCase(Locale.ROOT));
        }
        return false;
    }

    public static void disableAllSpy(UUID staffUuid) {
        SPY_ALL_PMS.remove(staffUuid);
        SPY_TARGET_PMS.remove(staffUuid);
        SPY_ALL_PARTIES.remove(staffUuid);
        SPY_TARGET_PARTIES.remove(staffUuid);
    }

    /**
     * Matches when either side of the message is watched. Example: if staff watches A, both A→B
     * and B→A are copied.
     */
    public static boolean isSpyingOnPM(UUID staffUuid, UUID senderUuid, UUID targetUuid) {
        if (SPY_ALL_PMS.contains(staffUuid)) {
            return true;
        }
        Set<UUID> targets = SPY_TARGET_PMS.get(staffUuid);
        if (targets != null) {
            return targets.contains(senderUuid) || targets.contains(targetUuid);
        }
        return false;
    }

    public static void onPrivateMessageSent(MinecraftServer server, ServerPlayer sender, ServerPlayer target, String message) {
        if (server == null) {
            return;
        }

        // The spy line is built once and the same Component is sent to every matching spy.
        Component spyMsg = Component.m_237113_("§8[PM Spy] §7[" + sender.m_7755_().getString() + " -> " + target.m_7755_().getString() + "] §f" + message);

        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            UUID onlineUuid = online.m_20148_();
            // The sender and recipient are skipped so that a spy who is part of the conversation
            // gets no duplicate copy.
            if (!onlineUuid.equals(sender.m_20148_()) && !onlineUuid.equals(target.m_20148_())) {
                if (isSpyingOnPM(onlineUuid, sender.m_20148_(), target.m_20148_())) {
                    online.m_213846_(spyMsg);
                }
            }
        }
    }

    public static void onPartyMessageSent(MinecraftServer server, String partyName, List<UUID> partyMembers, ServerPlayer sender, Component formattedMsg) {
        if (server == null) {
            return;
        }

        Component spyMsg = Component.m_237113_("§8[Party Spy: " + partyName + "] ").m_7220_(formattedMsg);

        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            UUID onlineUuid = online.m_20148_();
            // Party members already see the chat, so they are skipped even if they spy on that
            // party.
            if (partyMembers.contains(onlineUuid)) {
                continue;
            }

            if (isSpyingOnParty(onlineUuid, partyName)) {
                online.m_213846_(spyMsg);
            }
        }
    }
}
