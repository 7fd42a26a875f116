/*
 * Stores player warps, and each player's favorite warps, in two JSON files and serves them from
 * in-memory maps. Most accessors call ensureLoaded first, which runs load until one load finishes;
 * each change then calls save, which rewrites both files in full. Warps and favorites use
 * makeKey's lowercased owner-UUID and warp-name key, so one owner cannot hold two warps whose
 * names differ only by case. Trust lists live inside each PlayerWarp and are saved along with it.
 */
package com.ralrenix.jakesessentials.playerwarps;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrenix.jakesessentials.JakesEssentials;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerWarpManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    // Map key is lowercased "ownerUuid:warpName"
    private static final Map<String, PlayerWarp> WARPS = new ConcurrentHashMap<>();
    
    // Map key is player UUID, value is set of favorited warp keys (lowercased "ownerUuid:warpName")
    private static final Map<UUID, Set<String>> FAVORITES = new ConcurrentHashMap<>();
    
    /**
     * Set only at the end of a load that read both files (or found them missing); clearCache
     * resets it so the next access reloads. While it is false, save writes nothing, so a file that
     * failed to load is not replaced.
     */
    private static boolean loaded = false;

    private static File getStorageFile(MinecraftServer server) {
        // Both file getters create the serverconfig/JakesEssentials folders under
        // server.m_129843_(LevelResource.f_78182_) as a side effect, so save can open the files
        // without checking. A null server throws here.
        File dir = new File(server.m_129843_(LevelResource.f_78182_).toFile(), "serverconfig/JakesEssentials");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "player_warps.json");
    }

    private static File getFavoritesFile(MinecraftServer server) {
        File dir = new File(server.m_129843_(LevelResource.f_78182_).toFile(), "serverconfig/JakesEssentials");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "player_favorites.json");
    }

    /**
     * The maps are cleared first, so a failed read leaves them empty rather than partly old, and
     * the load ends there unfinished. Keys stored in the file are ignored and rebuilt with
     * makeKey; entries without an owner or name are dropped, and case-only duplicates collapse to
     * the last one read.
     */
    public static synchronized void load(MinecraftServer server) {
        if (server == null) return;
        WARPS.clear();
        FAVORITES.clear();

        // Load warps
        File file = getStorageFile(server);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                Type type = new TypeToken<Map<String, PlayerWarp>>() {}.getType();
                Map<String, PlayerWarp> map = GSON.fromJson(reader, type);
                if (map != null) {
                    for (Map.Entry<String, PlayerWarp> entry : map.entrySet()) {
                        PlayerWarp warp = entry.getValue();
                        if (warp != null && warp.ownerUuid != null && warp.name != null) {
                            // A missing or empty icon gets a default chosen by visibility: ender
                            // eye for private warps, ender pearl otherwise.
                            if (warp.iconItem == null || warp.iconItem.isEmpty()) {
                                warp.iconItem = warp.isPrivate ? "minecraft:ender_eye" : "minecraft:ender_pearl";
                            }
                            WARPS.put(makeKey(warp.ownerUuid, warp.name), warp);
                        }
                    }
                }
            } catch (Exception e) {
                // Returning here leaves loaded false and skips the favorites file. The next
                // ensureLoaded then clears the maps and tries the whole load again.
                JakesEssentials.LOGGER.error("Failed to load player warps from disk", e);
                return;
            }
        }

        // Load favorites
        File favFile = getFavoritesFile(server);
        if (favFile.exists()) {
            try (FileReader reader = new FileReader(favFile)) {
                Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
                Map<String, Set<String>> map = GSON.fromJson(reader, type);
                if (map != null) {
                    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                        try {
                            // A key that is not a UUID, or a null value set (which makes the
                            // HashSet copy throw), skips only that entry and does not fail the
                            // load.
                            UUID uuid = UUID.fromString(entry.getKey());
                            FAVORITES.put(uuid, new HashSet<>(entry.getValue()));
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("Failed to load player favorites from disk", e);
                return;
            }
        }
        loaded = true;
    }

    public static synchronized void save(MinecraftServer server) {
        if (server == null || !loaded) return;
        
        // Save warps
        File file = getStorageFile(server);
        // FileWriter truncates the file when it opens it. The two writes are independent, so if
        // the warps write fails it is logged and favorites are still written.
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(WARPS, writer);
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("Failed to save player warps to disk", e);
        }

        // Save favorites
        File favFile = getFavoritesFile(server);
        try (FileWriter writer = new FileWriter(favFile)) {
            // UUID keys become strings so that load can parse them back with UUID.fromString.
            Map<String, Set<String>> stringMap = new HashMap<>();
            for (Map.Entry<UUID, Set<String>> entry : FAVORITES.entrySet()) {
                stringMap.put(entry.getKey().toString(), entry.getValue());
            }
            GSON.toJson(stringMap, writer);
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("Failed to save player favorites to disk", e);
        }
    }

    public static void ensureLoaded(MinecraftServer server) {
        // loaded is read without the lock held by load and save. Because load is synchronized, two
        // racing callers reload one after the other.
        if (!loaded) {
            load(server);
        }
    }

    public static void clearCache() {
        // Nothing is saved here; the next accessor that calls ensureLoaded reloads from disk.
        loaded = false;
        WARPS.clear();
        FAVORITES.clear();
    }

    public static String makeKey(String ownerUuid, String warpName) {
        // Both parts are lowercased, so makeKey("AB12", "Home") and makeKey("ab12", "HOME") both
        // give "ab12:home". A null part throws.
        return ownerUuid.toLowerCase() + ":" + warpName.toLowerCase();
    }

    public static Map<String, PlayerWarp> getWarps(MinecraftServer server) {
        ensureLoaded(server);
        // A read-only live view: it shows later changes but rejects writes, so changes must go
        // through setWarp or deleteWarp.
        return Collections.unmodifiableMap(WARPS);
    }

    public static PlayerWarp getWarp(MinecraftServer server, String ownerUuid, String warpName) {
        ensureLoaded(server);
        if (ownerUuid == null || warpName == null) return null;
        return WARPS.get(makeKey(ownerUuid, warpName));
    }

    public static List<PlayerWarp> getWarpsByName(MinecraftServer server, String warpName) {
        ensureLoaded(server);
        List<PlayerWarp> list = new ArrayList<>();
        if (warpName == null) return list;
        // Names are matched ignoring case across all owners; lowercasing first does not change the
        // result.
        String lowerName = warpName.toLowerCase();
        for (PlayerWarp warp : WARPS.values()) {
            if (warp.name.equalsIgnoreCase(lowerName)) {
                list.add(warp);
            }
        }
        return list;
    }

    public static PlayerWarp getWarpByOwnerOrFirst(MinecraftServer server, String warpName, String ownerNameOrUuid) {
        ensureLoaded(server);
        List<PlayerWarp> matches = getWarpsByName(server, warpName);
        if (matches.isEmpty()) return null;
        
        // The owner query is compared, ignoring case, with both the stored owner name and the
        // owner UUID. If none matches, a warp is returned only when the name is unique: two warps
        // named "shop" with a blank or unmatched owner give null.
        if (ownerNameOrUuid != null && !ownerNameOrUuid.isEmpty()) {
            for (PlayerWarp w : matches) {
                if (w.ownerName.equalsIgnoreCase(ownerNameOrUuid) || w.ownerUuid.equalsIgnoreCase(ownerNameOrUuid)) {
                    return w;
                }
            }
        }
        
        // Return the single match if there's only one match
        return matches.size() == 1 ? matches.get(0) : null;
    }

    public static boolean setWarp(MinecraftServer server, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null || warp.name == null || warp.ownerUuid == null) return false;
        // A warp with the same owner and name, ignoring case, replaces the earlier one.
        WARPS.put(makeKey(warp.ownerUuid, warp.name), warp);
        save(server);
        return true;
    }

    public static boolean deleteWarp(MinecraftServer server, String ownerUuid, String warpName) {
        ensureLoaded(server);
        if (ownerUuid == null || warpName == null) return false;
        // The files are saved only when a warp was actually removed.
        PlayerWarp removed = WARPS.remove(makeKey(ownerUuid, warpName));
        if (removed != null) {
            save(server);
            return true;
        }
        return false;
    }

    public static int getPlayerWarpCount(MinecraftServer server, UUID ownerUuid) {
        ensureLoaded(server);
        int count = 0;
        // Compared with UUID.toString, ignoring case, so owner strings stored in upper case still
        // count. A null ownerUuid throws.
        String pUuid = ownerUuid.toString();
        for (PlayerWarp warp : WARPS.values()) {
            if (warp.ownerUuid.equalsIgnoreCase(pUuid)) {
                count++;
            }
        }
        return count;
    }

    public static List<PlayerWarp> getWarpsByOwner(MinecraftServer server, String ownerNameOrUuid) {
        ensureLoaded(server);
        List<PlayerWarp> list = new ArrayList<>();
        for (PlayerWarp warp : WARPS.values()) {
            // A null query matches nothing, because equalsIgnoreCase(null) is false.
            if (warp.ownerName.equalsIgnoreCase(ownerNameOrUuid) || warp.ownerUuid.equalsIgnoreCase(ownerNameOrUuid)) {
                list.add(warp);
            }
        }
        return list;
    }

    // Favorites management
    public static boolean toggleFavorite(MinecraftServer server, UUID playerUuid, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null) return false;
        // The player's set is created on first use. The new state is returned, and both files are
        // rewritten either way.
        Set<String> set = FAVORITES.computeIfAbsent(playerUuid, k -> new HashSet<>());
        String key = makeKey(warp.ownerUuid, warp.name);
        boolean favorited;
        if (set.contains(key)) {
            set.remove(key);
            favorited = false;
        } else {
            set.add(key);
            favorited = true;
        }
        save(server);
        return favorited;
    }

    public static boolean isFavorite(MinecraftServer server, UUID playerUuid, PlayerWarp warp) {
        ensureLoaded(server);
        if (warp == null) return false;
        Set<String> set = FAVORITES.get(playerUuid);
        return set != null && set.contains(makeKey(warp.ownerUuid, warp.name));
    }

    public static Set<String> getFavorites(MinecraftServer server, UUID playerUuid) {
        ensureLoaded(server);
        Set<String> set = FAVORITES.get(playerUuid);
        // Returns a read-only view of the live set, or an empty set for players with no favorites.
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    // Trust management
    public static boolean addTrust(MinecraftServer server, PlayerWarp warp, UUID targetUuid, String targetName) {
        ensureLoaded(server);
        if (warp == null) return false;
        // A warp read from JSON can carry a null trust map, so one is created before adding.
        if (warp.trustedPlayers == null) {
            warp.trustedPlayers = new HashMap<>();
        }
        // Keyed by UUID string; trusting the same player again only updates the stored name.
        warp.trustedPlayers.put(targetUuid.toString(), targetName);
        save(server);
        return true;
    }

    public static boolean removeTrust(MinecraftServer server, PlayerWarp warp, String targetNameOrUuid) {
        ensureLoaded(server);
        if (warp == null || warp.trustedPlayers == null) return false;
        String removedKey = null;
        for (Map.Entry<String, String> entry : warp.trustedPlayers.entrySet()) {
            // Matches either the UUID key or the stored name, ignoring case. Only the first match
            // in the HashMap's unspecified iteration order is removed.
            if (entry.getKey().equalsIgnoreCase(targetNameOrUuid) || entry.getValue().equalsIgnoreCase(targetNameOrUuid)) {
                removedKey = entry.getKey();
                break;
            }
        }
        if (removedKey != null) {
            warp.trustedPlayers.remove(removedKey);
            save(server);
            return true;
        }
        return false;
    }

    public static boolean isTrusted(PlayerWarp warp, UUID playerUuid) {
        if (warp == null || warp.trustedPlayers == null) return false;
        // Exact key lookup on UUID.toString, the same form addTrust stores; this does not trigger
        // a load.
        return warp.trustedPlayers.containsKey(playerUuid.toString());
    }

    public static void incrementVisits(MinecraftServer server, PlayerWarp warp) {
        // There is no ensureLoaded here. If no load has finished, save writes nothing and the new
        // count exists only in memory until a later save succeeds.
        if (warp != null) {
            warp.visits++;
            save(server);
        }
    }
}
