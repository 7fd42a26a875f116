/*
 * Checks /ms spy on one shared TestServer. One test covers spying on private messages, either all
 * of them or those involving one player. The other covers spying on party chat, for one party or
 * for all parties. Each script sends messages between spy toggles, so the order of commands inside
 * each run call decides which spy lines are expected.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageSpyTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void spyOnPrivateMessages() {
        // Al, who is not op, gets Unknown command. Spy shows the help, turns all-PM spying on,
        // then off, then watches just Cal.
        List<String> out = s.run("join Al", "join Bea", "join Cal", "join Spy", "Al: /ms", "/op Spy", "Spy: /ms",
                "Spy: /ms spy all", "Al: /msg Bea one", "Spy: /ms spy", "Spy: /ms spy Cal", "Al: /msg Bea two",
                "Cal: /msg Al three", "Spy: /ms spy Nobody", "Spy: /ms spy off", "Cal: /msg Al four");
        assertPrinted(out, "[Al] Unknown command");
        assertPrinted(out, "[Spy] === Message Spy Commands ===");
        assertPrinted(out, "[Spy] /ms spy partychat <PartyName|Player> - Toggle spying on a specific party chat");
        assertPrinted(out, "[Spy] Message Spy (All PMs): Enabled");
        assertPrinted(out, "[Spy] [PM Spy] [Al -> Bea] one");
        assertPrinted(out, "[Spy] Message Spy (All PMs): Disabled");
        assertPrinted(out, "[Spy] Message Spy for Cal: Enabled");
        // Spy watches Cal, and Cal takes no part in this message between Al and Bea, so it is not
        // shown.
        assertNotPrinted(out, "[PM Spy] [Al -> Bea] two");
        assertPrinted(out, "[Spy] [PM Spy] [Cal -> Al] three");
        assertPrinted(out, "[Spy] No player was found");
        // "off" clears both PM and party spying in one step, so Cal's later message is not shown.
        assertPrinted(out, "[Spy] Message Spy toggled off for all PMs and Party chats.");
        assertNotPrinted(out, "[PM Spy] [Cal -> Al] four");
    }

    @Test
    void spyOnPartyChat() {
        // Dan invites Eli to Red and Flo forms Blue. Eli, made op, turns on all-party spying. Spy1
        // names Flo to spy on Flo's party Blue, while Spy2 spies on all parties. Running /pc
        // switches Dan and Flo to party chat, so their plain lines go there.
        List<String> out = s.run("join Dan", "join Eli", "join Flo", "join Spy1", "join Spy2", "/op Spy1", "/op Spy2",
                "Dan: /pc create Red Eli", "Eli: /pc accept", "Flo: /pc create Blue", "/op Eli", "Eli: /ms spy partychat on",
                "Spy1: /ms spy partychat Nobody", "Spy1: /ms spy partychat Flo", "Spy2: /ms spy partychat", "Dan: /pc",
                "Flo: /pc", "Dan: red one", "Flo: blue one", "Spy1: /ms spy partychat blue", "Spy2: /ms spy partychat OFF",
                "Flo: blue two");
        assertPrinted(out, "[Spy1] No party or party member found matching 'Nobody'.");
        assertPrinted(out, "[Spy1] Party Chat Spy for party Blue: Enabled");
        assertPrinted(out, "[Spy2] Party Chat Spy (All Parties): Enabled");
        assertPrinted(out, "[Spy2] [Party Spy: Red] [Party: Red] Dan: red one");
        // Eli is a Red member, and no Red spy copy reaches him.
        assertNotPrinted(out, "[Eli] [Party Spy: Red]");
        assertNotPrinted(out, "[Spy1] [Party Spy: Red]");
        assertPrinted(out, "[Spy1] [Party Spy: Blue] [Party: Blue] Flo: blue one");
        assertPrinted(out, "[Spy2] [Party Spy: Blue] [Party: Blue] Flo: blue one");
        // The lower-case "blue" matches the party Blue and turns Spy1 off. The upper-case "OFF"
        // turns Spy2 off.
        assertPrinted(out, "[Spy1] Party Chat Spy for party Blue: Disabled");
        assertPrinted(out, "[Spy2] Party Chat Spy: Disabled");
        assertNotPrinted(out, "[Spy1] [Party Spy: Blue] [Party: Blue] Flo: blue two");
        assertNotPrinted(out, "[Spy2] [Party Spy: Blue] [Party: Blue] Flo: blue two");
    }
}
