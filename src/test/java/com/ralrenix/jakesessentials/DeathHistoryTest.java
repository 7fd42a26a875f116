/*
 * Tests the death history commands on a fresh server: records are made when players are killed,
 * listed, opened as a menu, restored and purged. Bob holds two stacks and a value of 30 set before
 * his death. That value appears as the record's XP and is what the xp restore gives back. Carl
 * dies empty-handed, so his record shows XP 0.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class DeathHistoryTest {

    @Test
    void deathsAreRecordedViewedAndRestored() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice", "join Bob", "join Carl", "/op Alice", "/give Bob minecraft:diamond 5", "/give Bob minecraft:stone 64");
            ServerPlayer bob = s.server().m_6846_().m_11255_("Bob");
            bob.m_6756_(30);
            // The first list runs before anyone has died. The later list uses lower-case bob, and
            // the header keeps that spelling while Bob's record is still found.
            List<String> out = s.run("Alice: /dh list Bob", "/kill Bob", "/kill Carl", "wait 0.5", "Alice: /deathhistory list bob",
                    "Alice: /dh view Bob 1", "Alice show", "Alice close");
            assertTrue(Files.exists(s.dir.resolve("config/JakesEssentials/death_history.db")));
            assertPrinted(out, "[Alice] No death records found for Bob");
            assertPrinted(out, "[Alice] --- Recent Deaths for bob ---");
            // Bob's death is record 1, and Carl's later one is record 2, so ids count across all
            // players.
            assertPrinted(out, "[Alice] [ID: 1] Bob was killed (XP: 30)");
            assertPrinted(out, "[Alice] (opened Death #1 - Bob)");
            assertPrinted(out, "[Alice] show: menu [0=5 diamond, 1=64 stone]");
            // The value is 0 after the death and 30 after the xp restore.
            assertEquals(0, bob.f_36079_);

            out = s.run("Alice: /dh restore items Bob 1", "Alice: /dh restore xp Bob 1", "Bob show");
            assertPrinted(out, "[Alice] Restored 2 item stacks to Bob");
            assertPrinted(out, "[Alice] Restored 30 XP to Bob");
            assertPrinted(out, "[Bob] show: inventory [0=5 diamond, 1=64 stone]");
            assertEquals(30, bob.f_36079_);

            // Errors: a record of another player, an unknown id or player, a non-op, a bad day count.
            out = s.run("Alice: /dh view Carl 1", "Alice: /dh restore items Carl 99", "Alice: /dh restore xp Nobody 1",
                    "Bob: /dh list Bob", "Alice: /dh purge 0", "Alice: /dh purge 1", "wait 0.5", "Alice: /dh list Carl");
            // Record 1 belongs to Bob, so asking for it under Carl fails: a record is only found
            // under its own player.
            assertPrinted(out, "[Alice] Could not find death record #1 for Carl");
            assertPrinted(out, "[Alice] Could not find death record #99 for Carl");
            assertPrinted(out, "[Alice] No player was found");
            // Bob is not opped, so for him the command does not exist.
            assertPrinted(out, "[Bob] Unknown command");
            // A day count of 0 is rejected by the argument's lower bound of 1.
            assertPrinted(out, "[Alice] Integer must not be less than 1, found 0");
            assertPrinted(out, "[Alice] Started background purge of death history logs older than 1 days.");
            // Carl's record from this run is still listed after the one-day purge.
            assertPrinted(out, "[Alice] [ID: 2] Carl was killed (XP: 0)");
        }
    }
}
