/*
 * Checks that staff actions are written to today's audit log file and that older daily files are
 * purged. Before anyone joins, the test seeds log files dated three and two days back. It then
 * runs broadcast, sudo and spectate commands and reads today's file line by line, in order.
 */
package com.ralrenix.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuditLogTest {

    @Test
    void staffActionsAreLoggedAndOldDaysPurged() throws Exception {
        try (TestServer s = TestServer.start()) {
            Path logs = s.dir.resolve("world/serverconfig/JakesEssentials/Logs");
            LocalDate today = LocalDate.now();
            Files.createDirectories(logs);
            // The three-day file must be gone and the two-day file kept, which places the purge
            // cutoff between them.
            Files.writeString(logs.resolve(today.minusDays(3) + ".log"), "old\n");
            Files.writeString(logs.resolve(today.minusDays(2) + ".log"), "kept\n");

            s.run("join Ops", "/op Ops", "join Tia");
            // The expected prefix of each entry is the name, the id in parentheses and " - ".
            String ops = "Ops (" + s.server().m_6846_().m_11255_("Ops").m_20148_() + ") - ";
            String tia = "Tia (" + s.server().m_6846_().m_11255_("Tia").m_20148_() + ")";
            // A sudo at a player who is not online is refused and not logged.
            s.run("Ops: /broadcast Hello all", "Ops: /sudo Tia /say hi", "Ops: /sudo Nobody hi", "Ops: /spectate", "Ops: /spectate");

            List<String> lines = Files.readAllLines(logs.resolve(today + ".log"));
            // Five commands give four lines, because the sudo at Nobody adds none.
            assertEquals(4, lines.size(), lines::toString);
            // Only the first line is matched in full, including the bracketed date and time; \Q…\E
            // makes the parentheses in the prefix literal.
            assertTrue(lines.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] \\Q" + ops + "Broadcast: Hello all\\E"), lines::toString);
            assertTrue(lines.get(1).endsWith(ops + "Sudoed " + tia + " - /say hi"), lines::toString);
            assertTrue(lines.get(2).endsWith(ops + "Spectate Mode Enabled"), lines::toString);
            assertTrue(lines.get(3).endsWith(ops + "Spectate Mode Disabled (Restored survival)"), lines::toString);
            assertFalse(Files.exists(logs.resolve(today.minusDays(3) + ".log")));
            assertTrue(Files.exists(logs.resolve(today.minusDays(2) + ".log")));
        }
    }
}
