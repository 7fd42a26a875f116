/*
 * Keeps server-wide marriage state in static fields. Four JSON files, under a path from m_129843_
 * followed by serverconfig/JakesEssentials, are read into caches on first access. Callers change
 * the returned collections in place, and the matching save method then writes the whole collection
 * back. Proposals, ceremonies, teleport requests, divorce confirmations, cooldowns and open shared
 * chests live only in memory. A save does nothing until its getter has filled the cache, so the
 * order is get, modify, then save.
 */
package com.ralrenix.jakesessentials.marriage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

// ─────────────────────────────────────────────────────────────────────────────
//  MarriageManager — manages data persistence, active proposals, and accessors
// ─────────────────────────────────────────────────────────────────────────────
public class MarriageManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing writes indented JSON, so each save rewrites the whole file in a readable
     * layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String DATA_ROOT = "JakesEssentials";
    private static final String MARRIAGES_FILE = "marriages.json";
    private static final String ENGAGEMENTS_FILE = "engagements.json";
    private static final String NOTIFICATIONS_FILE = "pending_notifications.json";
    private static final String PREFERENCES_FILE = "proposal_preferences.json";

    /**
     * Null means not loaded yet; each getter fills its cache on first success, and the matching
     * save skips while it is still null.
     */
    private static List<Marriage> cachedMarriages = null;
    private static List<Engagement> cachedEngagements = null;
    private static Map<UUID, List<PendingNotification>> cachedNotifications = null;
    /**
     * A UUID in this set means that player has turned proposals off; absence means proposals are
     * allowed.
     */
    private static Set<UUID> proposalsDisabledPlayers = null;

    // Active transient state
    private static final Map<UUID, Proposal> ACTIVE_PROPOSALS = new ConcurrentHashMap<>();
    /**
     * These maps are never written to disk, so their contents are lost whenever the class is
     * reloaded, such as on a server restart.
     */
    private static final Map<UUID, CeremonySession> ACTIVE_CEREMONIES = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> ACTIVE_TP_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ACTIVE_DIVORCE_CONFIRMATIONS = new ConcurrentHashMap<>();

    // Cooldown Maps
    private static final Map<UUID, Long> HOME_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> TP_COOLDOWNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> CHEST_COOLDOWNS = new ConcurrentHashMap<>();

    // Shared Chests Storage (key: marriageKey, value: active container)
    private static final Map<String, SimpleContainer> ACTIVE_SHARED_CHESTS = new ConcurrentHashMap<>();

    /**
     * Holds the three players of one ceremony and whether each partner has accepted; both flags
     * start false and are set only through the setters.
     */
    public static class CeremonySession {
        private final ServerPlayer priest;
        private final ServerPlayer player1;
        private final ServerPlayer player2;
        private boolean p1Accepted = false;
        private boolean p2Accepted = false;

        public CeremonySession(ServerPlayer priest, ServerPlayer player1, ServerPlayer player2) {
            this.priest = priest;
            this.player1 = player1;
            this.player2 = player2;
        }

        public ServerPlayer getPriest() {
            return priest;
        }

        public ServerPlayer getPlayer1() {
            return player1;
        }

        public ServerPlayer getPlayer2() {
            return player2;
        }

        public boolean isP1Accepted() {
            return p1Accepted;
        }

        public boolean isP2Accepted() {
            return p2Accepted;
        }

        public void setP1Accepted(boolean accepted) {
            this.p1Accepted = accepted;
        }

        public void setP2Accepted(boolean accepted) {
            this.p2Accepted = accepted;
        }
    }


    /**
     * Only builds the path; directories are created by the save methods before writing.
     */
    private static Path getFilePath(MinecraftServer server, String fileName) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("serverconfig")
                .resolve(DATA_ROOT)
                .resolve(fileName);
    }

    // ─── Marriages ───────────────────────────────────────────────────────────

    public static List<Marriage> getMarriages(MinecraftServer server) {
        // If the first call has a null server, or the file is missing or holds JSON null, an empty
        // list is cached and the file is not read again until the cache is reset. A file that
        // cannot be read or parsed gives an empty list that is not cached.
        if (cachedMarriages != null) {
            return cachedMarriages;
        }

        // A null server skips file access and falls through to caching an empty list.
        if (server != null) {
            Path file = getFilePath(server, MARRIAGES_FILE);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Type type = new TypeToken<List<Marriage>>() {
                    }.getType();
                    List<Marriage> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        // Copies into an ArrayList so the cached list can be modified whatever
                        // list type Gson returned.
                        cachedMarriages = new ArrayList<>(loaded);
                        return cachedMarriages;
                    }
                } catch (IOException | JsonParseException e) {
                    // Not cached, so saveMarriages leaves the file as it is and the next call
                    // reads it again.
                    LOGGER.error("[JakesEssentials] Failed to read marriages data: {}", e.getMessage());
                    return new ArrayList<>();
                }
            }
        }

        cachedMarriages = new ArrayList<>();
        return cachedMarriages;
    }

    /**
     * Writes the whole cached list, replacing the file. If nothing has loaded the cache yet, it
     * returns early so an unread file is not overwritten.
     */
    public static void saveMarriages(MinecraftServer server) {
        if (cachedMarriages == null || server == null) return;
        Path file = getFilePath(server, MARRIAGES_FILE);
        try {
            // Needed on the first save of a new world, when the folder does not exist yet.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(cachedMarriages, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save marriages data: {}", e.getMessage());
        }
    }

    // ─── Engagements ─────────────────────────────────────────────────────────

    public static List<Engagement> getEngagements(MinecraftServer server) {
        // Loads and caches by the same rules as getMarriages, including the uncached empty list
        // after a read or parse failure.
        if (cachedEngagements != null) {
            return cachedEngagements;
        }

        if (server != null) {
            Path file = getFilePath(server, ENGAGEMENTS_FILE);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Type type = new TypeToken<List<Engagement>>() {
                    }.getType();
                    List<Engagement> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        cachedEngagements = new ArrayList<>(loaded);
                        return cachedEngagements;
                    }
                } catch (IOException | JsonParseException e) {
                    LOGGER.error("[JakesEssentials] Failed to read engagements data: {}", e.getMessage());
                    return new ArrayList<>();
                }
            }
        }

        cachedEngagements = new ArrayList<>();
        return cachedEngagements;
    }

    public static void saveEngagements(MinecraftServer server) {
        if (cachedEngagements == null || server == null) return;
        Path file = getFilePath(server, ENGAGEMENTS_FILE);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(cachedEngagements, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save engagements data: {}", e.getMessage());
        }
    }

    // ─── Offline Notifications ────────────────────────────────────────────────

    public static Map<UUID, List<PendingNotification>> getNotifications(MinecraftServer server) {
        // Same loading rules as getMarriages; Gson turns each JSON object key back into a UUID.
        if (cachedNotifications != null) {
            return cachedNotifications;
        }

        if (server != null) {
            Path file = getFilePath(server, NOTIFICATIONS_FILE);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Type type = new TypeToken<Map<UUID, List<PendingNotification>>>() {
                    }.getType();
                    Map<UUID, List<PendingNotification>> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        cachedNotifications = new HashMap<>(loaded);
                        return cachedNotifications;
                    }
                } catch (IOException | JsonParseException e) {
                    LOGGER.error("[JakesEssentials] Failed to read pending notifications: {}", e.getMessage());
                    return new HashMap<>();
                }
            }
        }

        cachedNotifications = new HashMap<>();
        return cachedNotifications;
    }

    public static void saveNotifications(MinecraftServer server) {
        if (cachedNotifications == null || server == null) return;
        Path file = getFilePath(server, NOTIFICATIONS_FILE);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(cachedNotifications, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save pending notifications: {}", e.getMessage());
        }
    }

    /**
     * Saves the file on every call, so a queued message persists even if no other save follows.
     * Two calls for the same UUID leave a list of two entries.
     */
    public static void queueOfflineNotification(MinecraftServer server, UUID targetUuid, String message) {
        Map<UUID, List<PendingNotification>> notifs = getNotifications(server);
        notifs.computeIfAbsent(targetUuid, k -> new ArrayList<>())
                .add(new PendingNotification(targetUuid, message));
        saveNotifications(server);
    }

    /**
     * Delivers a player's queued messages once: the whole list is removed from the map and the
     * file is saved before any message is sent.
     */
    public static void processOfflineNotifications(ServerPlayer player) {
        if (player == null) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        Map<UUID, List<PendingNotification>> notifs = getNotifications(server);
        List<PendingNotification> playerNotifs = notifs.remove(player.m_20148_());
        // A stored empty list is removed from the cache too, but that removal reaches the file
        // only at a later save.
        if (playerNotifs != null && !playerNotifs.isEmpty()) {
            saveNotifications(server);
            for (PendingNotification notif : playerNotifs) {
                // Each '&' becomes '§', the Minecraft formatting code character, so stored text
                // can carry colour codes written with '&'.
                player.m_213846_(Component.m_237113_(notif.getMessage().replace('&', '§')));
            }
        }
    }

    // ─── Proposal Preferences ───────────────────────────────────────────────

    public static Set<UUID> getPreferences(MinecraftServer server) {
        if (proposalsDisabledPlayers != null) {
            return proposalsDisabledPlayers;
        }

        if (server != null) {
            Path file = getFilePath(server, PREFERENCES_FILE);
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    Type type = new TypeToken<Set<UUID>>() {
                    }.getType();
                    Set<UUID> loaded = GSON.fromJson(reader, type);
                    if (loaded != null) {
                        proposalsDisabledPlayers = new HashSet<>(loaded);
                        return proposalsDisabledPlayers;
                    }
                } catch (IOException | JsonParseException e) {
                    LOGGER.error("[JakesEssentials] Failed to read proposal preferences: {}", e.getMessage());
                    return new HashSet<>();
                }
            }
        }

        proposalsDisabledPlayers = new HashSet<>();
        return proposalsDisabledPlayers;
    }

    public static void savePreferences(MinecraftServer server) {
        if (proposalsDisabledPlayers == null || server == null) return;
        Path file = getFilePath(server, PREFERENCES_FILE);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(proposalsDisabledPlayers, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save proposal preferences: {}", e.getMessage());
        }
    }

    /**
     * Flips the player's membership in the disabled set and saves at once. Example: a player not
     * in the set is added and false is returned; calling again removes them and returns true.
     */
    public static boolean toggleProposals(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        Set<UUID> prefs = getPreferences(server);
        boolean disabled;
        if (prefs.contains(player.m_20148_())) {
            prefs.remove(player.m_20148_());
            disabled = false;
        } else {
            prefs.add(player.m_20148_());
            disabled = true;
        }
        savePreferences(server);
        return !disabled; // Return true if proposals are enabled after the toggle
    }

    public static boolean hasProposalsDisabled(ServerPlayer player) {
        // A missing player or server counts as proposals enabled.
        if (player == null || player.m_20194_() == null) return false;
        return getPreferences(player.m_20194_()).contains(player.m_20148_());
    }

    // ─── Utility accessors ───────────────────────────────────────────────────

    /**
     * Returns the Marriage record for this player, or null if unmarried.
     */
    public static Marriage getMarriage(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return null;
        for (Marriage m : getMarriages(server)) {
            if (m.isPartner(playerUuid)) return m;
        }
        return null;
    }

    /**
     * Returns the Engagement record for this player, or null if not engaged.
     */
    public static Engagement getEngagement(MinecraftServer server, UUID playerUuid) {
        if (playerUuid == null) return null;
        for (Engagement e : getEngagements(server)) {
            if (e.isEngaged(playerUuid)) return e;
        }
        return null;
    }

    /**
     * Returns true if the player is currently married.
     */
    public static boolean isMarried(MinecraftServer server, UUID playerUuid) {
        return getMarriage(server, playerUuid) != null;
    }

    /**
     * Returns true if the player is currently engaged.
     */
    public static boolean isEngaged(MinecraftServer server, UUID playerUuid) {
        return getEngagement(server, playerUuid) != null;
    }

    /**
     * Returns the map of active proposals.
     */
    public static Map<UUID, Proposal> getActiveProposals() {
        return ACTIVE_PROPOSALS;
    }

    /**
     * Returns the map of active ceremonies.
     */
    public static Map<UUID, CeremonySession> getActiveCeremonies() {
        return ACTIVE_CEREMONIES;
    }

    /**
     * Returns the map of active TP requests.
     */
    public static Map<UUID, UUID> getActiveTpRequests() {
        return ACTIVE_TP_REQUESTS;
    }

    /**
     * Returns the map of active divorce confirmations.
     */
    public static Map<UUID, Long> getActiveDivorceConfirmations() {
        return ACTIVE_DIVORCE_CONFIRMATIONS;
    }

    /**
     * Checks if player has priest privileges.
     */
    public static boolean isPriest(ServerPlayer player) {
        if (player == null) return false;
        return Permissions.hasPermission(player, "jakesessentials.marriage.priest");
    }

    /**
     * Returns the remaining cooldown time in seconds, or 0 if the cooldown has expired.
     */
    public static long getRemainingCooldown(UUID uuid, Map<UUID, Long> cooldownMap) {
        // Integer division truncates toward zero. Example: an end time 2,500 ms away gives 2, one
        // 900 ms away gives 0, and a past end time gives a negative value clamped to 0. Entries
        // are never removed here.
        Long endTime = cooldownMap.get(uuid);
        if (endTime == null) return 0;
        long remaining = (endTime - System.currentTimeMillis()) / 1000L;
        return Math.max(0, remaining);
    }

    /**
     * Sets the cooldown end timestamp in milliseconds for the player.
     */
    public static void setCooldown(UUID uuid, int seconds, Map<UUID, Long> cooldownMap) {
        // Zero or negative seconds leave any existing entry untouched. The long multiplier keeps
        // large values from overflowing int; 30 seconds stores now plus 30,000 ms.
        if (seconds <= 0) return;
        cooldownMap.put(uuid, System.currentTimeMillis() + (seconds * 1000L));
    }

    public static Map<UUID, Long> getHomeCooldowns() { return HOME_COOLDOWNS; }
    public static Map<UUID, Long> getTpCooldowns() { return TP_COOLDOWNS; }
    public static Map<UUID, Long> getChestCooldowns() { return CHEST_COOLDOWNS; }

    // ─── Shared Chests ───────────────────────────────────────────────────────

    public static void removeCachedChest(Marriage marriage) {
        // Dropping the cached container makes the next open rebuild it from the marriage's
        // serialized items.
        if (marriage != null) {
            ACTIVE_SHARED_CHESTS.remove(marriage.getMarriageKey());
        }
    }

    public static void openSharedChestGUI(ServerPlayer player, Marriage marriage, boolean isAdminOverride) {
        MinecraftServer server = player.m_20194_();
        int chestSize = StaffHelperConfig.COMMON.marriageChestSize.get();
        // Any configured size other than 27 or 54 falls back to 27.
        if (chestSize != 27 && chestSize != 54) {
            chestSize = 27; // default to single chest size
        }
        final int finalChestSize = chestSize;
        String marriageKey = marriage.getMarriageKey();

        SimpleContainer container = ACTIVE_SHARED_CHESTS.get(marriageKey);
        // A cached container is reused only when m_6643_ on it returns the configured size;
        // otherwise, such as after the config changes from 27 to 54, a fresh container replaces
        // it.
        if (container == null || container.m_6643_() != finalChestSize) {
            container = new SimpleContainer(finalChestSize);

            // Deserialize items from saved marriage data
            NonNullList<ItemStack> items = marriage.deserializeChestItems(finalChestSize);
            for (int i = 0; i < finalChestSize; i++) {
                container.m_6836_(i, items.get(i));
            }

            // Register listener to save state of container items when modified
            container.m_19164_(inv -> {
                NonNullList<ItemStack> updatedItems = NonNullList.m_122780_(finalChestSize, ItemStack.f_41583_);
                for (int i = 0; i < finalChestSize; i++) {
                    updatedItems.set(i, inv.m_8020_(i));
                }
                marriage.serializeChestItems(updatedItems);
                saveMarriages(server);
            });

            // Cached so that later opens by either partner reuse the same container and its
            // listener.
            ACTIVE_SHARED_CHESTS.put(marriageKey, container);
        }

        final SimpleContainer finalContainer = container;
        Component title = Component.m_237113_("§dMarriage Chest: " + marriage.getPlayer1Name() + " & " + marriage.getPlayer2Name());
        // Row count is the size divided by nine: 27 gives 3 rows, 54 gives 6, each paired with its
        // MenuType constant.
        MenuType<?> menuType = (finalChestSize == 54) ? MenuType.f_39962_ : MenuType.f_39959_;

        player.m_5893_(new MenuProvider() {
            @Override
            public Component m_5446_() {
                return title;
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player viewer) {
                return new ChestMenu(menuType, containerId, playerInventory, finalContainer, finalChestSize / 9);
            }
        });

        // Apply cooldown if not admin override
        if (!isAdminOverride && !Permissions.hasPermission(player, "jakesessentials.marriage.chest.bypasscooldown")) {
            setCooldown(player.m_20148_(), StaffHelperConfig.COMMON.marryChestCooldownSeconds.get(), CHEST_COOLDOWNS);
        }

        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageChestOpened));
    }
}
