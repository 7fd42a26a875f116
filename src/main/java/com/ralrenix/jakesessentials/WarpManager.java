/*
 * Stores named warp points as JSON under the world's serverconfig folder. The file is loaded
 * lazily into a static, case-insensitive map that all lookups and edits share. setWarp and
 * deleteWarp change that map and then rewrite the whole file through saveWarps, and getWarp reads
 * from it. teleportToWarp turns the stored dimension string into a level and moves the player
 * there. clearCache makes the next access read the file again.
 */
package com.ralrenix.jakesessentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WarpManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String DATA_ROOT = "JakesEssentials";
    private static final String WARPS_FILE = "warps.json";

    /**
     * A plain class with public fields, so Gson can read and write it directly. name keeps the
     * spelling it was given, while the map key is lowercased.
     */
    public static class WarpLocation {
        public String name;
        public double x, y, z;
        public float yaw, pitch;
        public String dimension; // e.g. "minecraft:overworld"

        public WarpLocation(String name, double x, double y, double z, float yaw, float pitch, String dimension) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
        }
    }

    /**
     * Null means not loaded yet. Once set, every getWarps call returns this same instance, and
     * saveWarps writes what is in it.
     */
    private static Map<String, WarpLocation> cachedWarps = null;

    public static Path getWarpsFile(MinecraftServer server) {
        // Appends serverconfig, the data root and the file name to the path returned for
        // LevelResource.f_78182_.
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(DATA_ROOT)
                .resolve(WARPS_FILE);
    }

    public static Map<String, WarpLocation> getWarps(MinecraftServer server) {
        if (cachedWarps != null)
            return cachedWarps;

        Path file = getWarpsFile(server);
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                Type type = new TypeToken<Map<String, WarpLocation>>() {
                }.getType();
                Map<String, WarpLocation> loaded = GSON.fromJson(reader, type);
                // An empty file parses to null and falls through to the fresh cached map below, so
                // a later save overwrites the file.
                if (loaded != null) {
                    // The map Gson returns does not ignore case, so its entries are copied into a
                    // case-insensitive TreeMap; keys then match in any case and are written in
                    // sorted order.
                    cachedWarps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    cachedWarps.putAll(loaded);
                    return cachedWarps;
                }
            } catch (IOException | JsonParseException e) {
                // After a read or parse failure an empty map is returned but not cached, so
                // saveWarps leaves the file as it is and the next call reads it again.
                LOGGER.error("[JakesEssentials] Failed to read warps data: {}", e.getMessage());
                return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            }
        }

        // With no file yet, an empty map is cached, so the first setWarp creates the file.
        cachedWarps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        return cachedWarps;
    }

    public static void setWarp(MinecraftServer server, String name, double x, double y, double z, float yaw,
            float pitch, String dimension) {
        Map<String, WarpLocation> warps = getWarps(server);
        WarpLocation loc = new WarpLocation(name, x, y, z, yaw, pitch, dimension);
        // Replaces any warp whose name matches ignoring case, and saves immediately.
        warps.put(name.toLowerCase(), loc);
        saveWarps(server);
    }

    public static boolean deleteWarp(MinecraftServer server, String name) {
        Map<String, WarpLocation> warps = getWarps(server);
        // Saves only when something was actually removed, so deleting an unknown name leaves the
        // file untouched.
        if (warps.remove(name.toLowerCase()) != null) {
            saveWarps(server);
            return true;
        }
        return false;
    }

    public static WarpLocation getWarp(MinecraftServer server, String name) {
        return getWarps(server).get(name.toLowerCase());
    }

    public static void saveWarps(MinecraftServer server) {
        if (cachedWarps == null)
            return;
        Path file = getWarpsFile(server);
        try {
            Files.createDirectories(file.getParent());
            // The whole map is rewritten on every save, because newBufferedWriter truncates the
            // existing file first.
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(cachedWarps, writer);
            }
        } catch (IOException e) {
            LOGGER.error("[JakesEssentials] Failed to save warps data: {}", e.getMessage());
        }
    }

    public static boolean teleportToWarp(ServerPlayer player, WarpLocation loc) {
        MinecraftServer server = player.m_20194_();
        if (server == null)
            return false;

        ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation(loc.dimension));
        ServerLevel level = server.m_129880_(dimKey);
        // An unknown dimension falls back to the player's current level, but the stored
        // coordinates and rotation are still used.
        if (level == null) {
            level = (ServerLevel) player.m_9236_();
        } // fallback to current

        player.m_8999_(level, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
        player.m_20334_(0, 0, 0); // Clear any remaining motion

        return true;
    }

    public static void clearCache() {
        // The next getWarps reads the file again and drops whatever was in memory.
        cachedWarps = null;
    }
}
