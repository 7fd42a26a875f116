/*
 * Makes Vic, an operator, vanish and checks what each other player sees. Wes and Xia are not
 * operators, and Xia joins after the vanish; both lose Vic from their tab list, their visible
 * entities and their `msg` completions. Sam is an operator and keeps all three. The test also
 * checks that sounds around Vic reach no one while his chat still shows as a plain line, and that
 * a second /vanish brings everything back. Completions are read straight from the server's
 * dispatcher using the named player's command source.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

class VanishTest {

    @Test
    void vanishedPlayerIsHiddenFromOthersButNotFromStaff() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join Sam", "/op Sam", "join Vic", "/op Vic", "join Wes");
            List<String> out = s.run("Vic: /vanish", "join Xia", "wait 2.2", "Wes show", "Xia show", "Sam show");
            assertPrinted(out, "[Vic] (action bar) You are currently vanished.");
            // Each "show" line prints the player's tab list and the entities they see. Vic is
            // absent from both for Wes and Xia but present for Sam.
            assertPrinted(out, "[Wes] show: tab list [Sam, Wes, Xia]");
            assertPrinted(out, "[Wes] show: sees [Zombie, Cow, Sam, Xia]");
            assertPrinted(out, "[Xia] show: tab list [Sam, Wes, Xia]");
            assertPrinted(out, "[Xia] show: sees [Zombie, Cow, Sam, Wes]");
            assertPrinted(out, "[Sam] show: tab list [Sam, Vic, Wes, Xia]");
            assertPrinted(out, "[Sam] show: sees [Zombie, Cow, Vic, Wes, Xia]");
            // The dispatcher sorts completions by lower-case text, so the three selectors starting
            // with '@' come before the names.
            assertEquals(List.of("@p", "@r", "@s", "Sam", "Wes", "Xia"), suggestions(s, "Wes", "msg "));
            assertEquals(List.of("@p", "@r", "@s", "Sam", "Vic", "Wes", "Xia"), suggestions(s, "Sam", "msg "));

            // Sounds at or right beside a vanished player are muted; chat goes out as a plain line.
            out = s.run("Vic move 1 -60 1", "Vic break 1 -61 1", "Wes move 2 -60 2", "Vic: psst");
            // " at 1 -6" matches any sound at x 1 with y -60 or -61, that is, Vic's step and the
            // block he broke. Neither is printed for anyone.
            assertNotPrinted(out, " at 1 -6");
            // Wes's step, one block off Vic on both x and z, is still heard by Sam.
            assertPrinted(out, "[Sam] (sound minecraft:block.grass.step at 2 -60 2)");
            assertPrinted(out, "[Wes] <Vic> psst");

            out = s.run("Vic: /vanish", "Wes show", "Vic move 3 -60 3");
            assertPrinted(out, "[Wes] show: tab list [Sam, Vic, Wes, Xia]");
            // After reappearing, Vic comes last in Wes's list, after the entities that were
            // already shown.
            assertPrinted(out, "[Wes] show: sees [Zombie, Cow, Sam, Xia, Vic]");
            assertPrinted(out, "[Wes] (sound minecraft:block.grass.step at 3 -60 3)");
            assertEquals(List.of("@p", "@r", "@s", "Sam", "Vic", "Wes", "Xia"), suggestions(s, "Wes", "msg "));
        }
    }

    /**
     * Builds the online player's command source and asks the server's dispatcher to complete
     * `typed`, returning only the suggestion texts in the dispatcher's order. join() blocks until
     * the future completes.
     */
    private static List<String> suggestions(TestServer s, String player, String typed) {
        CommandDispatcher<CommandSourceStack> dispatcher = s.server().m_129892_().m_82094_();
        CommandSourceStack source = s.server().m_6846_().m_11255_(player).m_20203_();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed, source)).join().getList().stream().map(Suggestion::getText).toList();
    }
}
