/*
 * Exercises the staff player tools on one shared server whose config sets healCooldownSeconds to
 * 60. start makes Op an operator for the freeze and nickname checks, and other tests op their own
 * players. Stored state is checked through playerData, which finds a player's JSON file by name.
 * This tests that vanish, freeze, fly and nickname persist both while the player is online and
 * after the player leaves.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Near, vanish, freeze, spectate, sudo, broadcast, heal/feed, fly, nickname. */
class PlayerToolsTest {
    /**
     * Opened once in start and closed in stop; every test and playerData share it.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start("[\"StaffHelper - General\"]\nhealCooldownSeconds = 60\n");
        s.run("join Op", "/op Op");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /**
     * Scans every file in the world's playerdata folder and returns the first whose text holds the
     * exact PlayerName entry. The stream is closed by try-with-resources, and if nothing matches
     * the test fails with an AssertionError.
     */
    private static String playerData(String name) throws Exception {
        try (Stream<Path> files = Files.list(s.dir.resolve("world/serverconfig/JakesEssentials/playerdata"))) {
            // The cast lets a for-each loop walk the stream through its iterator.
            for (Path file : (Iterable<Path>) files::iterator) {
                String json = Files.readString(file);
                if (json.contains("\"PlayerName\": \"" + name + "\"")) return json;
            }
        }
        throw new AssertionError("no player data for " + name);
    }

    @Test
    void nearListsPlayersNearestFirst() {
        // Nate stands at 1000,1000. Olga is 3 and 4 blocks away, so sqrt(9+16) = 5.0, and Pia is
        // 10 blocks away on x, so Olga must be listed before Pia.
        s.run("join Nate", "join Olga", "join Pia", "Nate move 1000 -60 1000", "Olga move 1003 -60 1004", "Pia move 1010 -60 1000", "/op Nate");
        List<String> out = s.run("Nate: /near 20");
        assertPrinted(out, "[Nate] === Players within 20.0 blocks of [1000.0, -60.0, 1000.0] ===");
        assertTrue(out.indexOf("[Nate] - Olga (5.0m)") >= 0 && out.indexOf("[Nate] - Olga (5.0m)") < out.indexOf("[Nate] - Pia (10.0m)"), out::toString);
        // With a radius of 6, Pia at 10.0 is out of range.
        assertNotPrinted(s.run("Nate: /sh near 6"), "Pia");
        // The console gives the centre itself. Pia stands exactly there, so her distance is 0.0.
        assertPrinted(s.run("/near 2 1010 -60 1000"), "[console] - Pia (0.0m)");
        assertPrinted(s.run("Nate: /near -1"), "[Nate] Double must not be less than 0.0");
        assertPrinted(s.run("Olga: /near 5"), "[Olga] Unknown command");
    }

    @Test
    void vanishTogglesSelfAndOthersAndPersists() throws Exception {
        s.run("join Vic", "join Wes", "/op Vic");
        List<String> out = s.run("Vic: /vanish");
        assertPrinted(out, "[Vic] Vanish enabled. You are now invisible.");
        // Other players see a player who vanishes as leaving the game.
        assertPrinted(out, "[Wes] Vic left the game");
        assertTrue(playerData("Vic").contains("\"Vanished\": true"));
        // Still vanished after coming back: the next toggle turns it off.
        assertPrinted(s.run("leave Vic", "join Vic", "Vic: /vanish"), "[Vic] Vanish disabled. You are now visible.");

        out = s.run("Vic: /vanish Wes");
        assertPrinted(out, "[Wes] Vanish enabled. You are now invisible.");
        // When Vic vanishes another player, the message sent to Wes is echoed to the console in
        // brackets.
        assertPrinted(out, "[console] [Vic: Vanish enabled. You are now invisible.]");
        assertPrinted(s.run("Vic: /vanish Wes"), "[Wes] Vanish disabled. You are now visible.");
        assertPrinted(s.run("Wes: /vanish"), "[Wes] Unknown command");
    }

