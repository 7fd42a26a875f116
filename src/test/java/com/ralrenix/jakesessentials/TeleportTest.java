/*
 * Homes, warps, spawn, tpa and rtp are tested on one shared server, with each test joining its own
 * players. The state that does cross tests is global: warps, the spawn point and the overworld
 * border. Positions are read from each player's "show" line, and saved data from the files under
 * world/serverconfig/JakesEssentials.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Homes, warps, spawn, tpa and rtp, with no warmups. */
class TeleportTest {
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // Zero warmups make each teleport finish within the same run call. The 30 s tpa cooldown
        // is what tpaRequestRulesAndMoverCooldown hits, and a zero rtp cooldown lets Roy and Ria
        // use /rtp repeatedly.
        s = TestServer.start("""
                ["StaffHelper - General"]
                spawnWarmupSeconds = 0
                defaultWarpWarmupSeconds = 0
                homeWarmupSeconds = 0
                tpaWarmupSeconds = 0
                tpaCooldownSeconds = 30
                rtpWarmupSeconds = 0
                [General]
                rtpAllowedDimensions = ["minecraft:overworld", "minecraft:the_nether"]
                rtpCooldownSeconds = 0
                """);
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void homesAreSetListedVisitedAndDeleted() throws Exception {
        // Hana is not an operator. /sethome and /home with no name use the home called "default".
        List<String> out = s.run("join Hana", "Hana move 10 -60 10", "Hana: /sethome base", "Hana move -5 -60 3", "Hana: /sethome",
                "Hana: /homes", "Hana: /home base", "Hana show", "Hana: /home", "Hana show", "Hana: /home attic");
        assertPrinted(out, "[Hana] Home 'base' set at your current location!");
        assertPrinted(out, "[Hana] Default home set at your current location!");
        // A non-operator has a limit of 3 homes.
        assertPrinted(out, "[Hana] Homes (2/3): base [/home base], default [/home default]");
        assertPrinted(out, "[Hana] Teleported to home 'base'!");
        assertPrinted(out, "[Hana] show: at 10.0 -60.0 10.0 in minecraft:overworld");
        assertPrinted(out, "[Hana] Teleported to your default home!");
        assertPrinted(out, "[Hana] show: at -5.0 -60.0 3.0 in minecraft:overworld");
        assertPrinted(out, "[Hana] Home 'attic' not found! Use /homes to view your homes.");
        // The player data file is named by the offline-mode UUID, which Minecraft derives from
        // "OfflinePlayer:" plus the name.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Hana".getBytes()).toString();
        assertTrue(s.data("playerdata/" + uuid + ".json").contains("\"base\""));

        // /delhome with no name deletes "default". "BASE" still deletes "base", so the name is
        // matched without regard to case.
        out = s.run("Hana: /delhome", "Hana: /delhome BASE", "Hana: /homes");
        assertPrinted(out, "[Hana] Home 'default' has been deleted.");
        assertPrinted(out, "[Hana] Home 'base' has been deleted.");
        assertPrinted(out, "[Hana] Homes (0/3): None set. Use /sethome to set a home.");
    }

    @Test
    void homeLimitAndDefaultRules() {
        // Ivo's /home with homes but no default gets its own message. a, b and c fill the limit,
        // so d is refused, yet setting the existing "a" again is still allowed. Ida, as an
        // operator, is shown as unlimited.
        List<String> out = s.run("join Ivo", "join Ida", "/op Ida", "Ivo: /home", "Ivo: /sethome a", "Ivo: /sethome b", "Ivo: /home",
                "Ivo: /sethome c", "Ivo: /sethome d", "Ivo: /sethome a", "Ida: /sethome x", "Ida: /homes");
        assertPrinted(out, "[Ivo] You have not set any homes yet!");
        assertPrinted(out, "[Ivo] No default home set! Specify a home name: /home <name>.");
        assertPrinted(out, "[Ivo] You have reached your maximum home limit of 3! (3/3)");
        assertPrinted(out, "[Ivo] Home 'a' set at your current location!");
        assertPrinted(out, "[Ida] Homes (1/Unlimited): x [/home x]");
    }

