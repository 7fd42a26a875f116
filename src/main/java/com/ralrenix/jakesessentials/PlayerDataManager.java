/*
 * Stores one PlayerData record per player as a pretty-printed JSON file named by UUID, under
 * serverconfig/JakesEssentials/playerdata of the path the server returns for f_78182_. Every
 * lookup and save resolves that directory through getPlayerDataDir. If the JakesEssentials folder
 * is absent and a JakesStaffHelper playerdata folder exists, getPlayerDataDir moves that folder
 * into place. Records are found by UUID through the file name, or by name by parsing every file in
 * turn. Nothing is cached, so each call reads or writes the disk directly.
 */
package com.ralrenix.jakesessentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages player data persistence in individual JSON files.
 */
public class PlayerDataManager {
        private static final Logger LOGGER = LogManager.getLogger();
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private static final String DATA_ROOT = "JakesEssentials"; // Renamed from JakesStaffHelper
        private static final String PLAYER_DATA_DIR = "playerdata";

        /**
         * Loads player data or creates a default one if it doesn't exist.
         */
        public static PlayerData loadOrCreate(MinecraftServer server, UUID uuid, String playerName) {
                // If the file exists but cannot be read, is empty or is not valid JSON, the error
                // is logged and control falls through to create and save a fresh record,
                // overwriting that file.
                Path file = getPlayerFile(server, uuid);
                if (Files.exists(file)) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                                PlayerData data = GSON.fromJson(reader, PlayerData.class);
                                // Gson returns null instead of throwing when the reader holds no
                                // JSON, so that case is turned into a parse error to share the
                                // catch below.
                                if (data == null) {
                                        throw new JsonParseException("empty file");
                                }
                                // If the stored name differs from the name passed in, it is
                                // replaced and the record is saved at once. A null playerName
                                // leaves the stored name untouched.
                                if (playerName != null && !playerName.equals(data.playerName)) {
                                        data.playerName = playerName;
                                        save(server, data);
                                }
                                return data;
                        } catch (IOException | JsonParseException e) {
                                LOGGER.error("[JakesEssentials] Failed to read player data for {}: {}", uuid,
                                                e.getMessage());
                        }
                }

                // The two-argument constructor leaves every flag false and every timestamp and
                // counter at 0, with empty punishment and home collections.
                PlayerData data = new PlayerData(uuid.toString(), playerName);
                save(server, data);
                return data;
        }

        /**
         * Attempts to load player data using a player name match.
         */
        public static PlayerData loadByName(MinecraftServer server, String playerName) {
                // Null is returned both when the directory is absent and when no file matches, so
                // callers see the same result for both.
                Path dir = getPlayerDataDir(server);
                if (!Files.exists(dir))
                        return null;

                // Files.list gives no particular order and findFirst stops at the first match. If
                // two records share a name, ignoring case, which one is returned is not fixed.
                try (Stream<Path> files = Files.list(dir)) {
                        return files
                                        .filter(p -> p.toString().endsWith(".json"))
                                        .map(p -> {
                                                try (Reader reader = Files.newBufferedReader(p)) {
                                                        return GSON.fromJson(reader, PlayerData.class);
                                                } catch (IOException | JsonParseException e) {
                                                        // An unreadable or malformed file is skipped so that one bad file
                                                        // does not end the search.
                                                        return null;
                                                }
                                        })
                                        .filter(Objects::nonNull)
                                        .filter(d -> d.playerName != null && d.playerName.equalsIgnoreCase(playerName))
                                        .findFirst()
                                        .orElse(null);
                } catch (IOException e) {
                        LOGGER.error("[JakesEssentials] Failed to list playerdata directory: {}", e.getMessage());
                        return null;
                }
        }

        /**
         * Saves player data to its JSON file.
         */
        public static void save(MinecraftServer server, PlayerData data) {
                Path dir = getPlayerDataDir(server);
                try {
                        Files.createDirectories(dir);
                        // The file is named from data.uuid. It matches the path getPlayerFile
                        // builds only while uuid holds the UUID.toString() form that loadOrCreate
                        // stores.
                        Path file = dir.resolve(data.uuid + ".json");
                        // newBufferedWriter truncates an existing file, so each save replaces the
                        // whole record.
                        try (Writer writer = Files.newBufferedWriter(file)) {
                                GSON.toJson(data, writer);
                        }
                } catch (IOException e) {
                        LOGGER.error("[JakesEssentials] Failed to save player data for {}: {}", data.uuid,
                                        e.getMessage());
                }
        }

        private static Path getPlayerDataDir(MinecraftServer server) {
                Path newDir = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(DATA_ROOT)
                                .resolve(PLAYER_DATA_DIR);
                Path oldDir = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig")
                                .resolve("JakesStaffHelper").resolve(PLAYER_DATA_DIR);

                // The move runs only when the JakesEssentials folder does not yet exist, so data
                // already there is never merged or overwritten. If the move fails, the error is
                // logged and the path is still returned.
                if (!Files.exists(newDir) && Files.exists(oldDir)) {
                        try {
                                // Files.move needs the target's parent to exist, so the
                                // JakesEssentials folder is created first.
                                Files.createDirectories(newDir.getParent());
                                Files.move(oldDir, newDir);
                                LOGGER.info("[JakesEssentials] Migrated player data from old JakesStaffHelper folder.");
                        } catch (IOException e) {
                                LOGGER.error("[JakesEssentials] Failed to migrate player data: {}", e.getMessage());
                        }
                }
                return newDir;
        }

        private static Path getPlayerFile(MinecraftServer server, UUID uuid) {
                return getPlayerDataDir(server).resolve(uuid.toString() + ".json");
        }

        public static boolean hasPlayerData(MinecraftServer server, UUID uuid) {
                return Files.exists(getPlayerFile(server, uuid));
        }

        public static PlayerData loadByUuidOrName(MinecraftServer server, String input) {
                // Try to parse as UUID first
                UUID uuid = null;
                // Input that does not parse as a UUID, such as a plain player name, leaves uuid
                // null, and the name search below is used instead.
                try {
                        uuid = UUID.fromString(input);
                } catch (IllegalArgumentException e) {
                        // Not a UUID
                }

                if (uuid != null) {
                        Path file = getPlayerFile(server, uuid);
                        if (Files.exists(file)) {
                                try (Reader reader = Files.newBufferedReader(file)) {
                                        return GSON.fromJson(reader, PlayerData.class);
                                } catch (IOException | JsonParseException e) {
                                        LOGGER.error("[JakesEssentials] Failed to read player data for {}: {}", uuid,
                                                        e.getMessage());
                                }
                        }
                        // Once the input parses as a UUID, the name search is never tried. A
                        // missing or unreadable file yields null, and unlike loadOrCreate no file
                        // is created.
                        return null;
                }

                // Fall back to name lookup
                return loadByName(server, input);
        }

        public static List<String> getOfflinePlayerSuggestions(MinecraftServer server) {
                List<String> suggestions = new ArrayList<>();
                Path dir = getPlayerDataDir(server);
                if (!Files.exists(dir))
                        return suggestions;

                // Online players are collected first so their names and UUIDs can be left out of
                // the suggestions.
                Set<String> onlineNames = new HashSet<>();
                Set<UUID> onlineUUIDs = new HashSet<>();
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                        onlineNames.add(player.m_7755_().getString());
                        onlineUUIDs.add(player.m_20148_());
                }

                try (Stream<Path> files = Files.list(dir)) {
                        files
                                        .filter(p -> p.toString().endsWith(".json"))
                                        .forEach(p -> {
                                                try (Reader reader = Files.newBufferedReader(p)) {
                                                        PlayerData data = GSON.fromJson(reader, PlayerData.class);
                                                        if (data != null && data.uuid != null) {
                                                                // A malformed uuid field makes UUID.fromString
                                                                // throw. The broad catch below skips that file in
                                                                // the same way as an unreadable or non-JSON one.
                                                                UUID uuid = UUID.fromString(data.uuid);
                                                                if (!onlineUUIDs.contains(uuid)) {
                                                                        // Each offline record contributes its UUID string
                                                                        // and usually its name. The name is dropped when an
                                                                        // online player with a different UUID currently has
                                                                        // it.
                                                                        if (data.playerName != null
                                                                                        && !onlineNames.contains(
                                                                                                        data.playerName)) {
                                                                                suggestions.add(data.playerName);
                                                                        }
                                                                        suggestions.add(data.uuid);
                                                                }
                                                        }
                                                } catch (Exception ignored) {
                                                }
                                        });
                } catch (IOException e) {
                        LOGGER.error("[JakesEssentials] Failed to list playerdata directory: {}", e.getMessage());
                }

                // Entries follow directory-listing order and can repeat when two records share a
                // name.
                return suggestions;
        }
}