    @Test
    void freezeWithConfirmTimeAndReasonThenUnfreeze() throws Exception {
        s.run("join Gil");
        assertPrinted(s.run("Op: /freeze Gil 10m griefing"), "[Op] [StaffHelper] Are you sure you want to freeze Gil for 10m for griefing? [Click to Confirm] [/jakesessentials staffhelper freeze Gil 10m confirm-reason griefing]");
        List<String> out = s.run("Op: /jakesessentials staffhelper freeze Gil 10m confirm-reason griefing");
        assertPrinted(out, "[Op] [StaffHelper] Gil has been frozen for 10m for: griefing");
        assertPrinted(out, "[Gil] You have been frozen for 10m for: griefing");
        // The move to 5,-60,5 is undone, so Gil is still at 0.5 -60.0 0.5 after the short wait.
        assertPrinted(s.run("Gil move 5 -60 5", "wait 0.2", "Gil show"), "[Gil] show: at 0.5 -60.0 0.5");
        assertTrue(playerData("Gil").contains("\"Action\": \"Freeze\""));

        // With no time given, the freeze defaults to infinite, and the confirm command ends in
        // plain confirm with no reason.
        assertPrinted(s.run("Op: /freeze Gil"), "[Op] [StaffHelper] Are you sure you want to freeze Gil for infinite? [Click to Confirm] [/jakesessentials staffhelper freeze Gil confirm]");
        assertPrinted(s.run("Op: /freeze Gil soon"), "[Op] Invalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y, or infinite");
        out = s.run("Op: /unfreeze Gil");
        assertPrinted(out, "[Gil] You have been unfrozen!");
        assertPrinted(out, "[Op] [StaffHelper] Gil has been unfrozen");
        assertPrinted(s.run("Op: /unfreeze Gil"), "[Op] Gil is not frozen!");
        assertPrinted(s.run("Op: /unfreeze Nobody"), "[Op] No data found for player: Nobody");

        assertPrinted(s.run("/freeze Gil infinite"), "[Gil] You have been frozen for infinite for: No reason specified");
        // Unfreezing also works on an offline player and resets FrozenUntil to 0 in the stored
        // data.
        assertPrinted(s.run("leave Gil", "Op: /unfreeze Gil"), "[Op] [StaffHelper] Gil has been unfrozen");
        assertTrue(playerData("Gil").contains("\"FrozenUntil\": 0"));
    }

    @Test
    void spectateTogglesBackToThePreviousMode() {
        s.run("join Sue", "/op Sue", "/gamemode creative Sue");
        // Sue starts in creative, and that mode is kept so the second toggle, through the /spec
        // alias, can restore it.
        assertPrinted(s.run("Sue: /spectate", "Sue show"), "[Sue] show: at 0.5 -60.0 0.5 in minecraft:overworld, spectator");
        List<String> out = s.run("Sue: /spec", "Sue show");
        assertPrinted(out, "[Sue] Restored previous gamemode: CREATIVE.");
        assertPrinted(out, "minecraft:overworld, creative");
        assertPrinted(s.run("/spectate"), "[console] A player is required to run this command here");
    }

    @Test
    void sudoChatsOrRunsACommandAsTheTarget() {
        s.run("join Ted", "join Uli", "/op Ted");
        List<String> out = s.run("Ted: /sudo Uli hello all");
        assertPrinted(out, "[console] <Uli> hello all");
        assertPrinted(out, "[Ted] Executed action as Uli: hello all");
        // A c: prefix sends the rest as chat even when it starts with a slash, while a plain
        // leading slash runs it as a command.
        assertPrinted(s.run("Ted: /sudo Uli c:/not a command"), "[Ted] <Uli> /not a command");
        out = s.run("Ted: /sudo Uli /msg Ted forced");
        assertPrinted(out, "[Ted] [Uli -> me] forced");
        assertPrinted(out, "[Ted] Executed action as Uli: /msg Ted forced");
        assertPrinted(s.run("Ted: /sudo Nobody hi"), "[Ted] Player 'Nobody' is not online.");
    }

    @Test
    void broadcastReachesEveryoneWithASound() {
        s.run("join Bo", "/op Bo");
        // The &a colour code does not appear in the printed text.
        List<String> out = s.run("Bo: /broadcast &aServer restart soon");
        assertPrinted(out, "[console] [Broadcast] Server restart soon");
        assertPrinted(out, "[Op] [Broadcast] Server restart soon");
        assertPrinted(out, "[Op] (sound minecraft:block.note_block.pling");
        assertPrinted(s.run("/bc from the console"), "[Bo] [Broadcast] from the console");
    }

