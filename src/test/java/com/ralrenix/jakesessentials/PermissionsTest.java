package com.ralrenix.jakesessentials;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.commands.CommandSourceStack;

import org.junit.jupiter.api.Test;

class PermissionsTest {

    @Test
    void registeredNodesUseTheirDefaultAndOthersTheGivenLevel() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.run("join Alice", "join Bob", "/op Bob");
            CommandSourceStack alice = s.server().m_6846_().m_11255_("Alice").m_20203_();
            CommandSourceStack bob = s.server().m_6846_().m_11255_("Bob").m_20203_();
            CommandSourceStack console = s.server().m_129893_();

            // A staff node: op only, whatever level the caller passes.
            assertFalse(Permissions.check(alice, "jakesessentials.staffhelper.kick", 0));
            assertTrue(Permissions.check(bob, "jakesessentials.staffhelper.kick", 0));
            // A player node: everyone, even when the caller asks for level 2.
            assertTrue(Permissions.check(alice, "jakesessentials.tpa", 2));
            // A node never registered falls back to the level passed.
            assertTrue(Permissions.check(alice, "jakesessentials.warp.cooldown.30", 0));
            assertFalse(Permissions.check(alice, "jakesessentials.warp.cooldown.30", 2));
            assertTrue(Permissions.check(bob, "jakesessentials.warp.cooldown.30", 2));
            // The console always passes.
            assertTrue(Permissions.admin(console, "jakesessentials.staffhelper.kick"));
            // Owner-only: op level 4 or the console.
            assertTrue(Permissions.isDeveloperOrOwner(console));
            assertFalse(Permissions.isDeveloperOrOwner(alice));
        }
    }
}