    @Test
    void warpsAreSetListedUsedAndDeleted() throws Exception {
        // Wu is not an operator, so /setwarp is unknown to him. The quoted name keeps its space
        // and capitals, yet "market hall" still finds it. The second "/warp shop" comes right
        // after the first warp and hits the cooldown. After "wait 1.1" it succeeds.
        List<String> out = s.run("join Wes", "join Wu", "/op Wes", "Wes move 20 -60 -5", "Wes: /setwarp \"Market Hall\"",
                "Wes move 7 -60 7", "Wes: /setwarp shop", "Wu: /setwarp mine", "Wu: /warps", "Wu: /warp \"market hall\"",
                "Wu show", "Wu: /warp shop", "wait 1.1", "Wu: /warp shop", "Wu show", "Wu: /warp nowhere");
        assertPrinted(out, "[Wes] Warp 'Market Hall' created at your current location.");
        assertPrinted(out, "[Wu] Unknown command");
        assertPrinted(out, "[Wu] === Available Warps ===\nMarket Hall [/warp \"Market Hall\"], shop [/warp shop]");
        assertPrinted(out, "[Wu] Teleported to warp 'Market Hall'!");
        assertPrinted(out, "[Wu] show: at 20.0 -60.0 -5.0 in minecraft:overworld");
        // With no permission mod every player gets the first probed per-warp cooldown: 1 s.
        assertPrinted(out, "[Wu] You must wait 1s before warping again!");
        assertPrinted(out, "[Wu] Teleported to warp 'shop'!");
        assertPrinted(out, "[Wu] show: at 7.0 -60.0 7.0 in minecraft:overworld");
        assertPrinted(out, "[Wu] Warp 'nowhere' does not exist!");
        assertTrue(s.data("warps.json").contains("\"name\": \"Market Hall\""));

        // Wu's /delwarp is unknown to a non-operator, as his /setwarp was. The bare "/warp shop"
        // is typed at the console, which is not a player.
        out = s.run("Wes: /delwarp shop", "Wes: /delwarp shop", "Wu: /delwarp \"Market Hall\"", "/warp shop");
        assertPrinted(out, "[Wes] Warp 'shop' deleted successfully.");
        assertPrinted(out, "[Wes] Warp 'shop' does not exist.");
        assertPrinted(out, "[console] This command can only be executed by a player!");
        assertFalse(s.data("warps.json").contains("shop"));

        // A warps file that cannot be parsed is left as it is rather than replaced.
        Files.writeString(s.dir.resolve("world/serverconfig/JakesEssentials/warps.json"), "{ broken");
        // Reloading and then setting a warp would normally rewrite warps.json.
        assertNotPrinted(s.run("/jakesessentials reload", "Wes: /setwarp gate"), "An unexpected error occurred");
        assertEquals("{ broken", s.data("warps.json"));
    }

    @Test
    void spawnIsSetAndUsedBySelfAndOthers() throws Exception {
        // Sia tries /spawn before any spawn is set, and she cannot use /setspawn. Naming a target
        // is not allowed for her, hence "Incorrect argument". Sol's "/spawn @a" moves both
        // players, and Sia is told a staff member moved her.
        List<String> out = s.run("join Sol", "join Sia", "/op Sol", "Sia: /spawn", "Sia: /setspawn", "Sol move 5 -60 7",
                "Sol: /setspawn", "Sia move 40 -60 40", "Sia: /spawn", "Sia show", "Sia: /spawn Sol", "Sol move 30 -60 30",
                "Sia move 30 -60 30", "Sol: /spawn @a", "Sol show", "Sol: /spawn Nobody");
        assertPrinted(out, "[Sia] No spawn point has been set yet! Use /jakesessentials general setspawn to set one.");
        assertPrinted(out, "[Sia] Unknown command");
        assertPrinted(out, "[Sol] Spawn point set at your current location!");
        assertPrinted(out, "[Sia] Teleported to spawn!");
        assertPrinted(out, "[Sia] show: at 5.0 -60.0 7.0 in minecraft:overworld");
        assertPrinted(out, "[Sia] Incorrect argument for command");
        assertPrinted(out, "[Sia] You have been teleported to spawn by a staff member!");
        assertPrinted(out, "[Sol] show: at 5.0 -60.0 7.0 in minecraft:overworld");
        assertPrinted(out, "[Sol] No player was found");
        // The spawn point is saved with the coordinates Sol stood at.
        assertTrue(s.data("spawn.json").contains("\"z\": 7.0"));
    }

    @Test
    void tpaAndTpahereMoveTheRightPlayer() {
        // Tam accepts with the full command path shown in the clickable text. /tpahere asks Teo to
        // move to Tam, and Teo's /tpreject with no name answers the only pending request.
        List<String> out = s.run("join Tam", "join Teo", "Tam move 10 -60 10", "Teo move -20 -60 5", "Teo: /tpa Tam",
                "Tam: /jakesessentials general tpaccept Teo", "Teo show", "Teo move -20 -60 5", "Tam: /tpahere Teo", "Teo: /tpreject",
                "Tam: /tpahere Teo");
        assertPrinted(out, "[Teo] Teleport request sent to Tam.");
        assertPrinted(out, "[Tam] Teo has requested to teleport to you. [Accept] [/jakesessentials general tpaccept Teo]"
                + " [Reject] [/jakesessentials general tpreject Teo]");
        assertPrinted(out, "[Tam] Teleport request accepted.");
        assertPrinted(out, "[Teo] Teleported to Tam.");
        assertPrinted(out, "[Teo] show: at 10.0 -60.0 10.0 in minecraft:overworld");
        assertPrinted(out, "[Teo] Tam has requested that you teleport to them. [Accept] [/jakesessentials general tpaccept Tam]");
        assertPrinted(out, "[Teo] Teleport request from Tam rejected.");
        assertPrinted(out, "[Tam] Your teleport request to Teo has been rejected.");
    }

