/*
 * Starts sequences when their cron expressions match the local clock. Schedules live in a
 * concurrent map keyed by lowercase id, which is mirrored to schedules.json. Creating, removing,
 * pausing or firing a schedule rewrites the whole file, and loadSchedules rebuilds the map from
 * it. On every 20th server tick, onServerTick checks each unpaused schedule with
 * CronEvaluator.matches and hands a match to SequenceManager.startSequence. Each schedule records
 * the minute it last fired, so it fires at most once per minute.
 */
package com.ralrenix.jakesessentials.sequence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Tick-driven scheduler that checks cron schedules every 20 server ticks.
 * Managed via schedules.json config file and can pause/resume independently.
 */
public class SequenceScheduler {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<String, SequenceSchedule> SCHEDULES = new ConcurrentHashMap<>();
    /**
     * The key runs from year down to minute with no seconds, so two times in the same minute give
     * the same key.
     */
    private static final DateTimeFormatter MINUTE_KEY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm");

    private static int tickCounter = 0;
    /**
     * Cached from the latest tick event that carried a server, so firing still has a server if a
     * later event returns null.
     */
    private static MinecraftServer currentServer;

    /**
     * Gets the schedules configuration JSON file.
     */
    public static File getSchedulesFile() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        File dir = configDir.resolve("JakesEssentials").toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "schedules.json");
    }

    /**
     * Loads schedules from disk.
     */
    public static void loadSchedules() {
        // Clearing first means a missing file leaves no schedules. A read or parse error is only
        // logged.
        SCHEDULES.clear();
        File file = getSchedulesFile();
        if (!file.exists()) return;

        try (FileReader reader = new FileReader(file)) {
            Type type = new TypeToken<List<SequenceSchedule>>() {}.getType();
            List<SequenceSchedule> list = GSON.fromJson(reader, type);
            if (list != null) {
                for (SequenceSchedule sched : list) {
                    // Entries with a null or blank id are dropped. Ids that collide after
                    // lowercasing keep the later entry.
                    if (sched.getId() != null && !sched.getId().trim().isEmpty()) {
                        SCHEDULES.put(sched.getId().toLowerCase(), sched);
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[JakesEssentials] Error loading schedules.json: " + e.getMessage());
        }
    }

    /**
     * Saves active schedules to disk.
     */
    public static void saveSchedules() {
        File file = getSchedulesFile();
        try (FileWriter writer = new FileWriter(file)) {
            // Written as a JSON array, matching the list type loadSchedules reads back.
            GSON.toJson(new ArrayList<>(SCHEDULES.values()), writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static SequenceSchedule getSchedule(String id) {
        if (id == null) return null;
        return SCHEDULES.get(id.toLowerCase());
    }

    public static Set<String> getScheduleIds() {
        return Collections.unmodifiableSet(SCHEDULES.keySet());
    }

    public static Map<String, SequenceSchedule> getSchedules() {
        return Collections.unmodifiableMap(SCHEDULES);
    }

    /**
     * Replaces any schedule with the same id, and the new one always starts unpaused. The cron
     * text is stored as given, without checking it.
     */
    public static boolean createSchedule(String id, String sequenceId, String cron) {
        if (id == null || sequenceId == null || cron == null) return false;
        String cleanId = id.toLowerCase();
        SequenceSchedule schedule = new SequenceSchedule(cleanId, sequenceId.toLowerCase(), cron, false);
        SCHEDULES.put(cleanId, schedule);
        saveSchedules();
        return true;
    }

    public static boolean removeSchedule(String id) {
        if (id == null) return false;
        String cleanId = id.toLowerCase();
        SequenceSchedule removed = SCHEDULES.remove(cleanId);
        if (removed != null) {
            saveSchedules();
            return true;
        }
        return false;
    }

    public static boolean setPaused(String id, boolean paused) {
        if (id == null) return false;
        SequenceSchedule sched = getSchedule(id);
        if (sched != null) {
            sched.setPaused(paused);
            saveSchedules();
            return true;
        }
        return false;
    }

    public static int setAllPaused(boolean paused) {
        int count = 0;
        for (SequenceSchedule sched : SCHEDULES.values()) {
            // Only schedules whose state actually changes are counted, and the file is written
            // only if at least one changed. For example, pausing three schedules of which one is
            // already paused returns 2.
            if (sched.isPaused() != paused) {
                sched.setPaused(paused);
                count++;
            }
        }
        if (count > 0) {
            saveSchedules();
        }
        return count;
    }

    // -----------------------------------------------------------------
    // TICKING MECHANISM
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        tickCounter++;
        // Only evaluate cron logic every 20 ticks (1 second)
        if (tickCounter % 20 != 0) return;

        if (event.getServer() != null) {
            currentServer = event.getServer();
        }

        if (SCHEDULES.isEmpty() || currentServer == null) return;

        LocalDateTime now = LocalDateTime.now();
        String currentMinuteKey = now.format(MINUTE_KEY_FORMATTER);

        for (SequenceSchedule schedule : SCHEDULES.values()) {
            if (schedule.isPaused()) continue;

            // Deduplicate checks within same minute
            if (currentMinuteKey.equals(schedule.getLastRunMinuteKey())) {
                continue;
            }

            // Check if the cron expression matches the current server-local time
            if (CronEvaluator.matches(schedule.getCron(), now)) {
                // The minute is recorded and saved before the start call, so it counts as this
                // minute's run even when startSequence returns false for an unknown or already
                // running sequence.
                schedule.setLastRunMinuteKey(currentMinuteKey);
                saveSchedules();

                // Fire sequence
                CommandSourceStack consoleSource = currentServer.m_129893_();
                SequenceManager.startSequence(schedule.getSequenceId(), consoleSource);
            }
        }
    }
}
