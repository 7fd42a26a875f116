/*
 * Drives the moderation commands through one TestServer shared by every test in the class, and
 * checks the lines that each s.run call returns. start opens the server and makes Mo an operator,
 * so every test acts as Mo. Each test joins its own fresh player names, because mutes, bans,
 * warnings and history stay on the shared server for the rest of the run. A staff action by a
 * player takes two steps: the first command prints a prompt that carries the exact confirm
 * command, and only running that command applies the action. stop closes the server after the last
 * test.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mute, warn, kick, bans, player info, punishment history; the staff aliases. */
class ModerationTest {
    /**
     * Set once in start and then read by every test and by online; it is null until start runs.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        s.run("join Mo", "/op Mo");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    private static boolean online(String name) {
        // A player counts as online when looking the name up through m_6846_().m_11255_ on the
        // running server gives a non-null result. The kick and ban checks rely on this turning
        // false after the disconnect.
        return s.server().m_6846_().m_11255_(name) != null;
    }

    @Test
    void muteAsksAPlayerToConfirmAndUnmuteLifts() {
        s.run("join Nia");
        // Until it is confirmed, a mute by a player only prompts, so Nia's next chat line still
        // reaches Mo.
        List<String> out = s.run("Mo: /mute Nia 10m spam");
        assertPrinted(out, "[Mo] [StaffHelper] Are you sure you want to mute Nia for 10m for spam? [Click to Confirm] [/jakesessentials staffhelper mute Nia 10m confirm-reason spam]");
        assertPrinted(s.run("Nia: still free"), "[Mo] Nia: still free");

        out = s.run("Mo: /jakesessentials staffhelper mute Nia 10m confirm-reason spam");
        assertPrinted(out, "[console] Nia has been muted by Mo for 10m! Reason: spam");
        assertPrinted(out, "[Nia] You are muted! Time remaining: 10m");
        // Straight after a 10m mute the remaining time already reads 9m, because the shown time
        // drops below the full duration once any time has passed.
        assertPrinted(s.run("Nia: let me talk"), "[Nia] You are muted! Time remaining: 9m");

        assertPrinted(s.run("Mo: /mute Nia soon"), "[Mo] Invalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y");
        assertPrinted(s.run("Mo: /mute Nobody 5m"), "[Mo] No player was found");
        // Nia holds no op level, so the command is reported as unknown rather than as denied.
        assertPrinted(s.run("Nia: /mute Mo 5m"), "[Nia] Unknown command");

        out = s.run("Mo: /unmute Nia");
        assertPrinted(out, "[Nia] [StaffHelper] Nia has been unmuted.");
        assertPrinted(out, "[Nia] You have been unmuted.");
        // A second unmute on the same player finds no mute to lift.
        assertPrinted(s.run("Mo: /unmute Nia"), "[Mo] Nia is not muted!");
        // The console mutes at once, without a prompt.
        assertPrinted(s.run("/mute Nia 5m"), "[Nia] Nia has been muted by Server for 5m! Reason: No reason specified");
    }

    @Test
    void warnNotesRecentWarningsAndKickDisconnects() {
        s.run("join Ola");
        List<String> out = s.run("Mo: /warn Ola be nice");
        assertPrinted(out, "[Ola] You have been warned for: be nice");
        assertPrinted(out, "[console] [StaffHelper] Ola has been warned by Mo for: be nice");
        // A second warn within 24 hours of the first draws the staff notice about the active
        // warning.
        assertPrinted(s.run("Mo: /warn Ola again"), "[Mo] [StaffHelper] Warning: Ola already has an active warning within the last 24 hours!");

        out = s.run("Mo: /kick Ola bye for now");
        assertPrinted(out, "[Ola] Disconnected: You have been kicked!");
        // The kick reason is printed on its own line after the disconnect message, so it is
        // matched separately.
        assertPrinted(out, "Reason: bye for now");
        assertPrinted(out, "[Mo] [StaffHelper] Ola has been kicked by Mo for: bye for now");
        assertFalse(online("Ola"));
        assertPrinted(s.run("Mo: /kick Ola again"), "[Mo] No player was found");
    }

    @Test
    void bannedPlayersCannotJoinUntilUnbannedOrExpired() throws Exception {
        s.run("join Pat");
        assertPrinted(s.run("Mo: /ban Pat griefing"), "[Mo] [StaffHelper] Are you sure you want to permanently ban Pat for: griefing? [Click to Confirm] [/jakesessentials staffhelper ban Pat confirm-reason griefing]");
        List<String> out = s.run("Mo: /jakesessentials staffhelper ban Pat confirm-reason griefing");
        assertPrinted(out, "[Pat] Disconnected: You have been permanently banned!");
        assertPrinted(out, "[console] [StaffHelper] Pat has been permanently banned for: griefing");
        // A confirmed ban is written by name into banned-players.json in the test server's
        // directory.
        assertTrue(Files.readString(s.dir.resolve("banned-players.json")).contains("\"name\":\"Pat\""));
        out = s.run("join Pat");
        assertPrinted(out, "[Pat] Disconnected: You are banned from this server.");
        assertPrinted(out, "Reason: griefing");
        assertFalse(online("Pat"));

        assertPrinted(s.run("Mo: /unban Pat sorry"), "[Mo] [StaffHelper] Pat has been unbanned by Mo for: sorry");
        s.run("join Pat");
        assertTrue(online("Pat"));
        assertPrinted(s.run("Mo: /unban Pat again"), "[Mo] Pat is not banned!");
        assertPrinted(s.run("Mo: /ban Nobody x"), "[Mo] Player not found: Nobody");
        assertPrinted(s.run("Mo: /tempban Pat soon x"), "[Mo] Invalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y");

        assertPrinted(s.run("Mo: /tempban Pat 1s cool off"), "[/jakesessentials staffhelper tempban Pat 1s confirm-reason cool off]");
        out = s.run("Mo: /jakesessentials staffhelper tempban Pat 1s confirm-reason cool off");
        assertPrinted(out, "[Pat] Disconnected: You have been temporarily banned!");
        assertPrinted(out, "[Mo] [StaffHelper] Pat has been temporarily banned for 1s for: cool off");
        // During the one-second tempban a join is refused and shows when the ban ends. Waiting 1.1
        // seconds, just past the ban, lets the next join through.
        assertPrinted(s.run("join Pat"), "Your ban will be removed on");
        s.run("wait 1.1", "join Pat");
        assertTrue(online("Pat"));

        // A UUID the server never saw resolves to a placeholder name; the confirm commands keep the UUID.
        String uuid = "aa5ea426-dd13-33d5-adc5-092e5a9e07ef";
        assertPrinted(s.run("Mo: /tempban " + uuid + " 1h alt"), "[/jakesessentials staffhelper tempban " + uuid + " 1h confirm-reason alt]");
        assertPrinted(s.run("Mo: /ban " + uuid + " alt"), "[/jakesessentials staffhelper ban " + uuid + " confirm-reason alt]");
        s.run("Mo: /jakesessentials staffhelper ban " + uuid + " confirm-reason alt");
        assertTrue(Files.readString(s.dir.resolve("banned-players.json")).contains(uuid));
    }

    @Test
    void playerInfoForOnlineAndOfflinePlayers() throws Exception {
        // Mixes Mo's warn with a console mute and a console tempban, so the info lines show both
        // an issuer name and the time left.
        s.run("join Quin", "join Rex", "Mo: /warn Quin late", "/mute Quin 10m", "/tempban Rex 1h test");
        List<String> out = s.run("Mo: /player-info Quin");
        assertPrinted(out, "[Mo] === Player Info: Quin ===");
        assertPrinted(out, "[Mo] IsOnline: True");
        // Every value was set moments before, so the 10m mute reads 9m, the 24-hour warning 23h
        // and the 1h tempban 59m, each just under its full length.
        assertPrinted(out, "[Mo] Muted: Yes (9m");
        assertPrinted(out, "[Mo] Banned: No");
        assertPrinted(out, "[Mo]  - late (by Mo, expires in 23h");
        assertPrinted(out, "[Mo] Punishments: [Punishment History] [/jakesessentials staffhelper punishment-history Quin]");
        out = s.run("Mo: /player-info Rex");
        assertPrinted(out, "[Mo] IsOnline: False (Last Online:");
        assertPrinted(out, "[Mo] Banned: Yes (59m");
        // A name lookup reads every stored file and passes over one that is not valid JSON.
        Path broken = s.dir.resolve("world/serverconfig/JakesEssentials/playerdata/broken.json");
        Files.writeString(broken, "{ broken");
        assertPrinted(s.run("Mo: /player-info Nobody"), "[Mo] No data found for player: Nobody");
        Files.delete(broken);
    }

    @Test
    void punishmentHistoryListsAndClears() {
        s.run("join Sam", "join Tia", "/warn Sam shouting", "/mute Sam 5m", "/warn Tia spam");
        List<String> out = s.run("Mo: /punishment-history Sam");
        assertPrinted(out, "[Mo] === Punishment History for Sam ===");
        assertPrinted(out, "| Warn | shouting | Server");
        assertPrinted(out, "| Mute | 5m | Server | No reason specified");

        // All of Sam's entries are less than an hour old. Clearing entries from before the
        // one-hour cutoff removes 0, and clearing those after it removes the warn and the mute, so
        // 2.
        assertPrinted(s.run("Mo: /punishment-history Sam clear 1h before"), "[Mo] Cleared 0 punishment history entries for Sam");
        assertPrinted(s.run("Mo: /punishment-history Sam clear 1h after"), "[Mo] Cleared 2 punishment history entries for Sam");
        assertPrinted(s.run("Mo: /punishment-history Sam"), "[Mo] No punishments recorded for Sam");
        assertPrinted(s.run("Mo: /punishment-history clear soon before"), "[Mo] Invalid duration format. Use e.g. 30d, 12h, 45m.");
        // Only the start of the message is matched, because the count it reports depends on what
        // other tests left on the shared server.
        assertPrinted(s.run("Mo: /punishment-history clear all"), "[Mo] Globally cleared ");
        assertPrinted(s.run("Mo: /punishment-history Tia"), "[Mo] No punishments recorded for Tia");
        // Clearing one player's history needs stored data for that name.
        assertPrinted(s.run("Mo: /punishment-history Nobody clear all"), "[Mo] No data found for player: Nobody");
        assertPrinted(s.run("Tia: /punishment-history Sam"), "[Tia] Unknown command");
    }

    @Test
    void staffAndGeneralAliasesReachTheSameCommands() {
        s.run("join Uma");
        // Three spellings of the same staff warn run in a single call, and each reason must reach
        // Uma.
        List<String> out = s.run("Mo: /staffhelper warn Uma one", "Mo: /sh warn Uma two", "Mo: /jakesessentials staffhelper warn Uma three");
        for (String reason : new String[] {"one", "two", "three"}) {
            assertPrinted(out, "[Uma] You have been warned for: " + reason);
        }
        assertPrinted(s.run("Mo: /jakesessentials general msg Uma hi"), "[Uma] [Mo -> me] hi");
        // The reply reaches Mo because Mo was the last to message Uma, through the general alias.
        assertPrinted(s.run("Uma: /jakesessentials general r hello"), "[Mo] [Uma -> me] hello");
        assertPrinted(s.run("Uma: /sh warn Mo x"), "[Uma] Unknown command");
    }
}
