/*
 * Checks chat formatting, colour codes and nicknames on one server that start and stop share
 * across every test, so each test joins players of its own. The config text turns on timestamps,
 * so chat lines are matched with an [hh:mm:ss] part. The lastMessage helper reads the newest
 * message a player received, and its numbered parts are then checked.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws IOException {
        // The quoted table name holds the key, because the section title contains a space and a
        // dash.
        s = TestServer.start("[\"General - DisabledCommands\"]\nenableTimestamp = true\n");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void chatIsFormattedAndColouredOnlyWithPermission() {
        // Only Cleo is opped, so Dan's &c stays literal in both his player and console copies,
        // while Cleo's &a becomes §a.
        s.run("join Cleo", "join Dan", "/op Cleo");
        List<String> out = s.run("Dan: hi &cthere", "Cleo: &agreen");
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Cleo] \\[\\d\\d:\\d\\d:\\d\\d] Dan: hi &cthere")), out::toString);
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[console] \\[\\d\\d:\\d\\d:\\d\\d] Dan: hi &cthere")), out::toString);
        // The fourth part of the message Dan received holds Cleo's text.
        assertEquals("§agreen", lastMessage("Dan").m_7360_().get(3).getString());

        // A nickname stands for the name, with the real name on hover.
        out = s.run("Dan: /nick Danny", "Dan: hello");
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Cleo] \\[\\d\\d:\\d\\d:\\d\\d] Danny: hello")), out::toString);
        // The second part is the sender's name: it shows the nickname, and the real name is in its
        // hover text.
        Component name = lastMessage("Cleo").m_7360_().get(1);
        assertEquals("Danny", name.getString());
        assertEquals("§7IGN: §fDan\n§8(Click to copy IGN)", name.m_7383_().m_131186_().m_130823_(HoverEvent.Action.f_130831_).getString());
    }

    @Test
    void nicknameIsDisplayAndTabListName() {
        s.run("join Eve", "join Fay");
        // The escaped quotes pass &bEvie as one quoted argument; the listed names show Evie
        // without the colour code.
        List<String> out = s.run("Eve: /nick \"&bEvie\"", "Fay show");
        assertPrinted(out, "Evie, Fay]");
        assertEquals("§bEvie", s.server().m_6846_().m_11255_("Eve").m_5446_().getString());

        // "off" clears the nickname, so both the listed name and the checked name go back to Eve.
        out = s.run("Eve: /nick off", "Fay show");
        assertPrinted(out, "Eve, Fay]");
        assertEquals("Eve", s.server().m_6846_().m_11255_("Eve").m_5446_().getString());
    }

    private static Component lastMessage(String player) {
        // This takes the last item in the player's message list, so it only sees the newest
        // message.
        List<Component> messages = s.server().m_6846_().m_11255_(player).f_8906_.f_9742_.messages;
        return messages.get(messages.size() - 1);
    }
}
