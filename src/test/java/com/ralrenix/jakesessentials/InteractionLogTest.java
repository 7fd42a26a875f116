/*
 * Drives a TestServer through scripted player actions and checks what the interaction log records
 * and how the /il commands report it. TestServer.run returns the printed lines, and assertPrinted
 * and assertNotPrinted search them. Every later run in the first test sees the state the earlier
 * runs left behind, so the order of the blocks matters. The second test stops the server right
 * after queuing writes, then opens the SQLite files directly through count to show that queued
 * rows were still written.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class InteractionLogTest {

    @Test
    void interactionsAreRecordedAndLookedUp() throws Exception {
        // The try-with-resources closes the server even when an assertion fails, which releases
        // the world directory and the database files.
        try (TestServer s = TestServer.start()) {
            // Bob puts diamonds into a chest, moves half of its 10 stone in, takes the diamonds back, builds and breaks,
            // kills a cow.
            s.run("join Alice", "join Bob", "/op Alice", "/give Bob minecraft:diamond 5", "Bob place minecraft:chest 2 -60 2",
                    "Bob use 2 -60 2", "Bob click 54 shift", "Bob close", "/give Bob minecraft:stone 10", "Bob use 2 -60 2",
                    "Bob click 54 right", "Bob click 1", "Bob close", "Bob use 2 -60 2", "Bob click 0 shift", "Bob close",
                    "Bob place minecraft:stone 3 -60 2", "Bob break 3 -60 2", "Bob hit 5 -60 5", "Bob hit 5 -60 5", "wait 0.5");
            // The database file must exist once actions have been logged. The trailing wait in the
            // script gives queued writes time to land before this check and the lookups.
            assertTrue(Files.exists(s.dir.resolve("config/JakesEssentials/interaction_logs.db")));
            // Three queries in one batch: a player lookup, a single-block view, and a view around
            // the origin with radius 3 and a 1h argument. The last one uses the long alias
            // /interactionlogs, which must reach the same command.
            List<String> out = s.run("Alice: /il lookup Bob", "Alice: /il view 3 -60 2", "Alice: /interactionlogs view 0 -60 0 3 1h");
            assertPrinted(out, "[Alice] --- Recent Logs for Bob ---");
            assertPrinted(out, "BLOCK_PLACE minecraft:chest @ (2,-60,2)");
            assertPrinted(out, "ITEM_ADD minecraft:diamond x5 @ (0,-60,0)");
            assertPrinted(out, "ITEM_ADD minecraft:stone x5 @ (0,-60,0)");
            assertPrinted(out, "ITEM_TAKE minecraft:diamond x5 @ (0,-60,0)");
            // Bob's own inventory is not the container: what he puts in is no take.
            assertNotPrinted(out, "ITEM_TAKE minecraft:stone");
            assertPrinted(out, "MOB_KILL minecraft:cow @ (5,-60,5)");
            assertPrinted(out, "[Alice] --- Logs for 3, -60, 2 ---");
            assertPrinted(out, "] Bob BLOCK_BREAK minecraft:stone");
            // The radius-3 view around (0,-60,0) reaches the chest at (2,-60,2) but not the cow at
            // (5,-60,5), which is 5 away on both axes.
            assertPrinted(out, "[Alice] --- Logs for 0, -60, 0 (Radius: 3) ---");
            assertPrinted(out, "] Bob BLOCK_PLACE minecraft:chest @ (2,-60,2)");
            // The lookup lists the kill without the "Bob " prefix that view lines carry, so this
            // check can scan the whole output and still prove the kill is missing from the radius
            // view.
            assertNotPrinted(out, "Bob MOB_KILL");

            // Inspector mode: clicks show the logs instead of opening or breaking.
            out = s.run("Alice: /il toggle", "Alice use 2 -60 2", "Alice hit 9 -60 9", "Alice: /il toggle 10", "Alice hit 1 -60 1",
                    "Alice: /il toggle", "Alice use 2 -60 2", "Alice close");
            assertPrinted(out, "[Alice] Inspector Mode enabled. Click blocks/containers to view logs.");
            assertPrinted(out, "[Alice] --- Logs for 2, -60, 2 ---");
            // Nothing was logged at (9,-60,9), so the inspector prints the empty result instead of
            // opening or breaking anything.
            assertPrinted(out, "[Alice] No logs found for 9, -60, 9");
            assertPrinted(out, "[Alice] Inspector Mode toggled with radius 10! Click a block to view nearby logs.");
            // A radius of 10 around (1,-60,1) now reaches the cow kill at (5,-60,5), which the
            // radius-3 view above missed.
            assertPrinted(out, "[Alice] --- Logs for 1, -60, 1 (Radius: 10) ---");
            assertPrinted(out, "] Bob MOB_KILL minecraft:cow @ (5,-60,5)");
            assertPrinted(out, "[Alice] Inspector Mode disabled.");
            // The chest must open on the use after toggling off but not on the inspector-mode use
            // before it, so exactly one open line is expected.
            assertTrue(out.stream().filter(l -> l.equals("[Alice] (opened Chest)")).count() == 1, out::toString);

            // Error and maintenance paths: an unknown player, an empty radius view, a purge age of
            // 0 that the argument check rejects, and a 1-day purge that runs in the background.
            // The wait lets the purge run before the view, and Bob, who is not op, is refused the
            // command.
            out = s.run("Alice: /il lookup Nobody", "Alice: /il view 9 -60 9 2", "Alice: /il purge 0", "Alice: /il purge 1",
                    "wait 0.5", "Alice: /il view 3 -60 2", "Bob: /il lookup Bob");
            assertPrinted(out, "[Alice] No player was found");
            assertPrinted(out, "[Alice] No logs found for 9, -60, 9 (Radius: 2)");
            assertPrinted(out, "[Alice] Integer must not be less than 1, found 0");
            assertPrinted(out, "[Alice] Started background purge of interaction logs older than 1 days.");
            // Entries written moments ago are younger than one day, so the purge leaves the stone
            // break in place.
            assertPrinted(out, "] Bob BLOCK_BREAK minecraft:stone");
            assertPrinted(out, "[Bob] Unknown command");
        }
    }

    /** Inserts still queued when the server stops are written before the databases close. */
    @Test
    void recordsQueuedAtStopAreWritten() throws Exception {
        // The server is not in try-with-resources because the test closes it itself and then reads
        // the files after the close.
        TestServer s = TestServer.start();
        // 2304 stone is 36 stacks of 64, enough to fill the player-side slots that the shift
        // clicks below empty into the chest.
        s.run("join Bob", "/give Bob minecraft:stone 2304", "Bob place minecraft:chest 2 -60 2", "Bob use 2 -60 2");
        // Slots 36 through 62 are 27 player-side slots, the same count as the chest's 27 slots.
        for (int slot = 36; slot <= 62; slot++) {
            s.run("Bob click " + slot + " shift");
        }
        // The close queues 27 adds at once; the kill and the stop come right after.
        s.run("Bob close", "/kill Bob");
        s.close();
        // 28 rows means the chest placement plus the 27 item adds that were still queued at the
        // close. The death database must hold exactly the one kill.
        assertEquals(28, count(s, "interaction_logs.db", "interactions"));
        assertEquals(1, count(s, "death_history.db", "deaths"));
    }

    /**
     * Opens a fresh SQLite connection to the named file under config/JakesEssentials and returns
     * the single COUNT(*) value. The table name is inserted into the SQL text as given.
     */
    private static int count(TestServer s, String database, String table) throws Exception {
        String url = "jdbc:sqlite:" + s.dir.resolve("config/JakesEssentials").resolve(database);
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.getInt(1);
        }
    }
}
