/*
 * Appends one timestamped line per player action to a per-day log file and deletes day files older
 * than a configured retention window. `log` runs cleanup before each write, then opens the current
 * day's file in append mode. Both public methods are static synchronized, so a cleanup and a write
 * never run at the same time. Cleanup depends on files being named by `DATE_FORMATTER`, since it
 * reads a date back from each name.
 */
package com.ralrenix.jakesessentials.logging;

import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.StaffHelperConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class AuditLogger {
    
    /**
     * Yields ten-character names, which is why cleanup reads exactly the first ten characters of
     * each file name.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static File getLogsDir(MinecraftServer server) {
        // The directory and any missing parents are created on first use; the `mkdirs` result is
        // not checked, so a failed create shows up later as a write error caught in `log`.
        File dir = new File(server.m_129843_(LevelResource.f_78182_).toFile(), "serverconfig/JakesEssentials/Logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private static File getTodayLogFile(MinecraftServer server) {
        // Uses the local calendar day, so entries written after midnight start a new file.
        String filename = LocalDate.now().format(DATE_FORMATTER) + ".log";
        return new File(getLogsDir(server), filename);
    }

    public static synchronized void log(ServerPlayer player, String action) {
        // Returns silently on a null player or server; every other failure is logged rather than
        // thrown.
        if (player == null || player.m_20194_() == null) return;
        try {
            cleanupOldLogs(player.m_20194_());
            File logFile = getTodayLogFile(player.m_20194_());
            String timestamp = LocalDateTime.now().format(TIME_FORMATTER);
            String entry = String.format("[%s] %s (%s) - %s", timestamp, player.m_7755_().getString(), player.m_20148_().toString(), action);
            // Append mode keeps the day's earlier entries, and try-with-resources closes the file
            // after each line.
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                writer.println(entry);
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[AuditLogger] Failed to write audit log", e);
        }
    }

    public static synchronized void cleanupOldLogs(MinecraftServer server) {
        if (server == null) return;
        try {
            File dir = getLogsDir(server);
            File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
            if (files == null) return;

            // This default of 2 applies when the config or its value is not loaded.
            int retentionDays = 2;
            if (StaffHelperConfig.COMMON != null && StaffHelperConfig.COMMON.logRetentionDays != null) {
                retentionDays = StaffHelperConfig.COMMON.logRetentionDays.get();
            }

            // With retention 2, the cutoff is two days before today; a file three days old is
            // deleted, while one exactly two days old survives because `isBefore` is strict.
            LocalDate cutoffDate = LocalDate.now().minusDays(retentionDays);
            for (File file : files) {
                String name = file.getName();
                // Names that are too short, or whose prefix fails to parse, are skipped and never
                // deleted.
                if (name.length() < 10) continue;
                String dateStr = name.substring(0, 10);
                try {
                    LocalDate fileDate = LocalDate.parse(dateStr, DATE_FORMATTER);
                    if (fileDate.isBefore(cutoffDate)) {
                        if (file.delete()) {
                            JakesEssentials.LOGGER.info("[AuditLogger] Purged old log file: {}", name);
                        }
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            JakesEssentials.LOGGER.error("[AuditLogger] Error during log cleanup", e);
        }
    }
}
