/*
 * Configures a 1-second /spawn warmup and a 30-second cooldown, and has operator Lee set spawn at
 * 10 -60 10. Kim's /spawn is then cancelled first by moving and then by a hit from Lee, leaving
 * her in place. Her third try completes after waiting past the warmup, and an immediate retry is
 * refused by the cooldown. Lee, as an operator, gets neither the warmup nor the cooldown.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;

import java.util.List;

import org.junit.jupiter.api.Test;

class WarmupCooldownTest {

    @Test
    void warmupCountsDownAndIsCancelledByMovingOrDamage() throws Exception {
        try (TestServer s = TestServer.start("[\"StaffHelper - General\"]\nspawnWarmupSeconds = 1\nspawnCooldownSeconds = 30\n")) {
            s.run("join Lee", "/op Lee", "Lee move 10 -60 10", "Lee: /setspawn", "join Kim", "Kim move 3 -60 3");
            // A one-block move during the 1-second warmup is enough to cancel the teleport.
            List<String> out = s.run("Kim: /spawn", "Kim move 4 -60 3", "wait 0.2");
            assertPrinted(out, "[Kim] (action bar) Teleporting in 1 seconds... Don't move!");
            assertPrinted(out, "[Kim] (action bar) Teleportation cancelled! You moved.");

            // The hit lands at Kim's position, and the 1.5-second wait is longer than the warmup.
            // The "show" line therefore proves the cancelled teleport never happened later,
            // because Kim is still at 4 -60 3.
            out = s.run("Kim: /spawn", "Lee hit 4 -60 3", "wait 1.5", "Kim show");
            assertPrinted(out, "[Kim] (action bar) Teleportation cancelled! You took damage.");
            assertPrinted(out, "[Kim] show: at 4.0 -60.0 3.0");

            // This third /spawn succeeds only seconds after the first two, so a cancelled attempt
            // does not start the 30-second cooldown.
            out = s.run("Kim: /spawn", "wait 1.5", "Kim show", "Kim: /spawn");
            assertPrinted(out, "[Kim] show: at 10.0 -60.0 10.0");
            assertPrinted(out, "[Kim] You must wait 30s before using /spawn again!");

            // Staff skip both.
            out = s.run("Lee move 0 -60 0", "Lee: /spawn", "Lee: /spawn");
            assertNotPrinted(out, "[Lee] (action bar)");
            assertNotPrinted(out, "[Lee] You must wait");
        }
    }
}
