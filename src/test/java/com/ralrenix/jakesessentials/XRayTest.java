/*
 * Both tests share one server started once, with Alice as the operator who receives alerts. The
 * first test drives each /xray subcommand through its success and error replies, checks that the
 * settings reach xray_config.json, and checks that a reload keeps a hand-broken file on disk. It
 * then restores the file so the settings stay valid. The second test lowers both thresholds and
 * has non-operator Bob and creative-mode Dave break diamond ore. It checks who receives alerts,
 * what is persisted to xray_alerts.json, and what `/xray check` reports for a player who is
 * offline.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XRayTest {
    /**
     * Relative to the server directory s.dir; both data files live here.
     */
    private static final String DATA = "world/serverconfig/JakesEssentials/";
    /**
     * Kept for the whole class, so settings and recorded breaks carry over between the two tests.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        s.run("join Alice", "/op Alice");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void commandsChangeAndWriteTheConfig() throws Exception {
        // Nora is not an operator, so /xray is unknown to her. Alice toggles twice and so ends
        // with alerts on again. A threshold of 0 is rejected by the argument's minimum of 1 before
        // the command runs. Each add and remove is issued twice to reach both the success and the
        // duplicate replies. The first emerald_ore removal succeeds, so that block is in the list
        // beforehand.
        List<String> out = s.run("join Nora", "Nora: /xray toggle", "Alice: /xray toggle", "Alice: /xray toggle",
                "Alice: /xray setwindow 5", "Alice: /xray setpersistencehours 1", "Alice: /xray setthreshold 0",
                "Alice: /xray add minecraft:iron_ore", "Alice: /xray add minecraft:iron_ore",
                "Alice: /xray remove minecraft:emerald_ore", "Alice: /xray remove minecraft:emerald_ore", "Alice: /xray check Nobody");
        assertPrinted(out, "[Nora] Unknown command");
        assertPrinted(out, "[Alice] [StaffHelper] X-Ray alerts disabled for you.");
        assertPrinted(out, "[Alice] [StaffHelper] X-Ray alerts enabled for you.");
        assertPrinted(out, "[Alice] [StaffHelper] X-Ray inactivity time window set to 5 minutes.");
        assertPrinted(out, "[Alice] [StaffHelper] X-Ray persistent retention duration set to 1 hours.");
        assertPrinted(out, "[Alice] Integer must not be less than 1, found 0");
        assertPrinted(out, "[Alice] [StaffHelper] Added block minecraft:iron_ore to X-Ray monitoring.");
        assertPrinted(out, "[Alice] Block 'minecraft:iron_ore' is already monitored.");
        assertPrinted(out, "[Alice] [StaffHelper] Removed block minecraft:emerald_ore from X-Ray monitoring.");
        assertPrinted(out, "[Alice] Block 'minecraft:emerald_ore' was not in the monitored list.");
        assertPrinted(out, "[Alice] Player 'Nobody' was not found.");
        String json = Files.readString(s.dir.resolve(DATA + "xray_config.json"));
        // Matches the file's "key": value spacing. The whole JSON is passed as the failure message
        // so a mismatch shows the file.
        assertTrue(json.contains("\"timeWindowMinutes\": 5") && json.contains("\"alertPersistenceHours\": 1")
                && json.contains("\"minecraft:iron_ore\"") && !json.contains("\"minecraft:emerald_ore\""), json);

        // A hand edit that breaks the file keeps the file; the defaults are used meanwhile.
        Files.writeString(s.dir.resolve(DATA + "xray_config.json"), "{\"threshold\": 9,");
        s.run("/jakesessentials reload");
        // Unchanged byte for byte, so the reload did not rewrite the broken file with defaults.
        assertEquals("{\"threshold\": 9,", Files.readString(s.dir.resolve(DATA + "xray_config.json")));
        // Writes back the JSON saved earlier and reloads, so the next test sees the command-set
        // values instead of defaults.
        Files.writeString(s.dir.resolve(DATA + "xray_config.json"), json);
        s.run("/jakesessentials reload");
    }

    @Test
    void oreStreaksAlertStaffAndPersist() throws Exception {
        // Carl is an operator whose single toggle turns his alerts off. Dave is in creative mode.
        // A threshold of 2 means the second monitored break of the same ore alerts.
        List<String> out = s.run("join Bob", "join Carl", "join Dave", "/op Carl", "Carl: /xray toggle",
                "/gamemode creative Dave", "Alice: /xray setthreshold 2", "Alice: /xray setpersistencethreshold 2",
                "Alice: /xray check Bob");
        assertPrinted(out, "[Alice] No monitored ore breaks recorded for player Bob.");
        for (String who : new String[] {"Bob", "Dave"}) {
            for (int x = 1; x <= 3; x++) {
                // Each player places and breaks diamond ore at x 1, 2 and 3, which is three
                // monitored breaks per player, and all output is collected in `out`.
                out.addAll(s.run(who + " place minecraft:diamond_ore " + x + " -61 1", who + " break " + x + " -61 1"));
            }
        }
        // Stone is not monitored, so this break gives no alert and is left out of Bob's summary.
        out.addAll(s.run("Bob place minecraft:stone 4 -61 1", "Bob break 4 -61 1"));
        assertPrinted(out, "[Alice] [StaffHelper X-Ray] Player Bob has broken 2 blocks of minecraft:diamond_ore");
        // With threshold 2, both the 2nd and the 3rd break alert; the 1st does not.
        assertPrinted(out, "[Alice] [StaffHelper X-Ray] Player Bob has broken 3 blocks of minecraft:diamond_ore");
        assertNotPrinted(out, "[Carl] [StaffHelper X-Ray]");
        assertNotPrinted(out, "[Bob] [StaffHelper X-Ray]");
        // Dave's creative-mode breaks give no alert.
        assertNotPrinted(out, "Player Dave has broken");
        String alerts = Files.readString(s.dir.resolve(DATA + "xray_alerts.json"));
        // Entries are stored under Bob's UUID. A count of 3 has passed the persistence threshold
        // of 2, so the entry is marked persistent.
        assertTrue(alerts.contains(s.server().m_6846_().m_11255_("Bob").m_20148_().toString())
                && alerts.contains("\"persistent\": true") && alerts.contains("\"count\": 3"), alerts);

        // Checked while offline, from the stored player data.
        out = s.run("leave Bob", "Alice: /xray check Bob", "Alice: /xray check Dave");
        assertPrinted(out, "[Alice] === X-Ray Ore Summary for Bob ===");
        assertPrinted(out, "[Alice] - minecraft:diamond_ore: 3 broken [ACTIVE]");
        // Two alerts were sent to Alice, at counts 2 and 3.
        assertPrinted(out, "Alerts Triggered: 2)");
        // Dave's creative-mode breaks were not recorded at all.
        assertPrinted(out, "[Alice] No monitored ore breaks recorded for player Dave.");
        assertNotPrinted(out, "minecraft:stone");
    }
}
