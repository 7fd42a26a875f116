/*
 * Holds the x-ray detector's settings and moves them to and from a pretty-printed JSON file in the
 * world's serverconfig/JakesEssentials folder. load reads the file through Gson and writes the
 * defaults back when the file is absent or empty. When reading fails it returns in-memory defaults
 * without writing. save serializes the current instance over the file, and a null server skips
 * disk access entirely.
 */
package com.ralrenix.jakesessentials.xray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrenix.jakesessentials.JakesEssentials;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class XRayConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean enabled = true;
    public int threshold = 4;
    public int timeWindowMinutes = 30;
    public int alertPersistenceTriggerCount = 3;
    public int alertPersistenceHours = 24;
    /**
     * Holds full registry ids such as minecraft:diamond_ore, matched by exact string equality in
     * the manager, so each id must keep its namespace.
     */
    public List<String> monitoredBlocks = new ArrayList<>();

    public XRayConfig() {
        // Default blocks
        monitoredBlocks.add("minecraft:diamond_ore");
        monitoredBlocks.add("minecraft:deepslate_diamond_ore");
        monitoredBlocks.add("minecraft:ancient_debris");
        monitoredBlocks.add("minecraft:emerald_ore");
        monitoredBlocks.add("minecraft:deepslate_emerald_ore");
        monitoredBlocks.add("minecraft:nether_gold_ore");
    }

    private static File getConfigFile(MinecraftServer server) {
        // The folder is created on demand, so load and save can both run before it exists; a
        // failed mkdirs is not checked and surfaces later as a reader or writer exception.
        File dir = new File(server.m_129843_(LevelResource.f_78182_).toFile(), "serverconfig/JakesEssentials");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "xray_config.json");
    }

    public static synchronized XRayConfig load(MinecraftServer server) {
        if (server == null) {
            return new XRayConfig();
        }
        File file = getConfigFile(server);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                // Gson builds through the no-argument constructor, so fields missing from the JSON
                // keep the defaults above, while a monitoredBlocks array in the file replaces the
                // default list entirely.
                XRayConfig config = GSON.fromJson(reader, XRayConfig.class);
                if (config != null) {
                    if (config.monitoredBlocks == null) {
                        config.monitoredBlocks = new ArrayList<>();
                    }
                    return config;
                }
            } catch (Exception e) {
                // The defaults are used but not written, so the file keeps the admin's settings.
                JakesEssentials.LOGGER.error("[XRayConfig] Failed to load config from disk, using defaults", e);
                return new XRayConfig();
            }
        }
        // Reached when the file is missing or empty (fromJson returns null). Writing the defaults
        // back overwrites such a file.
        XRayConfig defaultConfig = new XRayConfig();
        defaultConfig.save(server);
        return defaultConfig;
    }

    public synchronized void save(MinecraftServer server) {
        if (server == null) return;
        File file = getConfigFile(server);
        // FileWriter truncates the file on open, so a failure during serialization can leave it
        // partly written; the error is only logged.
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(this, writer);
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[XRayConfig] Failed to save config to disk", e);
        }
    }
}
