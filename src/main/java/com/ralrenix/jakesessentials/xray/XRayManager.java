/*
 * Tracks streaks of monitored block breaks per player and per block id, and alerts online staff
 * once a streak reaches the configured count. recordBlockBreak extends a streak while each break
 * falls within the time window of the previous one, and otherwise starts a new one. A streak that
 * alerts often enough becomes persistent for a set number of hours. Only persistent, unexpired
 * streaks are written by save and restored by load, so every other streak lives only in memory.
 */
package com.ralrenix.jakesessentials.xray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.Permissions;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class XRayManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * Class representing a block-breaking streak (session).
     */
    public static class OreSession {
        public String blockId;
        public int count;
        public int alertTriggerCount; // how many times threshold alert fired during this session
        public long sessionStartTime;
        /**
         * The window is measured from this, not from sessionStartTime, so a streak has no fixed
         * length and lasts as long as breaks keep arriving at most timeWindowMinutes apart.
         */
        public long lastBreakTime;
        public boolean alerted;
        public boolean persistent;
        /**
         * Epoch milliseconds; load, save and the summary all treat a session as persistent only
         * while the current time is strictly before this value.
         */
        public long persistenceExpiration;

        /**
         * Created by the break that opens the streak, so count starts at 1 rather than 0.
         */
        public OreSession(String blockId, long startTime) {
            this.blockId = blockId;
            this.count = 1;
            this.alertTriggerCount = 0;
            this.sessionStartTime = startTime;
            this.lastBreakTime = startTime;
            this.alerted = false;
            this.persistent = false;
            this.persistenceExpiration = 0;
        }
    }

    // Staff UUIDs that have alerts toggled off (in memory only)
    private static final Set<UUID> DISABLED_STAFF_ALERTS = ConcurrentHashMap.newKeySet();
    // Active sessions: player UUID -> Map of block ID -> OreSession
    private static final Map<UUID, Map<String, OreSession>> SESSIONS = new ConcurrentHashMap<>();
    // Cached config
    private static XRayConfig config;

    private static File getAlertsFile(MinecraftServer server) {
        File dir = new File(server.m_129843_(LevelResource.f_78182_).toFile(), "serverconfig/JakesEssentials");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "xray_alerts.json");
    }

    /**
     * Retrieve cached config, lazy-loading it if needed.
     */
    public static synchronized XRayConfig getConfig(MinecraftServer server) {
        // With a null server and nothing cached, each call returns a fresh default instance
        // without caching it, so a later call that has a server still loads from disk.
        if (config == null && server != null) {
            config = XRayConfig.load(server);
        }
        return config != null ? config : new XRayConfig();
    }

    public static synchronized void reloadConfig(MinecraftServer server) {
        // Replaces the cached instance outright; a caller still holding the old reference keeps
        // seeing the old values.
        config = XRayConfig.load(server);
    }

    public static synchronized void load(MinecraftServer server) {
        if (server == null) return;
        // Load config on startup
        reloadConfig(server);

        // Load persistent alerts
        File file = getAlertsFile(server);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                // The TypeToken keeps the nested generic types for Gson; UUID keys arrive as
                // strings and are parsed below.
                Type type = new TypeToken<Map<String, Map<String, OreSession>>>() {}.getType();
                Map<String, Map<String, OreSession>> rawMap = GSON.fromJson(reader, type);
                if (rawMap != null) {
                    long now = System.currentTimeMillis();
                    for (Map.Entry<String, Map<String, OreSession>> entry : rawMap.entrySet()) {
                        try {
                            // An invalid UUID key or a null inner map throws here and skips only
                            // that player's entry.
                            UUID uuid = UUID.fromString(entry.getKey());
                            Map<String, OreSession> userMap = new ConcurrentHashMap<>();
                            for (Map.Entry<String, OreSession> oEntry : entry.getValue().entrySet()) {
                                OreSession session = oEntry.getValue();
                                // Non-persistent or expired entries are dropped, so an expired
                                // alert leaves the file at the next save.
                                if (session != null && session.persistent && now < session.persistenceExpiration) {
                                    userMap.put(oEntry.getKey(), session);
                                }
                            }
                            if (!userMap.isEmpty()) {
                                // Overwrites any sessions already held in memory for that player.
                                SESSIONS.put(uuid, userMap);
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("[XRayManager] Failed to load persistent alerts from disk", e);
            }
        }
    }

    public static synchronized void save(MinecraftServer server) {
        if (server == null) return;
        File file = getAlertsFile(server);
        try (FileWriter writer = new FileWriter(file)) {
            Map<String, Map<String, OreSession>> persistentMap = new HashMap<>();
            long now = System.currentTimeMillis();

            for (Map.Entry<UUID, Map<String, OreSession>> entry : SESSIONS.entrySet()) {
                Map<String, OreSession> userPersistent = new HashMap<>();
                for (Map.Entry<String, OreSession> oEntry : entry.getValue().entrySet()) {
                    OreSession s = oEntry.getValue();
                    if (s != null && s.persistent && now < s.persistenceExpiration) {
                        userPersistent.put(oEntry.getKey(), s);
                    }
                }
                // Players with nothing persistent are left out; with none at all, the file is
                // written as an empty JSON object.
                if (!userPersistent.isEmpty()) {
                    persistentMap.put(entry.getKey().toString(), userPersistent);
                }
            }

            GSON.toJson(persistentMap, writer);
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[XRayManager] Failed to save persistent alerts to disk", e);
        }
    }

    /**
     * Toggle alerts visibility for staff.
     */
    public static boolean toggleAlerts(UUID staffUuid) {
        // A staff member absent from the set receives alerts, so the first toggle mutes and the
        // next one restores.
        if (DISABLED_STAFF_ALERTS.contains(staffUuid)) {
            DISABLED_STAFF_ALERTS.remove(staffUuid);
            return true; // Returns true if now ENABLED
        } else {
            DISABLED_STAFF_ALERTS.add(staffUuid);
            return false; // Returns false if now DISABLED
        }
    }

    public static boolean isAlertsEnabled(UUID staffUuid) {
        return !DISABLED_STAFF_ALERTS.contains(staffUuid);
    }

    /**
     * Record a monitored block break event by player.
     */
    public static void recordBlockBreak(ServerPlayer player, String blockId) {
        if (player == null || blockId == null) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        XRayConfig cfg = getConfig(server);
        if (!cfg.enabled) return; // Feature is toggled off
        if (!cfg.monitoredBlocks.contains(blockId)) return; // Block is not monitored

        long now = System.currentTimeMillis();
        // With the default 30 minutes: 30 * 60 * 1000 = 1,800,000 ms; minutes * 60 is still
        // computed in int before the long multiply.
        long windowMs = cfg.timeWindowMinutes * 60 * 1000L;

        UUID playerUuid = player.m_20148_();
        Map<String, OreSession> userSessions = SESSIONS.computeIfAbsent(playerUuid, k -> new ConcurrentHashMap<>());

        OreSession session = userSessions.get(blockId);
        // With a 30-minute window, a break 29 minutes after the last one continues the streak,
        // while one 31 minutes later replaces the session and resets its counts and persistence
        // for that block.
        if (session != null && (now - session.lastBreakTime) <= windowMs) {
            // This block is part of the current streak
            session.count++;
            session.lastBreakTime = now;
        } else {
            // New session streak
            session = new OreSession(blockId, now);
            userSessions.put(blockId, session);
        }

        // If threshold is reached, trigger alerts
        if (session.count >= cfg.threshold) {
            session.alertTriggerCount++;

            // Activate/extend persistence window if hit occurs enough times within a streak
            if (session.alertTriggerCount >= cfg.alertPersistenceTriggerCount) {
                session.persistent = true;
                // With 24 hours: 24 * 3,600,000 = 86,400,000 ms; the long cast keeps larger hour
                // counts from overflowing int. Each later alert pushes the expiration forward
                // again.
                session.persistenceExpiration = now + ((long) cfg.alertPersistenceHours * 60 * 60 * 1000);
                // Save state to JSON
                save(server);
            }

            // Dispatch alert to online staff
            dispatchAlert(server, player, blockId, session.count, cfg.timeWindowMinutes);
        }
    }

    private static void dispatchAlert(MinecraftServer server, ServerPlayer player, String blockId, int count, int windowMinutes) {
        String msg = String.format("§6[StaffHelper X-Ray] §ePlayer §f%s §ehas broken §c%d §eblocks of §b%s §ein active session (window: %dm)!",
                player.m_7755_().getString(), count, blockId, windowMinutes);
        Component component = Component.m_237113_(msg);

        for (ServerPlayer onlineStaff : server.m_6846_().m_11314_()) {
            // A recipient must hold the permission checked here and must also be absent from the
            // muted set.
            if (Permissions.hasXRayTogglePermission(onlineStaff.m_20203_())) {
                if (isAlertsEnabled(onlineStaff.m_20148_())) {
                    onlineStaff.m_213846_(component);
                }
            }
        }
    }

    /**
     * Retrieve lines for chat output of historical stats/summary for a player.
     */
    public static List<String> getOreBreakSummary(MinecraftServer server, String targetPlayerName, UUID targetUuid) {
        List<String> lines = new ArrayList<>();
        XRayConfig cfg = getConfig(server);
        // Reads only memory, so after a restart only the persistent sessions restored by load can
        // appear.
        Map<String, OreSession> userSessions = SESSIONS.get(targetUuid);

        if (userSessions == null || userSessions.isEmpty()) {
            lines.add("§7No monitored ore breaks recorded for player §f" + targetPlayerName + "§7.");
            return lines;
        }

        long now = System.currentTimeMillis();
        long windowMs = cfg.timeWindowMinutes * 60 * 1000L;

        lines.add("§6=== X-Ray Ore Summary for " + targetPlayerName + " ===");
        for (Map.Entry<String, OreSession> entry : userSessions.entrySet()) {
            OreSession s = entry.getValue();

            boolean isActive = (now - s.lastBreakTime) <= windowMs;
            boolean isPersistent = s.persistent && now < s.persistenceExpiration;

            if (isActive || isPersistent) {
                String startTimeStr = TIME_FORMATTER.format(Instant.ofEpochMilli(s.sessionStartTime));
                String lastTimeStr = TIME_FORMATTER.format(Instant.ofEpochMilli(s.lastBreakTime));
                // When a session is both active and persistent, the active label wins.
                String status = isActive ? "§a[ACTIVE]" : "§e[24H PERSISTENT]";

                lines.add(String.format("§e- §b%s§7: §c%d broken %s §7(Start: %s, Last: %s, Alerts Triggered: %d)",
                        s.blockId, s.count, status, startTimeStr, lastTimeStr, s.alertTriggerCount));
            }
        }

        // A size of 1 means only the header was added: sessions exist, but all are stale and
        // unpersisted.
        if (lines.size() == 1) {
            lines.add("§7No active or persistent sessions currently recorded.");
        }

        return lines;
    }
}