    @Test
    void healAndFeedSelfAndOthers() {
        // Hal's hit takes Ida's health down to 15.
        s.run("join Hal", "join Ida", "/op Hal", "Ida move 2000 -60 2000", "Hal move 2001 -60 2000", "Hal hit 2000 -60 2000");
        assertPrinted(s.run("Ida show"), "health 15, food 20");
        // Calls m_38705_(5) on Ida's m_36324_() directly on the server before the feed; the later
        // show expects food 20.
        s.server().m_6846_().m_11255_("Ida").m_36324_().m_38705_(5);
        List<String> out = s.run("Hal: /heal Ida", "Hal: /feed Ida", "Ida show");
        assertPrinted(out, "[Ida] You have been healed by a staff member!");
        assertPrinted(out, "[Hal] Healed 1 players.");
        assertPrinted(out, "[Hal] Fed 1 players.");
        assertPrinted(out, "[Ida] show: at 2000.0 -60.0 2000.0 in minecraft:overworld, survival, health 20, food 20");

        out = s.run("Hal: /heal", "Hal: /heal", "Hal: /feed");
        // Staff hold the bypass node by default, so the cooldown never stops them.
        assertTrue(out.stream().filter(l -> l.equals("[Hal] You have been healed!")).count() == 2, out::toString);
        assertPrinted(out, "[Hal] You have been fed!");
        // Healing oneself needs a player, so the console is refused.
        assertPrinted(s.run("/heal"), "[console] This command can only be executed by a player!");
        assertPrinted(s.run("Ida: /heal"), "[Ida] Unknown command");
    }

    @Test
    void flyForSelfOnlineAndOfflinePlayers() throws Exception {
        s.run("join Fay", "join Gus", "join Hana", "/op Fay");
        List<String> out = s.run("Fay: /fly", "Fay: /fly");
        assertPrinted(out, "[Fay] Flight mode: Enabled");
        assertPrinted(out, "[Fay] Flight mode: Disabled");
        out = s.run("Fay: /fly Gus");
        assertPrinted(out, "[Gus] (abilities: may fly)");
        assertPrinted(out, "[Gus] Flight mode: Enabled by staff member!");
        assertPrinted(out, "[Fay] Toggled flight mode for Gus to: Enabled");

        // Toggling fly for an offline player stores FlyEnabled, which shows up as the may-fly
        // ability when Hana joins again.
        assertPrinted(s.run("leave Hana", "Fay: /fly Hana"), "[Fay] Toggled flight mode for Hana to: Enabled");
        assertTrue(playerData("Hana").contains("\"FlyEnabled\": true"));
        assertPrinted(s.run("join Hana"), "[Hana] (abilities: may fly)");
        assertPrinted(s.run("Fay: /fly Nobody"), "[Fay] No data found for player: Nobody");
        // Naming oneself gives the self message, not the staff one.
        assertPrinted(s.run("Fay: /fly Fay"), "[Fay] Flight mode: Enabled");
        assertPrinted(s.run("Gus: /fly"), "[Gus] Unknown command");
    }

    @Test
    void nicknameShowSetClearForSelfOthersAndOffline() throws Exception {
        s.run("join Nik", "join Pam", "join Rae");
        assertPrinted(s.run("Nik: /nick"), "[Nik] You do not have a nickname set. Use /nickname <name> to set one.");
        // The quotes carry the &b colour code, and the nickname as shown leaves it out.
        assertPrinted(s.run("Nik: /nick \"&bNicky\""), "[Nik] Your nickname has been set to: Nicky");
        assertPrinted(s.run("Nik: /nickname"), "[Nik] Your nickname is currently: Nicky");
        assertPrinted(s.run("Nik: hi"), "[Pam] Nicky: hi");
        // Nik is not opped, so setting another player's nickname is refused.
        assertPrinted(s.run("Nik: /nick Boss Pam"), "[Nik] You do not have permission to set nicknames for other players!");
        assertPrinted(s.run("Nik: /nick off"), "[Nik] Your nickname has been cleared.");

        List<String> out = s.run("Op: /nick Pammy Pam");
        assertPrinted(out, "[Op] Set nickname for Pam to: Pammy");
        assertPrinted(out, "[Pam] Your nickname has been set to: Pammy");
        assertPrinted(s.run("Op: /nick reset Pam"), "[Pam] Your nickname has been cleared.");
        // An offline player's nickname goes into stored data, which the next line checks.
        assertPrinted(s.run("leave Rae", "Op: /nick Ray Rae"), "[Op] Set nickname for Rae to: Ray");
        assertTrue(playerData("Rae").contains("\"Nickname\": \"Ray\""));
        assertPrinted(s.run("Op: /nick X Nobody"), "[Op] No player data found for: Nobody");
        assertPrinted(s.run("/nick X"), "[console] Console must specify a player: /nickname <nickname|off> <player>");
    }
}
