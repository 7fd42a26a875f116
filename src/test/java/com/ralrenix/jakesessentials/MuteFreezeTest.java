/*
 * Runs one server with allowReplyWhileMuted set to false. It checks that a mute blocks chat and
 * every messaging command until it runs out, and that a freeze holds a player still against both
 * moves and teleports until it is lifted.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MuteFreezeTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws IOException {
        s = TestServer.start("[General]\nallowReplyWhileMuted = false\n");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void mutedPlayerCannotChatUntilTheMuteEnds() {
        // Mia messages Ned first so that Ned has someone to answer with /r. The mute is confirmed
        // within the same command.
        s.run("join Mia", "/op Mia", "join Ned", "Mia: /msg Ned hello", "Mia: /mute Ned 2s confirm");
        List<String> out = s.run("Ned: hi", "Ned: /msg Mia hi", "Ned: /me waves", "Ned: /minecraft:TELL Mia hi", "Ned: /r hi", "Ned: /rules");
        // Five of the six lines are blocked, the uppercase namespaced TELL among them. /rules is
        // not a messaging command and still runs.
        assertEquals(5, out.stream().filter(l -> l.startsWith("[Ned] You are muted! Time remaining: ")).count(), out::toString);
        assertNotPrinted(out, "[Mia]");
        assertPrinted(out, "[Ned] === Server Rules");

        out = s.run("wait 2", "Ned: free again");
        assertPrinted(out, "[Mia] Ned: free again");
    }

    @Test
    void frozenPlayerIsHeldInPlace() {
        s.run("join Ola", "/op Ola", "join Pia", "Pia move 5 -60 5", "Ola: /freeze Pia confirm");
        // Neither Pia's own move nor a console /tp may shift her, so both shows must still read
        // 5.0 -60.0 5.0.
        List<String> out = s.run("Pia move 9 -60 9", "wait 0.2", "Pia show", "/tp Pia 20 -60 20", "wait 2.2", "Pia show");
        assertEquals(2, out.stream().filter(l -> l.startsWith("[Pia] show: at 5.0 -60.0 5.0")).count(), out::toString);
        assertPrinted(out, "[Pia] (action bar) You are currently frozen by a staff member!");

        out = s.run("Ola: /unfreeze Pia", "Pia move 9 -60 9", "/tp Pia 20 -60 20", "wait 0.2", "Pia show");
        assertPrinted(out, "[Pia] show: at 20.0 -60.0 20.0");
    }
}
