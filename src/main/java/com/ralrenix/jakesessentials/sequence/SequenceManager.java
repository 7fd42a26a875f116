/*
 * Keeps sequences of command and delay steps loaded from JSON files in the config sequences
 * folder, runs them on server ticks, and holds players' in-progress setup edits. Definitions,
 * running instances and setup sessions live in three static concurrent maps shared by every
 * method: the first two are keyed by lowercase sequence id, the sessions by player UUID.
 * reloadSequences fills the definition map from disk, and saveSequence writes one file and updates
 * the map. startSequence looks a definition up and adds an instance, which onServerTick then
 * advances once per server tick until the instance's tick reports completion. Setup sessions copy
 * an existing definition's steps in, and saveSetupSession turns them back into a saved definition.
 */
package com.ralrenix.jakesessentials.sequence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Core Manager for Sequences.
 * Contains the definitions, active instances, and setup sessions mappings.
 * Uses Forge TickEvent to advance server-ticked sequences.
 */
public class SequenceManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keyed by the definition's id in lower case, so getSequence lookups ignore case. A running
     * instance keeps its own reference to its definition, so replacing or removing an entry here
     * does not alter a run already in progress.
     */
    private static final Map<String, SequenceDefinition> LOADED_SEQUENCES = new ConcurrentHashMap<>();
    /**
     * Holds at most one running instance per lowercase id. Removing a key is all that stopping
     * takes, because onServerTick only advances what is still in the map.
     */
    private static final Map<String, ActiveSequenceInstance> ACTIVE_INSTANCES = new ConcurrentHashMap<>();
    /**
     * Holds one setup session per player UUID.
     */
    private static final Map<UUID, SequenceSetupSession> ACTIVE_SETUP_SESSIONS = new ConcurrentHashMap<>();

    /**
     * Gets the directory for parsed sequence files.
     * Creates it if it does not exist and generates default restart sequence.
     */
    public static File getSequencesDirectory() {
        Path configDir = FMLPaths.CONFIGDIR.get();
        File seqDir = configDir.resolve("JakesEssentials/sequences").toFile();
        // The default restart file is only written when the directory itself is missing, so
        // deleting restart_5m.json later does not bring it back while the folder exists.
        if (!seqDir.exists()) {
            seqDir.mkdirs();
            createDefaultRestartSequence(seqDir);
        }
        return seqDir;
    }

    private static void createDefaultRestartSequence(File seqDir) {
        File defaultFile = new File(seqDir, "restart_5m.json");
        // Keeps an existing file from being overwritten.
        if (defaultFile.exists()) return;

        // The delays add up to 60 + 180 + 30 + 30 = 300 seconds. save-all and stop have no delay
        // between them, so tick runs both in the same server tick.
        List<SequenceStep> steps = new ArrayList<>();
        steps.add(SequenceStep.command("broadcast &cServer restarting in 5 minutes!"));
        steps.add(SequenceStep.delay(60)); // Wait 1 min
        steps.add(SequenceStep.command("broadcast &eServer restarting in 4 minutes!"));
        steps.add(SequenceStep.delay(180)); // Wait 3 mins
        steps.add(SequenceStep.command("broadcast &cServer restarting in 1 minute!"));
        steps.add(SequenceStep.delay(30)); // Wait 30s
        steps.add(SequenceStep.command("broadcast &cServer restarting in 30 seconds!"));
        steps.add(SequenceStep.delay(30)); // Wait 30s
        steps.add(SequenceStep.command("save-all"));
        steps.add(SequenceStep.command("stop"));

        SequenceDefinition restart5m = new SequenceDefinition(
                "restart_5m",
                "5-Minute Server Restart Sequence",
                "jakesessentials.sequence.run",
                steps
        );

        // A write error is only printed, and getSequencesDirectory still returns the directory
        // without the default file.
        try (FileWriter writer = new FileWriter(defaultFile)) {
            GSON.toJson(restart5m, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map before scanning, so a definition whose file was removed disappears, while
     * running instances are left alone. Each definition is keyed by the id inside its JSON, not by
     * its file name, so if two files declare the same id, the one listFiles returns later wins.
     * Files that fail to parse or have a null or blank id are skipped, and the returned count
     * covers only accepted definitions.
     */
    public static int reloadSequences() {
        LOADED_SEQUENCES.clear();
        File seqDir = getSequencesDirectory();
        // listFiles gives null when the directory cannot be listed, hence the check below.
        File[] files = seqDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
        if (files != null) {
            for (File file : files) {
                try (FileReader reader = new FileReader(file)) {
                    SequenceDefinition def = GSON.fromJson(reader, SequenceDefinition.class);
                    if (def != null && def.getId() != null && !def.getId().trim().isEmpty()) {
                        LOADED_SEQUENCES.put(def.getId().toLowerCase(), def);
                    }
                } catch (Exception e) {
                    System.err.println("[JakesEssentials] Error loading sequence file " + file.getName() + ": " + e.getMessage());
                }
            }
        }
        return LOADED_SEQUENCES.size();
    }

    public static SequenceDefinition getSequence(String id) {
        if (id == null) return null;
        return LOADED_SEQUENCES.get(id.toLowerCase());
    }

    public static Set<String> getLoadedSequenceIds() {
        // These views are read-only but live, so they reflect later changes to the maps.
        return Collections.unmodifiableSet(LOADED_SEQUENCES.keySet());
    }

    public static Set<String> getRunningSequenceIds() {
        return Collections.unmodifiableSet(ACTIVE_INSTANCES.keySet());
    }

    public static Map<String, SequenceDefinition> getLoadedSequences() {
        return Collections.unmodifiableMap(LOADED_SEQUENCES);
    }

    /**
     * The file is named after the lowercase id, so an id of "Restart" writes restart.json. The map
     * is updated only after the JSON write finishes without an exception.
     */
    public static boolean saveSequence(SequenceDefinition def) {
        if (def == null || def.getId() == null || def.getId().trim().isEmpty()) return false;
        File seqDir = getSequencesDirectory();
        File file = new File(seqDir, def.getId().toLowerCase() + ".json");
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(def, writer);
            LOADED_SEQUENCES.put(def.getId().toLowerCase(), def);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops any running instance and drops the definition before touching the file. Returns true
     * when no file exists for the id, otherwise the result of the delete.
     */
    public static boolean deleteSequence(String id) {
        if (id == null) return false;
        String cleanId = id.toLowerCase();
        stopSequence(cleanId); // Stop it if running
        LOADED_SEQUENCES.remove(cleanId);
        File seqDir = getSequencesDirectory();
        File file = new File(seqDir, cleanId + ".json");
        if (file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * Queues a sequence to be advanced on server ticks.
     * Returns false if the sequence is unknown or already running.
     */
    public static boolean startSequence(String id, CommandSourceStack source) {
        String cleanId = id.toLowerCase();
        SequenceDefinition def = getSequence(cleanId);
        if (def == null) return false;
        if (ACTIVE_INSTANCES.containsKey(cleanId)) return false; // Already running

        // The instance keeps the caller's source, and its commands are later dispatched through
        // that source's server.
        ActiveSequenceInstance instance = new ActiveSequenceInstance(cleanId, def, source);
        ACTIVE_INSTANCES.put(cleanId, instance);
        return true;
    }

    public static boolean stopSequence(String id) {
        if (id == null) return false;
        String cleanId = id.toLowerCase();
        return ACTIVE_INSTANCES.remove(cleanId) != null;
    }

    public static int stopAllSequences() {
        int count = ACTIVE_INSTANCES.size();
        ACTIVE_INSTANCES.clear();
        return count;
    }

    public static boolean isSequenceRunning(String id) {
        return id != null && ACTIVE_INSTANCES.containsKey(id.toLowerCase());
    }

    // -----------------------------------------------------------------
    // SEQUENCE SETUP WIZARD SESSIONS
    // -----------------------------------------------------------------

    /**
     * Starts a multi-step interactive setup session for a player.
     */
    public static SequenceSetupSession startSetupSession(ServerPlayer player, String id) {
        String cleanId = id.toLowerCase();
        SequenceSetupSession session = new SequenceSetupSession(player.m_20148_(), cleanId);

        // If sequence exists already, load its existing steps into the session
        SequenceDefinition existingDef = getSequence(cleanId);
        // Existing steps are replayed into the session in their original order: delay steps by
        // their seconds, and every other step by its action.
        if (existingDef != null && existingDef.getSteps() != null) {
            for (SequenceStep step : existingDef.getSteps()) {
                if (step.isDelay()) {
                    session.addDelayStep(step.getSeconds());
                } else {
                    session.addCommandStep(step.getAction());
                }
            }
        }

        // Replaces any unsaved session this player already had, whichever sequence it was editing.
        ACTIVE_SETUP_SESSIONS.put(player.m_20148_(), session);
        session.sendSummaryMenu(player);
        return session;
    }

    public static SequenceSetupSession getSetupSession(UUID playerUuid) {
        return ACTIVE_SETUP_SESSIONS.get(playerUuid);
    }

    public static void cancelSetupSession(UUID playerUuid) {
        ACTIVE_SETUP_SESSIONS.remove(playerUuid);
    }

    /**
     * Compiles and writes SetupSession steps into a new SequenceDefinition file,
     * maintaining existing permissions/description if they exist.
     */
    public static boolean saveSetupSession(UUID playerUuid) {
        // The session is removed before saving, so a failed write still ends it and the player has
        // to start a new one.
        SequenceSetupSession session = ACTIVE_SETUP_SESSIONS.remove(playerUuid);
        if (session == null) return false;

        SequenceDefinition existing = getSequence(session.getSequenceId());
        // A new sequence gets a description built from its id, so "restart_5m" gives "restart_5m
        // sequence", plus the default run permission. An existing sequence keeps both of its own
        // values.
        String description = existing != null ? existing.getDescription() : session.getSequenceId() + " sequence";
        String permission = existing != null ? existing.getPermission() : "jakesessentials.sequence.run";

        SequenceDefinition newDef = new SequenceDefinition(
                session.getSequenceId(),
                description,
                permission,
                new ArrayList<>(session.getSteps())
        );

        return saveSequence(newDef);
    }

    // -----------------------------------------------------------------
    // TICKING MECHANISM
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each instance advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (ACTIVE_INSTANCES.isEmpty()) return;

        // Finished ids are gathered during the pass and removed only after it ends.
        List<String> completedIds = new ArrayList<>();
        for (Map.Entry<String, ActiveSequenceInstance> entry : ACTIVE_INSTANCES.entrySet()) {
            ActiveSequenceInstance instance = entry.getValue();
            boolean finished = instance.tick();
            if (finished) {
                completedIds.add(entry.getKey());
            }
        }

        // Remove finished tasks
        for (String id : completedIds) {
            ACTIVE_INSTANCES.remove(id);
        }
    }

    /**
     * Model tracking active running step traversal state in ticks.
     */
    private static class ActiveSequenceInstance {
        private final String sequenceId;
        private final SequenceDefinition definition;
        private final CommandSourceStack source;
        /**
         * Index of the next step to run.
         */
        private int currentStepIndex = 0;
        /**
         * Ticks left in the current delay. While this is above 0, no step runs.
         */
        private int remainingWaitTicks = 0;

        public ActiveSequenceInstance(String sequenceId, SequenceDefinition definition, CommandSourceStack source) {
            this.sequenceId = sequenceId;
            this.definition = definition;
            this.source = source;
        }

        /**
         * Advances the execution loop.
         * @return true if the sequence is complete.
         */
        public boolean tick() {
            List<SequenceStep> steps = definition.getSteps();
            // A null or empty step list completes on the first tick; past the last step, once a
            // trailing delay has elapsed.
            if (steps == null || steps.isEmpty() || (currentStepIndex >= steps.size() && remainingWaitTicks <= 0)) {
                return true;
            }

            // If we are delaying, decrement remaining ticks
            if (remainingWaitTicks > 0) {
                remainingWaitTicks--;
                return false;
            }

            // Execute steps until we hit a delay step or reach the end
            while (currentStepIndex < steps.size()) {
                SequenceStep step = steps.get(currentStepIndex);

                if (step.isDelay()) {
                    // A delay of N seconds sets 20N ticks, and the following ticks count them
                    // down. The next step runs on the tick after the counter reaches 0. For the
                    // default 60-second delay, the next command therefore runs 1201 ticks after
                    // the delay step was reached. A 0 or negative delay gives 1, so the next step
                    // runs two ticks later.
                    remainingWaitTicks = Math.max(1, step.getSeconds() * 20); // at least 1 tick delay
                    currentStepIndex++;
                    return false;
                }

                // Execute command
                String action = step.getAction();
                // A null or blank action runs nothing but still advances the index.
                if (action != null && !action.trim().isEmpty()) {
                    String cleanCmd = action.trim();
                    // One leading slash is removed, so "/save-all" becomes "save-all".
                    if (cleanCmd.startsWith("/")) {
                        cleanCmd = cleanCmd.substring(1);
                    }
                    // Commands run as the console of the source's server; skipped if there is no source or server
                    CommandSourceStack execSource = (source != null && source.m_81377_() != null) ?
                            source.m_81377_().m_129893_() : null;
                    if (execSource != null) {
                        source.m_81377_().m_129892_().m_230957_(execSource, cleanCmd);
                    }
                }
                currentStepIndex++;
            }

            // The loop ends here only after every remaining step has run without meeting a delay,
            // so the sequence completes in this same tick.
            return currentStepIndex >= steps.size();
        }
    }
}
