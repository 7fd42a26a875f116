/*
 * Checks party creation, invites, membership and party chat through /pc on one shared server. Each
 * test runs its whole script in one s.run call and then checks the collected lines, so the order
 * of the script is the order of events. After the changes, party data is read back from
 * parties.json with s.data.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PartyTest {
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
    void partyChatGoesToMembersOnly() {
        // Before Ada has a party, /pc with no arguments only reports that she has none; afterwards
        // it toggles party chat mode. Creating Team with Bo's name invites him at once.
        List<String> out = s.run("join Ada", "join Bo", "join Cy", "Ada: /pc", "Ada: /pc create Team Bo", "Bo: /pc accept",
                "Ada: /pc", "Ada: meet at base", "Cy: hello all", "Ada: /pc", "Ada: back in public");
        assertPrinted(out, "[Ada] You are not currently in a party.");
        assertPrinted(out, "[Ada] Party chat mode: Enabled.");
        assertPrinted(out, "[Ada] [Party: Team] Ada: meet at base");
        assertPrinted(out, "[Bo] [Party: Team] Ada: meet at base");
        assertNotPrinted(out, "[Cy] [Party: Team]");
        // While the mode is on, Ada's chat goes only to party members and is not printed as public
        // chat. Cy's public message still reaches Ada.
        assertNotPrinted(out, "[console] Ada: meet at base");
        assertPrinted(out, "[Ada] Cy: hello all");
        assertPrinted(out, "[Ada] Party chat mode: Disabled.");
        assertPrinted(out, "[Cy] Ada: back in public");
    }

    @Test
    void createInviteAcceptDenyListLeaveKickDisband() throws Exception {
        // Naming oneself in create is refused before any party exists. Party names clash without
        // regard to case, so red is refused after Red. Accept takes a party name or the inviter's
        // name: Green matches no invite, Lea does, and red accepts Red.
        List<String> out = s.run("join Lea", "join Mo", "join Ned", "join Oz", "Lea: /pc create Red Lea", "Lea: /pc create Red",
                "Oz: /pc create red", "Lea: /pc create Blue", "Lea: /pc invite Mo", "Mo: /pc accept Green", "Mo: /pc accept Lea",
                "Mo: /pc invite Ned", "Lea: /pc invite Mo", "Lea: /pc invite Ned", "Lea: /pc invite Oz", "Oz: /pc deny", "Oz: /pc deny",
                "Ned: /pc accept red", "leave Ned", "Lea: /pc list");
        assertPrinted(out, "[Lea] You cannot invite yourself to a party!");
        assertPrinted(out, "[Lea] Party Red created successfully!");
        assertPrinted(out, "[Oz] A party with the name 'red' already exists.");
        assertPrinted(out, "[Lea] You are already in a party!");
        assertPrinted(out, "[Mo] Lea invited you to join party Red! [[Accept]] [/pc accept Red] [[Deny]] [/pc deny Red]");
        assertPrinted(out, "[Mo] You have no pending party invitations.");
        assertPrinted(out, "[Lea] Mo joined the party!");
        assertPrinted(out, "[Mo] Only the party leader can perform this action.");
        assertPrinted(out, "[Lea] Mo is already in your party.");
        assertPrinted(out, "[Oz] Denied party invitation for Red.");
        assertPrinted(out, "[Mo] Ned joined the party!");
        assertPrinted(out, "[Lea] === Party: Red (3 members) ===");
        assertPrinted(out, "[Lea]  - [Leader] Lea Online");
        // Ned left after joining, so the list shows him as offline but still counts him among the
        // 3 members.
        assertPrinted(out, "[Lea]  - [Member] Ned Offline");
        assertTrue(s.data("parties.json").contains("\"Name\": \"Red\""));

        // Mo is not the leader, so his kick fails. After Lea leaves, Ned is the only member left
        // and is listed as leader, so he can disband.
        out = s.run("Mo: /pc kick Lea", "Lea: /pc kick Oz", "Lea: /pc kick Mo", "Lea: /pc leave", "join Ned", "Ned: /pc list",
                "Ned: /pc disband", "Ned: /pc list");
        assertPrinted(out, "[Lea] That player is not in your party.");
        assertPrinted(out, "[Mo] You were kicked from the party by Lea.");
        assertPrinted(out, "[Lea] You left the party Red.");
        assertPrinted(out, "[Ned]  - [Leader] Ned Online");
        assertPrinted(out, "[Ned] The party Red was disbanded by Ned.");
        assertPrinted(out, "[Ned] You are not currently in a party.");
        assertFalse(s.data("parties.json").contains("\"Red\""));
    }
}
