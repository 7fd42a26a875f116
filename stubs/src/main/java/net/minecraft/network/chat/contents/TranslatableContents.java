// Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved with the
// few English texts the server itself sends.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Map<String, String> ENGLISH = Map.ofEntries(
            Map.entry("multiplayer.player.joined", "%s joined the game"),
            Map.entry("multiplayer.player.joined.renamed", "%s (formerly known as %s) joined the game"),
            Map.entry("multiplayer.player.left", "%s left the game"),
            Map.entry("chat.type.text", "<%s> %s"),
            Map.entry("chat.type.announcement", "[%s] %s"),
            Map.entry("chat.type.emote", "* %s %s"),
            Map.entry("chat.type.admin", "[%s: %s]"),
            Map.entry("container.enderchest", "Ender Chest"),
            Map.entry("multiplayer.disconnect.banned", "You are banned from this server."),
            Map.entry("commands.kill.success.single", "Killed %s"),
            Map.entry("death.attack.generic", "%s died"));

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public Object[] m_237523_() {
        return args;
    }

    @Override
    public String text() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        String pattern = ENGLISH.get(key);
        // A key with no English text shows the key plus its arguments in brackets, while Minecraft
        // shows only the key.
        if (pattern == null) return shown.length == 0 ? key : key + " " + Arrays.toString(shown);
        return String.format(pattern, shown);
    }
}
