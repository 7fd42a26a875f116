/*
 * Keeps one server-wide spawn point in a JSON file under serverconfig/JakesEssentials, with a
 * static in-memory copy. setSpawn replaces the copy and writes the file. getSpawn returns the
 * copy, reading the file only while the copy is null. teleportToSpawn resolves the stored
 * dimension name to a level and moves the player there.
 */
package com.ralrenix.jakesessentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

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

/**
 * Manages the global spawn location of the server.
 */
public class SpawnManager {
        private static final Logger LOGGER = LogManager.getLogger();
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        private static final String DATA_ROOT = "JakesEssentials";
        private static final String SPAWN_FILE = "spawn.json";

        public static class SpawnLocation {
                public double x, y, z;
                public float yaw, pitch;
                public String dimension;

                public SpawnLocation(double x, double y, double z, float yaw, float pitch, String dimension) {
                        this.x = x;
                        this.y = y;
                        this.z = z;
                        this.yaw = yaw;
                        this.pitch = pitch;
                        this.dimension = dimension;
                }
        }

        /**
         * This is shared static state: once set or loaded, it is returned without touching the
         * disk, so later edits to spawn.json are not seen while it is held.
         */
        private static SpawnLocation cachedSpawn = null;

        public static Path getSpawnFile(MinecraftServer server) {
                return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve(DATA_ROOT)
                                .resolve(SPAWN_FILE);
        }

        public static SpawnLocation getSpawn(MinecraftServer server) {
                if (cachedSpawn != null)
                        return cachedSpawn;

                Path file = getSpawnFile(server);
                if (Files.exists(file)) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                                // Gson can fill SpawnLocation even though the class has no no-arg
                                // constructor. A file with no JSON yields null, which leaves the
                                // cache empty, so the next call reads the file again.
                                cachedSpawn = GSON.fromJson(reader, SpawnLocation.class);
                                return cachedSpawn;
                        } catch (IOException e) {
                                LOGGER.error("[JakesEssentials] Failed to read spawn data: {}", e.getMessage());
                        }
                }
                // Null means no spawn has been set or the file could not be read, and
                // teleportToSpawn then returns false.
                return null;
        }

        public static void setSpawn(MinecraftServer server, double x, double y, double z, float yaw, float pitch,
                        String dimension) {
                SpawnLocation loc = new SpawnLocation(x, y, z, yaw, pitch, dimension);
                // The cache is updated before the write, so the new spawn is used by this server
                // even if saving fails.
                cachedSpawn = loc;

                Path file = getSpawnFile(server);
                try {
                        Files.createDirectories(file.getParent());
                        try (Writer writer = Files.newBufferedWriter(file)) {
                                GSON.toJson(loc, writer);
                        }
                } catch (IOException e) {
                        LOGGER.error("[JakesEssentials] Failed to save spawn data: {}", e.getMessage());
                }
        }

        public static boolean teleportToSpawn(ServerPlayer player) {
                MinecraftServer server = player.m_20194_();
                if (server == null)
                        return false;

                SpawnLocation loc = getSpawn(server);
                if (loc == null)
                        return false;

                // loc.dimension holds a resource location string such as minecraft:overworld,
                // which is wrapped into a level key here.
                ResourceKey<Level> dimKey = ResourceKey
                                .m_135785_(Registries.f_256858_,
                                                new ResourceLocation(loc.dimension));

                ServerLevel level = server.m_129880_(dimKey);
                // When no level matches the key, the player stays in their current level and is
                // moved to the stored coordinates there.
                if (level == null) {
                        level = (ServerLevel) player.m_9236_(); // fallback
                }

                player.m_8999_(level, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
                // Stop movement
                player.m_20334_(0, 0, 0);
                return true;
        }
}
