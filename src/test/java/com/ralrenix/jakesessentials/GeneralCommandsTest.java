/*
 * Covers reload, help, wiki, debug, test notices, paged rules and private messages on one server
 * shared by all tests, so each test joins players with names of its own. The reload test edits the
 * files on disk through replace. It first checks that the old rules text is still served, then
 * reloads and checks each file's new text. Staff-only commands are tried by a player without op,
 * who gets a parse error or "Unknown command" instead of a permission message. The messaging test
 * follows the reply target from one whisper to the next, through unknown, vanished and departed
 * players.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reload, help and wiki, debug, test messages, rules, private messages. */
class GeneralCommandsTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /**
     * Rewrites a file under the server directory, replacing every match. Nothing checks that the
     * old text was found, so a wrong from leaves the file unchanged and only later assertions
     * fail.
     */
    private static void replace(String file, String from, String to) throws Exception {
        Path path = s.dir.resolve(file);
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    @Test
    void reloadRereadsConfigMessagesAndRules() throws Exception {
        s.run("join Ann", "/op Ann", "join Bea");
        // Rule 6 is on page 2 of the rules.
        assertPrinted(s.run("Ann: /rules 2"), "[Ann] 6. Have fun!");
        replace("config/JakesEssentials/rules.json", "Have fun!", "Have more fun!");
        replace("config/JakesEssentials/jakesessentials.toml", "&ajoined the game", "&aarrived");
        replace("config/JakesEssentials/messages.toml", "You are now invisible.", "Nobody sees you.");
        // iron_ore is added to the X-ray block list on disk, and the removal after the reload only
        // succeeds if the list was read again.
        replace("world/serverconfig/JakesEssentials/xray_config.json", "\"minecraft:diamond_ore\",", "\"minecraft:diamond_ore\", \"minecraft:iron_ore\",");
        // The rules stay cached until the reload.
        assertPrinted(s.run("Ann: /rules 2"), "[Ann] 6. Have fun!");

        // Bea is not opped, so the reload subcommand fails to parse for her.
        assertPrinted(s.run("Bea: /jakesessentials reload"), "[Bea] Incorrect argument for command");
        assertPrinted(s.run("Ann: /jakesessentials reload"), "[Ann] [JakesEssentials] Configuration, messages, and rules reloaded successfully");
        assertPrinted(s.run("Ann: /rules 2"), "[Ann] 6. Have more fun!");
        // The join message edited on disk now ends with "arrived".
        assertPrinted(s.run("Ann: /jakesessentials Test JoinMessage"), "[Bea] Ann arrived");
        // Vanish is run twice, so Ann is visible again afterwards, and the first message shows the
        // edited text.
        assertPrinted(s.run("Ann: /vanish", "Ann: /vanish"), "[Ann] Vanish enabled. Nobody sees you.");
        assertPrinted(s.run("Ann: /xray remove minecraft:iron_ore"), "[Ann] [StaffHelper] Removed block minecraft:iron_ore from X-Ray monitoring.");
    }

    @Test
    void helpListsWhatTheViewerMayUseAndWikiLinks() {
        s.run("join Cy", "/op Cy", "join Dot");
        // Help lists only what the viewer may use: the op sees staffhelper entries and the player
        // sees none.
        List<String> op = s.run("Cy: /jakesessentials help");
        assertPrinted(op, "[Cy] - /jakesessentials staffhelper mute <player> <duration> [reason] [/jakesessentials staffhelper mute ]");
        assertPrinted(op, "[Cy] - /jakesessentials general rules [/jakesessentials general rules]");
        List<String> player = s.run("Dot: /jakesessentials help");
        assertPrinted(player, "[Dot] - /jakesessentials general tpa <player> [/jakesessentials general tpa ]");
        assertNotPrinted(player, "staffhelper");
        assertNotPrinted(player, "/jakesessentials reload");
        assertPrinted(s.run("Dot: /jakesessentials wiki"), "[Dot] [JakesEssentials] Click here to view the wiki: https://docs.example/mod-wiki [https://docs.example/mod-wiki]");
    }

    @Test
    void debugVersionForTheOwnerOnly() {
        s.run("join Eli", "/op Eli", "join Fin");
        List<String> out = s.run("Eli: /jakesessentials debug", "Eli: /jakesessentials debug version", "Eli: /jakesdebug", "/jakesdebug");
        // Three of Eli's four commands print the version line. The console's own /jakesdebug
        // prints to the console, which is checked on the next line.
        assertTrue(out.stream().filter(l -> l.startsWith("[Eli] [JakesEssentials] Mod Version: 1.0.3 (Latest")).count() == 3, out::toString);
        assertPrinted(out, "[console] [JakesEssentials] Mod Version: 1.0.3");
        assertPrinted(s.run("Fin: /jakesdebug"), "[Fin] Unknown command");
        // For a player who is not opped, debug fails to parse instead of being refused.
        assertPrinted(s.run("Fin: /jakesessentials debug"), "[Fin] Incorrect argument for command");
    }

    @Test
    void testMessagesBroadcastTheConfiguredTexts() {
        s.run("join Gus", "join Hal");
        // Only staff may send these notices to everyone.
        assertPrinted(s.run("Hal: /jakesessentials Test JoinMessage"), "[Hal] Incorrect argument for command");
        s.run("/op Gus");
        List<String> out = s.run("Gus: /jakesessentials Test FirstJoinMessage");
        assertPrinted(out, "[Hal] Welcome Gus to the server!");
        assertPrinted(out, "[Gus] First join message tested successfully.");
        out = s.run("Gus: /jakesessentials Test LeaveMessage");
        assertPrinted(out, "[console] Gus left the game");
        assertPrinted(out, "[Gus] Leave message tested successfully.");
        // From the console the test notice fails, because it needs a player as the subject.
        assertPrinted(s.run("/jakesessentials Test JoinMessage"), "[console] A player is required to run this command here");
    }

    @Test
    void rulesArePagedFromTheWrittenFile() {
        s.run("join Ivy");
        List<String> out = s.run("Ivy: /rules");
        // The rules file exists after the first /rules, so the command writes it if needed.
        assertTrue(Files.exists(s.dir.resolve("config/JakesEssentials/rules.json")));
        assertPrinted(out, "[Ivy] === Server Rules (Page 1/2) ===");
        assertPrinted(out, "[Ivy] Links: [Official Website] [https://www.server-site.example/]  [Discord] [https://discord.gg/example]");
        assertPrinted(out, "[Ivy] 1. Respect all players and staff.");
        // Page 1 has a Next link to page 2, and page 2 has a Previous link back.
        assertPrinted(out, "[Ivy] [Next Page »] [/jakesessentials general rules 2]");
        out = s.run("Ivy: /jakesessentials general rules 2");
        assertPrinted(out, "[Ivy] === Server Rules (Page 2/2) ===");
        assertPrinted(out, "[Ivy] [« Previous Page] [/jakesessentials general rules 1]");
        // Page 3 is outside the two pages and is rejected with the valid range.
        assertPrinted(s.run("Ivy: /rules 3"), "[Ivy] Invalid page. Page must be between 1 and 2.");
    }

    @Test
    void privateMessagesRepliesAndHiddenTargets() {
        s.run("join Jo", "join Kit", "join Lou", "join Max", "/op Max");
        // /msg, /w and /tell send messages, and /r and /reply answer the last person who wrote.
        List<String> out = s.run("Jo: /msg Kit hi there", "Kit: /r hello back", "Jo: /w Kit psst", "Kit: /reply ok", "Jo: /tell Kit bye");
        assertPrinted(out, "[Jo] [me -> Kit] hi there");
        assertPrinted(out, "[Kit] [Jo -> me] hi there");
        assertPrinted(out, "[Jo] [Kit -> me] hello back");
        assertPrinted(out, "[Kit] [Jo -> me] psst");
        assertPrinted(out, "[Jo] [Kit -> me] ok");
        assertPrinted(out, "[Kit] [Jo -> me] bye");

        // Lou has not received a message, so she has no one to reply to.
        assertPrinted(s.run("Lou: /r anyone?"), "[Lou] You have no one to reply to.");
        assertPrinted(s.run("Jo: /msg Nobody hi"), "[Jo] No player was found");
        s.run("Max: /vanish");
        // A vanished player is reported as "Player not found.", a different message from the one
        // for an unknown name.
        assertPrinted(s.run("Jo: /msg Max hi"), "[Jo] Player not found.");
        s.run("leave Kit");
        // Jo's reply target Kit has left, so the reply is refused.
        assertPrinted(s.run("Jo: /r still there?"), "[Jo] That player is no longer online.");
    }
}
