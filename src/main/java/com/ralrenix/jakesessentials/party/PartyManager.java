/*
 * Keeps the server's parties in a name-keyed map that is read lazily from a JSON file, along with
 * runtime-only state: which players send their chat to their party, pending invites, and staff
 * spying on party chat. getParties fills the static cache on first use. Each method that changes a
 * party edits that cache and then calls saveParties, which rewrites the whole file from it.
 * clearCache drops the cached map and empties all three runtime collections, so the next
 * getParties reads the file again.
 */
package com.ralrenix.jakesessentials.party;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.messagespy.MessageSpyManager;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PartyManager {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String DATA_ROOT = "JakesEssentials";
    private static final String PARTIES_FILE = "parties.json";
    
    /**
     * Null means not yet loaded; getParties fills it and clearCache resets it. Keys compare
     * through a CASE_INSENSITIVE_ORDER TreeMap, so "Red" and "red" name one party.
     */
    private static Map<String, Party> cachedParties = null;
    
    // Tracked runtime states
    private static final Set<UUID> PARTY_CHAT_ENABLED_PLAYERS = Collections.synchronizedSet(new HashSet<>());
    /**
     * Invites exist only in memory. createInvite keeps at most one per target and party name, and
     * getPendingInvitesForPlayer prunes old ones.
     */
    private static final List<PartyInvite> PENDING_INVITES = Collections.synchronizedList(new ArrayList<>());

    public static Path getPartiesFile(MinecraftServer server) {
        // The file is serverconfig/JakesEssentials/parties.json under the directory returned by
        // server.m_129843_(LevelResource.f_78182_).
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig")
                .resolve(DATA_ROOT)
                .resolve(PARTIES_FILE);
    }

    /**
     * Returns the live cached map, so changes made through it reach disk only when saveParties
     * runs. A missing file, a JSON null, or a null server all cache an empty map, and later calls
     * do not retry the read. A file that cannot be read or parsed gives an empty map that is not
     * cached, so saveParties leaves that file as it is and the next call reads it again.
     */
    public static Map<String, Party> getParties(MinecraftServer server) {
        if (cachedParties != null) {
            return cachedParties;
        }
        if (server != null) {
            Path file = getPartiesFile(server);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Type type = new TypeToken<Map<String, Party>>() {}.getType();
                    Map<String, Party> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        // Copying into a CASE_INSENSITIVE_ORDER TreeMap makes lookups ignore case
                        // whatever map type Gson returned. Keys that differ only by case collapse
                        // to one entry, and the later value wins.
                        cachedParties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        cachedParties.putAll(loaded);
                        return cachedParties;
                    }
                } catch (IOException | JsonParseException e) {
                    LOGGER.error("[JakesEssentials] Failed to read parties data: {}", e.getMessage());
                    return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                }
            }
        }
        cachedParties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        return cachedParties;
    }

    public static void saveParties(MinecraftServer server) {
        // The whole map is written each time. An IOException is only logged and never reaches
        // callers, so they carry on as if the save worked.
        if (cachedParties == null || server == null) {
            return;
        }
        Path file = getPartiesFile(server);
        try {
            // Creates the serverconfig/JakesEssentials folders on the first save if they do not
            // exist.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(cachedParties, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save parties data: {}", e.getMessage());
        }
    }

    public static Party getPartyByName(MinecraftServer server, String name) {
        if (name == null) return null;
        // The trim matters here: " Red " finds the party stored under "red". The lowercasing adds
        // nothing, because the map ignores case anyway.
        return getParties(server).get(name.trim().toLowerCase());
    }

    public static Party getPartyByPlayer(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return null;
        // Linear scan in the map's case-insensitive name order; the first party whose
        // containsMember accepts the UUID is returned.
        for (Party party : getParties(server).values()) {
            if (party.containsMember(playerUuid)) {
                return party;
            }
        }
        return null;
    }

    public static Party createParty(MinecraftServer server, String name, UUID leaderUuid) {
        Map<String, Party> parties = getParties(server);
        // The key is the trimmed, lowercased name, while the Party keeps the trimmed original
        // casing: " Red Team" is stored under "red team" with the name "Red Team". A taken name,
        // ignoring case, gives null, and a null name throws.
        String key = name.trim().toLowerCase();
        if (parties.containsKey(key)) {
            return null;
        }
        Party party = new Party(name.trim(), leaderUuid);
        parties.put(key, party);
        saveParties(server);
        return party;
    }

    public static boolean disbandParty(MinecraftServer server, Party party) {
        if (party == null) return false;
        Map<String, Party> parties = getParties(server);
        // The lookup uses the party's own name; the case-insensitive map finds it whatever casing
        // the key was stored with.
        Party removed = parties.remove(party.getName().toLowerCase());
        if (removed != null) {
            // Remove party chat preferences of all members
            for (UUID member : removed.getMembers()) {
                PARTY_CHAT_ENABLED_PLAYERS.remove(member);
            }
            saveParties(server);
            return true;
        }
        return false;
    }

    public static boolean leaveParty(MinecraftServer server, UUID playerUuid) {
        Party party = getPartyByPlayer(server, playerUuid);
        if (party == null) return false;
        
        // This changes the Party object held in the cache, so the later save persists the removal.
        party.removeMember(playerUuid);
        PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);
        
        // When the last member leaves, the party is removed rather than saved empty; disbandParty
        // does the saving.
        if (party.getMembers().isEmpty()) {
            // Disband if the party is empty
            disbandParty(server, party);
        } else {
            saveParties(server);
        }
        return true;
    }

    public static boolean isPartyChatEnabled(UUID playerUuid) {
        return PARTY_CHAT_ENABLED_PLAYERS.contains(playerUuid);
    }

    public static boolean togglePartyChat(UUID playerUuid) {
        // Returns the new state: true means party chat is now on.
        if (PARTY_CHAT_ENABLED_PLAYERS.contains(playerUuid)) {
            PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);
            return false;
        } else {
            PARTY_CHAT_ENABLED_PLAYERS.add(playerUuid);
            return true;
        }
    }

    public static void setPartyChatEnabled(UUID playerUuid, boolean enabled) {
        if (enabled) {
            PARTY_CHAT_ENABLED_PLAYERS.add(playerUuid);
        } else {
            PARTY_CHAT_ENABLED_PLAYERS.remove(playerUuid);
        }
    }

    // Invite Management
    public static void createInvite(UUID inviter, String partyName, UUID targetPlayer) {
        // Remove existing invite for the same party to the same target
        PENDING_INVITES.removeIf(i -> i.targetPlayer.equals(targetPlayer) && i.partyName.equalsIgnoreCase(partyName));
        // The earlier invite from the same party to the same target was removed above, so
        // re-inviting replaces it instead of adding a second.
        PENDING_INVITES.add(new PartyInvite(inviter, partyName, targetPlayer));
    }

    public static List<PartyInvite> getPendingInvitesForPlayer(UUID targetPlayer) {
        long now = System.currentTimeMillis();
        // Pruning covers every player's invites, not just this target's. 180000 ms is three
        // minutes: an invite 180001 ms old is dropped, while one exactly 180000 ms old stays.
        PENDING_INVITES.removeIf(i -> (now - i.timestamp) > 180000); // 3-minute timeout
        
        // Returns a new list, so callers can iterate it while PENDING_INVITES changes.
        List<PartyInvite> invites = new ArrayList<>();
        for (PartyInvite invite : PENDING_INVITES) {
            if (invite.targetPlayer.equals(targetPlayer)) {
                invites.add(invite);
            }
        }
        return invites;
    }

    public static PartyInvite getPendingInvite(UUID targetPlayer, String partyNameOrLeaderQuery, MinecraftServer server) {
        List<PartyInvite> invites = getPendingInvitesForPlayer(targetPlayer);
        if (invites.isEmpty()) return null;
        
        if (partyNameOrLeaderQuery == null || partyNameOrLeaderQuery.trim().isEmpty()) {
            // Without a query, only a single unambiguous invite is returned; two pending invites
            // give null.
            return invites.size() == 1 ? invites.get(0) : null;
        }
        
        String query = partyNameOrLeaderQuery.trim().toLowerCase();
        // Each invite is tested first by party name, then by the inviter's name when m_11259_
        // finds a player for the inviter's UUID. The first invite matching either test wins.
        for (PartyInvite invite : invites) {
            if (invite.partyName.equalsIgnoreCase(query)) {
                return invite;
            }
            if (server != null) {
                ServerPlayer inviterPlayer = server.m_6846_().m_11259_(invite.inviter);
                if (inviterPlayer != null && inviterPlayer.m_7755_().getString().equalsIgnoreCase(query)) {
                    return invite;
                }
            }
        }
        return null;
    }

    public static void removeInvite(PartyInvite invite) {
        if (invite != null) {
            PENDING_INVITES.remove(invite);
        }
    }

    public static void broadcastToParty(MinecraftServer server, Party party, Component message) {
        // Members for whom m_11259_ returns null are skipped.
        if (server == null || party == null || message == null) return;
        for (UUID memberUuid : party.getMembers()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberUuid);
            if (player != null) {
                player.m_213846_(message);
            }
        }
    }

    public static void sendPartyChatMessage(MinecraftServer server, ServerPlayer sender, Party party, String message) {
        if (server == null || sender == null || party == null) return;

        // The message is formatted once, and the same Component goes to every member found. The
        // member loop does not leave out the sender.
        Component formattedMsg = MessageConfig.format(
            MessageConfig.COMMON.partyChatMessageFormat,
            "%party%", party.getName(),
            "%player%", sender.m_7755_().getString(),
            "%message%", message
        );

        for (UUID memberUuid : party.getMembers()) {
            ServerPlayer player = server.m_6846_().m_11259_(memberUuid);
            if (player != null) {
                player.m_213846_(formattedMsg);
            }
        }

        // Relay message to staff viewing party chat spy
        MessageSpyManager.onPartyMessageSent(
            server, 
            party.getName(), 
            party.getMembers(), 
            sender, 
            formattedMsg
        );
    }

    // Party Chat Spy Management
    private static final Set<UUID> PARTY_CHAT_SPIES = Collections.synchronizedSet(new HashSet<>());

    /**
     * Returns the new state. This set lives only in memory and is emptied by clearCache.
     */
    public static boolean togglePartyChatSpy(UUID staffUuid) {
        if (PARTY_CHAT_SPIES.contains(staffUuid)) {
            PARTY_CHAT_SPIES.remove(staffUuid);
            return false;
        } else {
            PARTY_CHAT_SPIES.add(staffUuid);
            return true;
        }
    }

    public static boolean isPartyChatSpying(UUID staffUuid) {
        return PARTY_CHAT_SPIES.contains(staffUuid);
    }

    /**
     * Nothing is saved here, so edits made through the map from getParties that were not yet
     * written are lost.
     */
    public static void clearCache() {
        cachedParties = null;
        PARTY_CHAT_ENABLED_PLAYERS.clear();
        PENDING_INVITES.clear();
        PARTY_CHAT_SPIES.clear();
    }
}
