/*
 * Checks join and leave messages, first-join handling and the per-player JSON record on one
 * TestServer whose config sets join and leave messages with color codes. The first test needs
 * Alice to set spawn before Bob joins for the first time. The record test reads the file under
 * world/serverconfig after each step to follow FirstJoined, LastLoginTime, LastOnline and
 * PlayTime.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JoinLeaveTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws IOException {
        // The & color codes do not appear in the printed lines, so "&e%player% &ais back" is
        // checked as "Bob is back".
        s = TestServer.start("[General]\njoinMessage = \"&e%player% &ais back\"\nleaveMessage = \"&e%player% &cwent away\"\n");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void firstJoinIsWelcomedAndSentToSpawnOnlyOnce() {
        // Spawn is set at Alice's spot (10,-60,20) so that Bob's first-join teleport can be seen.
        s.run("join Alice", "/op Alice", "Alice move 10 -60 20", "Alice: /setspawn");
        // The wait gives the first-join handling time to run before Bob's position is read.
        List<String> out = s.run("join Bob", "wait 1.5", "Bob show");
        assertPrinted(out, "[Alice] Welcome Bob to the server!");
        assertPrinted(out, "[console] Welcome Bob to the server!");
        assertPrinted(out, "[Bob] Welcome Bob to the server!");
        assertPrinted(out, "[Bob] show: at 10.0 -60.0 20.0");

        // On the second join Bob must stay at (40,-60,40) and get the custom messages instead of
        // the welcome, so the spawn teleport is not repeated.
        out = s.run("Bob move 40 -60 40", "leave Bob", "join Bob", "wait 1.5", "Bob show");
        assertPrinted(out, "[Alice] Bob went away");
        assertPrinted(out, "[console] Bob went away");
        assertPrinted(out, "[Alice] Bob is back");
        assertPrinted(out, "[Bob] Bob is back");
        assertNotPrinted(out, "Welcome Bob");
        assertPrinted(out, "[Bob] show: at 40.0 -60.0 40.0");
    }

    @Test
    void vanishedPlayersJoinAndLeaveSilently() {
        s.run("join Vera", "/op Vera", "join Walt", "Vera: /vanish");
        // Vera vanished before leaving, so neither her leave nor her rejoin may be shown to Walt
        // or the console.
        List<String> out = s.run("leave Vera", "join Vera", "wait 1.5");
        assertNotPrinted(out, "[Walt] Vera");
        assertNotPrinted(out, "[console] Vera");
    }

    @Test
    void playerDataKeepsJoinTimesAndPlayTime() throws Exception {
        s.run("join Pat");
        ServerPlayer pat = s.server().m_6846_().m_11255_("Pat");
        // The record file is named after the value returned for Pat, with a .json suffix.
        Path file = s.dir.resolve("world/serverconfig/JakesEssentials/playerdata/" + pat.m_20148_() + ".json");
        JsonObject joined = read(file);
        long firstJoined = joined.get("FirstJoined").getAsLong();
        long login = joined.get("LastLoginTime").getAsLong();
        // FirstJoined is set and LastLoginTime cannot come before it.
        assertTrue(firstJoined > 0 && login >= firstJoined);
        assertEquals(0L, joined.get("PlayTime").getAsLong());

        // Every 1200 ticks the session so far is added to the play time.
        s.server().execute(() -> pat.f_19797_ = 1199);
        s.run("wait 0.3");
        JsonObject checkpoint = read(file);
        long at = checkpoint.get("LastLoginTime").getAsLong();
        assertTrue(at > login);
        // At the checkpoint LastLoginTime moves forward to the current time and the elapsed
        // session is added, so PlayTime equals exactly the gap between the two login times.
        assertEquals(at - login, checkpoint.get("PlayTime").getAsLong());

        s.run("wait 0.1", "leave Pat");
        JsonObject left = read(file);
        // Leaving sets LastLoginTime to 0, records LastOnline and adds the rest of the session to
        // PlayTime.
        assertEquals(0L, left.get("LastLoginTime").getAsLong());
        assertTrue(left.get("LastOnline").getAsLong() > at);
        assertTrue(left.get("PlayTime").getAsLong() > checkpoint.get("PlayTime").getAsLong());

        s.run("join Pat");
        // A rejoin keeps the original FirstJoined.
        assertEquals(firstJoined, read(file).get("FirstJoined").getAsLong());

        // An empty file is replaced by a fresh record instead of failing the login.
        s.run("leave Pat");
        Files.writeString(file, "");
        s.run("join Pat");
        // The fresh record gets a later FirstJoined than the one that was wiped.
        assertTrue(read(file).get("FirstJoined").getAsLong() > firstJoined);
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