    @Test
    void tpaRequestRulesAndMoverCooldown() {
        // Each command covers one case in turn: targeting yourself, an unknown player, accepting
        // with nothing pending, and accepting from a named player who has sent nothing. Then Uma's
        // tpa is accepted, Uli's tpahere would move Uma again, and Ute's tpa moves Ute to Uma.
        // Finally Una vanishes before Uli targets her.
        List<String> out = s.run("join Uli", "join Uma", "join Ute", "join Una", "/op Una", "Uli: /tpa Uli", "Uli: /tpa Nobody",
                "Uli: /tpaccept", "Uli: /tpaccept Uma", "Uma: /tpa Uli", "Uli: /tpaccept Uma", "Uli: /tpahere Uma", "Uma: /tpaccept",
                "Ute: /tpa Uma", "Uma: /tpaccept", "Una: /vanish", "Uli: /tpa Una");
        assertPrinted(out, "[Uli] You cannot teleport to yourself!");
        assertPrinted(out, "[Uli] No player was found");
        assertPrinted(out, "[Uli] You do not have any pending teleport requests.");
        assertPrinted(out, "[Uli] You do not have a pending teleport request from Uma.");
        assertPrinted(out, "[Uma] Teleported to Uli.");
        // The cooldown belongs to whoever moves: Uma may not move again, but may still be moved to.
        assertPrinted(out, "[Uma] Uma must wait 30s before teleporting again!");
        assertPrinted(out, "[Ute] Teleported to Uma.");
        // A vanished player cannot be found as a tpa target.
        assertPrinted(out, "[Uli] Player not found.");
    }

    @Test
    void rtpFindsASafeSpotForSelfOthersAndDimensions() {
        // Roy's own /rtp stays in his dimension. Rae sends Roy to the nether, then back with no
        // dimension. Roy, as a non-operator, may not name a dimension. Rae tries the end for Roy
        // and then for herself.
        List<String> out = s.run("join Rae", "join Roy", "/op Rae", "Roy: /rtp", "Roy show", "Rae: /rtp Roy minecraft:the_nether",
                "Roy show", "Rae: /rtp Roy", "Roy show", "Roy: /rtp minecraft:the_nether", "Rae: /rtp Roy minecraft:the_end",
                "Rae: /rtp minecraft:the_end");
        assertPrinted(out, "[Roy] Searching for a safe location...");
        // The coordinates are random, so only the start of the message is checked.
        assertPrinted(out, "[Roy] Randomly teleported to: X: ");
        // Flat overworld: grass on top at y=-61, so the feet are one block above it.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Roy] show: at -?\\d+\\.5 -60\\.0 -?\\d+\\.5 in minecraft:overworld.*")), out::toString);
        assertPrinted(out, "[Rae] Teleported Roy to X: ");
        // The "show" line for Roy confirms he actually landed in the nether.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Roy] show: at .* in minecraft:the_nether.*")), out::toString);
        // Sent by a player, the target goes into the sender's dimension.
        assertTrue(out.stream().filter(l -> l.matches("\\[Roy] show: at .* in minecraft:overworld.*")).count() == 2, out::toString);
        assertPrinted(out, "[Roy] Incorrect argument for command");
        // The end is not in the allowed list: only players with op level 2 may go there.
        assertPrinted(out, "[Rae] RTP is not allowed in dimension: minecraft:the_end");
        assertPrinted(out, "[Rae] Randomly teleported to: X: ");
        assertPrinted(out, " in minecraft:the_end");

        // A border of 20 blocks puts every candidate at 0,0: safe on grass, not on lava.
        s.server().m_129783_().m_6857_().m_61917_(20);
        // Ria's first /rtp lands on the grass at 0,0. Lava is then placed at feet height on that
        // only candidate, and she moves away so a failed search is visible as an unchanged
        // position.
        out = s.run("join Ria", "Ria: /rtp", "Ria show", "Ria place minecraft:lava 0 -60 0", "Ria move 5 -60 5", "Ria: /rtp", "Ria show");
        // The border is widened again before the assertions, so a failing assertion cannot leave
        // later tests confined to 20 blocks.
        s.server().m_129783_().m_6857_().m_61917_(59999968);
        assertPrinted(out, "[Ria] Randomly teleported to: X: 0, Y: -60, Z: 0 in minecraft:overworld");
        assertPrinted(out, "[Ria] show: at 0.5 -60.0 0.5 in minecraft:overworld");
        assertPrinted(out, "[Ria] Could not find a safe location! Please try again.");
        assertPrinted(out, "[Ria] show: at 5.0 -60.0 5.0 in minecraft:overworld");
        // No attempt lands one block higher, standing on the lava.
        assertNotPrinted(out, "Y: -59");
    }
}
