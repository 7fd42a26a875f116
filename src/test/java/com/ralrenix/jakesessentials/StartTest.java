/*
 * Starts a fresh server with an empty config, then checks three things: the mod's config files and
 * default sequence are written, every listed command root is registered, and chat and the help
 * command work for a joined player.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startWritesConfigsAndRegistersCommands() throws Exception {
        try (TestServer s = TestServer.start()) {
            Path config = s.dir.resolve("config/JakesEssentials");
            for (String file : new String[] {"jakesessentials.toml", "messages.toml", "logging_config.toml", "sequences/restart_5m.json"}) {
                assertTrue(Files.exists(config.resolve(file)), file);
            }
            // TestServer.start writes this setting when the given config lacks one, and it is
            // still present after startup.
            assertTrue(Files.readString(config.resolve("jakesessentials.toml")).contains("enableUpdateChecker = false"));
            for (String root : new String[] {"jakesessentials", "staffhelper", "sh", "rules", "msg", "reply", "warp", "home",
                    "pw", "tpa", "rtp", "pc", "ms", "nickname", "marriage", "sequence", "xray", "deathhistory", "il"}) {
                // Each name must be a direct child of the root node reached through the server, so
                // a missing registration fails with that name as the message.
                assertNotNull(s.server().m_129892_().m_82094_().getRoot().getChild(root), root);
            }
            List<String> out = s.run("join Alice", "Alice: hello", "Alice: /jakesessentials help");
            assertPrinted(out, "[Alice] Alice: hello");
            assertPrinted(out, "[Alice] === JakesEssentials Command Help ===");
            // The help text lists party chat under the general subcommand.
            assertPrinted(out, "[Alice] - /jakesessentials general pc");
        }
    }
}
