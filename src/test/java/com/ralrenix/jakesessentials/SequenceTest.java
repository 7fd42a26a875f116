/*
 * Tests the mod's sequence feature through typed commands on one in-process server: running,
 * stopping, listing, reloading and deleting definitions, the setup wizard that builds and saves
 * them, and five-field schedules that fire sequences. All three tests share one server, started
 * once, with Alice as operator and Bob as a plain player. Each test checks the printed lines by
 * substring and reads the JSON files under config/JakesEssentials to confirm what reached disk.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SequenceTest {
    /**
     * Shared by every test in the class, so anything one test creates stays visible to the others.
     * For that reason each test works on its own sequence and schedule ids.
     */
    private static TestServer s;
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        config = s.dir.resolve("config/JakesEssentials");
        // Alice is made an operator so she may use /sequence. Bob stays without op, which is why
        // his /sequence list later gets "Unknown command" while he still sees broadcast and say
        // output.
        s.run("join Alice", "join Bob", "/op Alice");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void runStopDeleteListReload() throws Exception {
        // The definition is written straight to disk, so it is only known after "/sequence
        // reload". The first step's action has a leading slash and the third's has none. Both run,
        // as "one" and "two" are printed later.
        Files.writeString(config.resolve("sequences/two.json"), "{\"id\": \"Two\", \"description\": \"Two steps\", \"steps\": ["
                + "{\"type\": \"command\", \"action\": \"/say one\"}, {\"type\": \"wait\", \"seconds\": 1},"
                + "{\"type\": \"command\", \"action\": \"say two\"}]}");
        // The second "run two" comes while the first run is still in its 1-second wait, so it is
        // refused. "wait 0.2" lets the first step run while staying well inside that wait, which
        // is why "two" is not printed yet.
        List<String> out = s.run("Alice: /sequence reload", "Alice: /sequence list", "Alice: /sequence run two",
                "Alice: /sequence run two", "Alice: /sequence run nope", "wait 0.2");
        assertPrinted(out, "[Alice] [Sequence] Sequence definitions reloaded. Loaded ");
        // The list is printed before the run commands, so the sequence still shows as STOPPED.
        assertPrinted(out, "[Alice] • Two - Two steps [STOPPED]");
        assertPrinted(out, "[console] [Server] one");
        assertNotPrinted(out, "[Server] two");
        assertPrinted(out, "[Alice] [Sequence] Sequence two is already running!");
        assertPrinted(out, "[Alice] [Sequence] Sequence not found: nope");
        // A further 1.5 s brings the total past the 1-second wait, so the last step fires and even
        // the non-op Bob sees it.
        assertPrinted(s.run("wait 1.5"), "[Bob] [Server] two");

        // Stopped during its delay, the rest never runs.
        out = s.run("Alice: /sequence run two", "wait 0.2", "Alice: /sequence list", "Alice: /sequence stop two", "wait 1.5",
                "Alice: /sequence stop two", "Bob: /sequence list");
        // 0.2 s into the wait, the list reports the sequence as RUNNING.
        assertPrinted(out, "[Alice] • Two - Two steps [RUNNING]");
        assertPrinted(out, "[Alice] [Sequence] Stopped sequence: two");
        // The 1.5 s wait is longer than the remaining delay, so "two" would have been printed had
        // the stop not cancelled the step.
        assertNotPrinted(out, "[Server] two");
        // A second stop on a sequence that is no longer running is reported rather than ignored.
        assertPrinted(out, "[Alice] [Sequence] Sequence two is not running!");
        assertPrinted(out, "[Bob] Unknown command");

        // restart_5m is the default definition written at startup. A stop with no id stops every
        // running sequence. The count is 1 because "two" had already been stopped. The second
        // delete of "two" finds nothing.
        out = s.run("Alice: /sequence run restart_5m", "wait 0.2", "Alice: /sequence stop", "Alice: /sequence delete two",
                "Alice: /sequence delete two", "Alice: /sequence list");
        assertPrinted(out, "[Bob] [Broadcast] Server restarting in 5 minutes!");
        assertPrinted(out, "[Alice] [Sequence] Stopped ALL running sequences (1 stopped).");
        assertPrinted(out, "[Alice] [Sequence] Deleted sequence definition: two");
        assertPrinted(out, "[Alice] [Sequence] Sequence not found: two");
        assertNotPrinted(out, "Two steps");
        // Delete removes the definition file itself, not just the loaded copy.
        assertFalse(Files.exists(config.resolve("sequences/two.json")));
    }

    @Test
    void setupWizardBuildsAndSavesASequence() throws Exception {
        // The first addstep and save come before any session is opened, so both fail. "delay 0" is
        // refused by the argument's minimum of 1 before it reaches the builder, so the following
        // "delay 2" becomes step 2.
        List<String> out = s.run("Alice: /sequence setup addstep delay 2", "Alice: /sequence setup save",
                "Alice: /sequence setup greet", "Alice: /sequence setup addstep command /say hi there",
                "Alice: /sequence setup addstep delay 0", "Alice: /sequence setup addstep delay 2", "Alice: /sequence setup save");
        assertPrinted(out, "[Alice] No active sequence setup session. Start one with /sequence setup <id>");
        assertPrinted(out, "[Alice] No active sequence setup session.");
        assertPrinted(out, "[Alice]    Sequence Builder: greet");
        assertPrinted(out, "[Alice]   1. [EXEC] /say hi there");
        assertPrinted(out, "[Alice] Integer must not be less than 1, found 0");
        assertPrinted(out, "[Alice]   2. [WAIT] 2 seconds");
        // The builder output includes the save command as clickable text.
        assertPrinted(out, "[/sequence setup save]");
        assertPrinted(out, "[Alice] [Sequence] Successfully compiled and saved sequence: greet");
        String json = Files.readString(config.resolve("sequences/greet.json"));
        // The leading slash of "/say hi there" is dropped in the saved action, and a default run
        // permission is written with the definition.
        assertTrue(json.contains("\"action\": \"say hi there\"") && json.contains("\"seconds\": 2")
                && json.contains("\"permission\": \"jakesessentials.sequence.run\""), json);
        // No description was given, so the list shows the generated text "greet sequence".
        assertPrinted(s.run("Alice: /sequence list"), "[Alice] • greet - greet sequence [STOPPED]");

        // An existing sequence opens with its steps; a cancelled session writes nothing.
        out = s.run("Alice: /sequence setup greet", "Alice: /sequence setup cancel", "Alice: /sequence setup other",
                "Alice: /sequence setup cancel", "Alice: /sequence setup save");
        assertPrinted(out, "[Alice]   2. [WAIT] 2 seconds");
        assertPrinted(out, "[Alice] [Sequence] Cancelled setup session for sequence: other");
        assertPrinted(out, "[Alice] No active sequence setup session.");
        assertFalse(Files.exists(config.resolve("sequences/other.json")));
    }

    @Test
    void schedulesFireOnAMatchingMinuteAndArePersisted() throws Exception {
        // Creates the sequence "tick" through the wizard, so the schedules below have a target
        // that exists.
        s.run("Alice: /sequence setup tick", "Alice: /sequence setup addstep command say tick", "Alice: /sequence setup save");
        // Both "schedule" and "sched" are accepted. "every" matches every minute and fires within
        // the 1.5 s wait. "bad" is refused because its sequence does not exist. "yearly" only
        // matches midnight on January 1, so it does not fire.
        List<String> out = s.run("Alice: /sequence schedule create every tick * * * * *",
                "Alice: /sequence sched create bad nope * * * * *", "Alice: /sequence sched create yearly tick 0 0 1 1 *", "wait 1.5");
        assertPrinted(out, "[Alice] [Sequence] Created schedule every for sequence tick (* * * * *)");
        assertPrinted(out, "[Alice] [Sequence] Sequence not found: nope");
        assertPrinted(out, "[Alice] [Server] tick");
        Path file = config.resolve("schedules.json");
        // Firing a schedule writes its run minute back into schedules.json.
        assertTrue(Files.readString(file).contains("\"lastRunMinuteKey\""));

        // "yearly" is paused first. The pause with no id then changes only "every", hence "1
        // updated".
        out = s.run("Alice: /sequence sched pause yearly", "Alice: /sequence sched pause missing", "Alice: /sequence sched pause",
                "Alice: /sequence schedule list");
        assertPrinted(out, "[Alice] [Sequence] Paused schedule: yearly");
        assertPrinted(out, "[Alice] [Sequence] Schedule not found: missing");
        assertPrinted(out, "[Alice] [Sequence] Paused ALL schedules (1 updated).");
        assertPrinted(out, "[Alice] • every -> tick (* * * * *) [PAUSED]");
        assertTrue(Files.readString(file).contains("\"paused\": true"));

        // Resume with no id changes both paused schedules (2 updated). "remove" and "delete" both
        // remove a schedule, so the later "remove every" finds nothing.
        out = s.run("Alice: /sequence sched resume", "Alice: /sequence sched remove yearly", "Alice: /sequence sched delete every",
                "Alice: /sequence sched remove every", "Alice: /sequence sched list");
        assertPrinted(out, "[Alice] [Sequence] Resumed ALL schedules (2 updated).");
        assertPrinted(out, "[Alice] [Sequence] Removed schedule: every");
        assertPrinted(out, "[Alice] [Sequence] Schedule not found: every");
        assertPrinted(out, "[Alice] No sequence schedules configured.");
        // With both schedules removed, the file holds an empty JSON array.
        assertTrue(Files.readString(file).trim().equals("[]"));
    }
}
