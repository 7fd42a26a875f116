/*
 * Tests the /pw player warps through commands and through clicks in the warp menus, on one shared
 * server with the warmup set to 0 so teleports happen at once. Script lines such as "Rex click 0"
 * click a menu slot, and "Rex show" prints the open menu slot by slot: slots 0 to 44 hold warps
 * and 45 onward hold controls. Stored state is read back from player_warps.json and
 * player_favorites.json with s.data. Warps made in one test remain for the others, so each test
 * uses its own warp names and owners.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /pw player warps: GUI and commands with the options GUI, with no warmup. */
class PlayerWarpTest {
    /**
     * Shared by all tests; it is started in start and closed in stop.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start("[\"General - DisabledCommands\"]\nplayerWarpWarmupSeconds = 0\n");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void guiListsWarpsAndClickConfirmsTeleport() {
        // Clicking a warp in another player's list closes the screen and sends a clickable confirm
        // instead of teleporting. Running that /pw tp command moves Rex to the warp at 10,-60,10.
        List<String> out = s.run("join Quin", "join Rex", "Quin move 10 -60 10", "Quin: /pw set farm", "Quin: /pw set mine",
                "Rex: /pw list Quin", "Rex show", "Rex click 0", "Rex: /pw tp farm Quin", "Rex show");
        assertPrinted(out, "[Rex] (opened Player Warps: Quin)");
        assertPrinted(out, "[Rex] show: menu [0=1 ender_pearl \"farm\", 1=1 ender_pearl \"mine\", 45=");
        assertPrinted(out, "47=1 hopper \"Sort By: Name\", 48=1 oak_sign \"Search Warps\", 49=1 gold_ingot \"Filter: All Warps\"");
        assertPrinted(out, "[Rex] (closed screen)");
        assertPrinted(out, "[Rex] [StaffHelper] Click here to confirm teleporting to farm (Quin): [CONFIRM TELEPORT] [/pw tp farm Quin]");
        assertPrinted(out, "[Rex] Teleported to player warp: farm (Quin)");
        assertPrinted(out, "[Rex] show: at 10.0 -60.0 10.0 in minecraft:overworld");
    }

    @Test
    void guiFavouritesSearchSortAndMineOnly() throws Exception {
        // Sid's warps sort by name, with bay at 0 and cave at 1, so a right click on slot 1 marks
        // cave as a favourite. The favourites filter then shows only cave, and the search sign
        // sends a prompt to type a query.
        List<String> out = s.run("join Sid", "join Sue", "Sid: /pw set cave", "Sid: /pw set bay", "Sue: /pw set dune",
                "Sue: /pw list Sid", "Sue click 1 right", "Sue click 49", "Sue show", "Sue click 48", "Sue: /pw search cav", "Sue show");
        assertPrinted(out, "[Sue] show: menu [0=1 ender_pearl \"cave ★\", 45=");
        assertPrinted(out, "49=1 nether_star \"Filter: Favorites Only\"");
        assertPrinted(out, "[Sue] [StaffHelper] Click here to search player warps: [/pw search <query>] [/pw search ]");
        assertPrinted(out, "[Sue] (opened Search: cav)");
        assertPrinted(out, "48=1 oak_sign \"Search: cav\"");
        assertTrue(s.data("player_favorites.json").contains(":cave\""));

        // Sue's teleport to bay gives it one visit. Slot 47 cycles the sort from name to date
        // created to visits, and slot 51 limits the list to Sue's own warps, which leaves Sid's
        // list empty.
        out = s.run("Sue: /pw tp bay", "Sue: /pw list Sid", "Sue click 47", "Sue show", "Sue click 47", "Sue show", "Sue click 51", "Sue show");
        assertPrinted(out, "[Sue] show: menu [0=1 ender_pearl \"bay\", 1=1 ender_pearl \"cave ★\", 45=");
        assertPrinted(out, "47=1 hopper \"Sort By: Date Created\"");
        assertPrinted(out, "47=1 hopper \"Sort By: Visits\"");
        assertPrinted(out, "[Sue] show: menu [45=");
        assertPrinted(out, "51=1 player_head \"Filter: My Warps Only\"");
        assertTrue(s.data("player_warps.json").contains("\"visits\": 1"));
    }

    @Test
    void guiPagesHold45Warps() {
        // Pia is opped first, since limitOwnershipAndMissingWarps shows a plain player stopped at
        // three warps.
        List<String> lines = new ArrayList<>(List.of("join Pia", "/op Pia"));
        // Makes 46 warps, p10 to p55, which is one more than a page holds.
        for (int i = 10; i < 56; i++) {
            lines.add("Pia: /pw set p" + i);
        }
        // Slot 51 keeps only Pia's own warps, so warps left by other tests cannot shift the pages.
        // Slot 53 goes to the next page and slot 45 back.
        lines.addAll(List.of("Pia: /pw", "Pia click 51", "Pia show", "Pia click 53", "Pia show", "Pia click 45", "Pia show"));
        List<String> out = s.run(lines.toArray(String[]::new));
        // Page one ends with p54 in slot 44, the 45th warp, and slot 45 is a filler pane. p55
        // alone appears on page two.
        assertPrinted(out, "44=1 ender_pearl \"p54\", 45=1 gray_stained_glass_pane \" \"");
        assertPrinted(out, "53=1 arrow \"Next Page\"");
        assertPrinted(out, "[Pia] show: menu [0=1 ender_pearl \"p55\", 45=1 arrow \"Previous Page\"");
        assertPrinted(out, "[Pia] show: menu [0=1 ender_pearl \"p10\"");
    }

    @Test
    void setOverwriteIconAndDelete() throws Exception {
        // The second set at a new spot only prompts. The confirm moves den to 30,-60,30, and icon
        // takes the diamond given just before it.
        List<String> out = s.run("join Tom", "Tom move 10 -60 10", "Tom: /pw set den", "Tom move 30 -60 30", "Tom: /pw set den",
                "Tom: /pw set den confirm", "/give Tom minecraft:diamond 1", "Tom: /pw icon den", "Tom: /pw del den");
        assertPrinted(out, "[Tom] Player warp den has been set at your location!");
        assertPrinted(out, "[Tom] [StaffHelper] You already own a player warp named den! Are you sure you want to overwrite its location?"
                + " [CLICK TO CONFIRM OVERWRITE] [/pw set den confirm]");
        assertPrinted(out, "[Tom] Player warp den location updated successfully!");
        assertPrinted(out, "[Tom] Updated icon for warp den to minecraft:diamond");
        assertPrinted(out, "[Tom] [StaffHelper] Are you sure you want to delete player warp den (Tom)? [CLICK TO CONFIRM DELETE]"
                + " [/pw del den Tom confirm]");
        String warps = s.data("player_warps.json");
        assertTrue(warps.contains("\"x\": 30.0") && warps.contains("\"iconItem\": \"minecraft:diamond\""), warps);

        out = s.run("Tom: /pw del den Tom confirm");
        assertPrinted(out, "[Tom] Player warp den (Tom) has been deleted.");
        // Once the deletion is confirmed, den is gone from the stored warps.
        assertFalse(s.data("player_warps.json").contains("\"den\""));

        // A warps file that cannot be parsed is left as it is rather than replaced.
        Path file = s.dir.resolve("world/serverconfig/JakesEssentials/player_warps.json");
        String kept = Files.readString(file);
        Files.writeString(file, "{ broken");
        // Reload reads the broken file, and the set that follows must not write over it. The saved
        // text is then put back and reloaded so that later tests see valid data.
        s.run("/jakesessentials reload", "Tom: /pw set den");
        assertEquals("{ broken", s.data("player_warps.json"));
        Files.writeString(file, kept);
        s.run("/jakesessentials reload");
    }

    @Test
    void limitOwnershipAndMissingWarps() {
        // The fourth warp hits the limit of 3, and Val holds nothing when setting the icon. Vic is
        // not the owner: first he is told to name the owner, then refused even with confirm, while
        // the opped Vera can delete the warp.
        List<String> out = s.run("join Val", "join Vic", "join Vera", "/op Vera", "Val: /pw set v1", "Val: /pw set v2",
                "Val: /pw set v3", "Val: /pw set v4", "Val: /pw icon v1", "Vic: /pw del v1", "Vic: /pw del v1 Val",
                "Vic: /pw del v1 Val confirm", "Vic: /pw tp nowhere", "Vera: /pw del v1 Val confirm");
        assertPrinted(out, "[Val] You have reached your maximum player warp limit of 3! You must delete an existing warp first"
                + " using /pw del <name> (3/3).");
        assertPrinted(out, "[Val] You must hold an item in your main hand to set it as warp icon!");
        assertPrinted(out, "[Vic] Player warp 'v1' not found! Specify owner: /pw del <warp> <owner>");
        assertPrinted(out, "[Vic] You do not have permission to delete warp 'v1'!");
        assertPrinted(out, "[Vic] Player warp 'nowhere' does not exist!");
        assertPrinted(out, "[Vera] Player warp v1 (Val) has been deleted.");
    }

    @Test
    void tpByOwnerOrPlayerAndSelectionGui() {
        // Xia and Xan each own a hub, at 5,-60,5 and -5,-60,-5, so a bare /pw tp hub opens a menu
        // listing both, and naming Xan picks his.
        List<String> out = s.run("join Xia", "join Xan", "join Xu", "join Xo", "/op Xo", "Xia move 5 -60 5", "Xia: /pw set hub",
                "Xia: /pw set lair", "Xan move -5 -60 -5", "Xan: /pw set hub", "Xu: /pw tp hub", "Xu show", "Xu: /pw tp hub Xan",
                "Xu show", "Xo: /pw tp hub Xu", "Xu: /pw tp hub Nobody", "Xo: /pw tp lair Xan");
        assertPrinted(out, "[Xu] (opened Warps: hub)");
        assertPrinted(out, "[Xu] show: menu [0=1 ender_pearl \"hub\", 1=1 ender_pearl \"hub\", 45=");
        assertPrinted(out, "[Xu] Teleported to player warp: hub (Xan)");
        assertPrinted(out, "[Xu] show: at -5.0 -60.0 -5.0 in minecraft:overworld");
        // Xu owns no hub, so the op's second word names the player who gets the selection.
        assertNotPrinted(out, "[Xo] (opened Warps: hub)");
        assertTrue(out.stream().filter(l -> l.equals("[Xu] (opened Warps: hub)")).count() == 2, out::toString);
        // A second word that names neither an owner nor a player is reported back to the caller.
        assertPrinted(out, "[Xu] Could not find warp 'hub' for owner/player 'Nobody'!");
        // A unique warp name: the second word is not its owner, so the named player goes, not the op.
        assertPrinted(out, "[Xan] Teleported to player warp: lair (Xia)");
        assertNotPrinted(out, "[Xo] Teleported");
    }

    @Test
    void trustPrivacyAndOptionsGui() throws Exception {
        // A right click on one's own warp opens its options, where slot 10 toggles visibility.
        // While the warp is private, Yul can neither teleport to it nor see it in Yan's list until
        // he is trusted.
        List<String> out = s.run("join Yan", "join Yul", "Yan move 8 -60 8", "Yan: /pw set vault", "Yan: /pw list Yan",
                "Yan click 0 right", "Yan show", "Yan click 10", "Yul: /pw tp vault", "Yul: /pw list Yan", "Yul show",
                "Yan: /pw trust vault Yul", "Yul: /pw tp vault", "Yul show", "Yan: /pw untrust vault Yul", "Yan: /pw untrust vault Yul",
                "Yul: /pw trust vault Yul");
        assertPrinted(out, "[Yan] (opened Options: vault)");
        assertPrinted(out, "10=1 lime_dye \"Visibility: Public\", 11=1 item_frame \"Set Display Icon\"");
        assertPrinted(out, "16=1 barrier \"Delete Warp\"");
        assertPrinted(out, "[Yan] [StaffHelper] Warp vault is now PRIVATE");
        assertPrinted(out, "[Yul] This warp is private!");
        assertPrinted(out, "[Yul] show: menu [45=");
        assertPrinted(out, "[Yan] Granted Yul trust access to warp vault");
        assertPrinted(out, "[Yul] Teleported to player warp: vault (Yan)");
        assertPrinted(out, "[Yul] show: at 8.0 -60.0 8.0 in minecraft:overworld");
        assertPrinted(out, "[Yan] Removed Yul from trust list for warp vault");
        // Removing Yul a second time fails. Yul owns no vault, so he cannot trust anyone on it.
        assertPrinted(out, "[Yan] Player 'Yul' is not on the trust list for warp 'vault'!");
        assertPrinted(out, "[Yul] Player warp 'vault' does not exist!");
        assertTrue(s.data("player_warps.json").contains("\"isPrivate\": true"));

        // In the options menu, slot 19 holds the first trusted player's head, and a right click
        // removes that player. Slot 11 sets the icon from the held item, slot 45 returns to the
        // list and slot 16 asks to delete.
        out = s.run("Yan: /pw trust vault Yul", "Yan: /pw list Yan", "Yan click 0 right", "Yan show", "Yan click 19 right",
                "Yan click 11", "/give Yan minecraft:diamond 1", "Yan click 11", "Yan click 45", "Yan: /pw list Yan", "Yan click 0 right",
                "Yan click 16");
        assertPrinted(out, "18=1 player_head \"Trusted Players List\", 19=1 player_head \"Yul\"");
        assertPrinted(out, "[Yan] [StaffHelper] Removed Yul from trust list for warp vault");
        assertPrinted(out, "[Yan] You must hold an item in your main hand to set it as warp icon!");
        assertPrinted(out, "[Yan] [StaffHelper] Warp vault display icon updated to: minecraft:diamond");
        assertPrinted(out, "[Yan] (opened Player Warps)");
        assertPrinted(out, "[Yan] [StaffHelper] Are you sure you want to delete player warp vault (Yan)? [CLICK TO CONFIRM DELETE]"
                + " [/pw del vault Yan confirm]");
        // The deletion is only prompted, so the warp stays, but Yul has been removed from its
        // trust list.
        assertFalse(s.data("player_warps.json").contains("Yul"));
    }
}
