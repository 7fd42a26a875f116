/*
 * Tests how flight is kept or removed when disableFlyOnJoinWithoutPermission is on, with rtp
 * cooldown and warmup set to zero so /rtp moves the player at once. Ann is opped and turns on her
 * own flight, while Ben gets flight from the console without having the permission. Each event is
 * checked through the ability lines printed to that player.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;

import java.util.List;

import org.junit.jupiter.api.Test;

class FlyTest {

    @Test
    void flightIsKeptWithPermissionAndRevokedWithout() throws Exception {
        try (TestServer s = TestServer.start("[General]\ndisableFlyOnJoinWithoutPermission = true\nrtpCooldownSeconds = 0\n"
                + "[\"StaffHelper - General\"]\nrtpWarmupSeconds = 0\n")) {
            s.run("join Ann", "/op Ann", "Ann: /fly", "join Ben", "/fly Ben");
            // Without the permission, the next login takes flight away for good.
            List<String> out = s.run("leave Ben", "join Ben");
            assertPrinted(out, "[Ben] (abilities: may not fly)");
            assertPrinted(out, "[Ben] Your flight has been disabled as you no longer have permission!");
            // Once the login has removed Ben's flight, respawning does not bring it back.
            assertNotPrinted(s.run("/kill Ben"), "[Ben] (abilities: may fly)");
            // With it, flight is re-applied on respawn, dimension change and login.
            assertPrinted(s.run("/kill Ann"), "[Ann] (abilities: may fly)");
            // The random teleport into the nether is the dimension change being tested.
            out = s.run("/rtp Ann minecraft:the_nether");
            assertPrinted(out, "in minecraft:the_nether");
            assertPrinted(out, "[Ann] (abilities: may fly)");
            out = s.run("leave Ann", "join Ann");
            assertPrinted(out, "[Ann] (abilities: may fly)");
            assertNotPrinted(out, "flight has been disabled");
        }
    }
}
