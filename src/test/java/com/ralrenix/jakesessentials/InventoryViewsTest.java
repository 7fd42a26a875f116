/*
 * Tests the staff inventory views /invsee, /endersee and /enderchest on one shared TestServer,
 * which starts with a 60-second ender chest cooldown and with Ivy as the op who does most of the
 * viewing. Each test joins its own players and closes the menus it opens, because the following
 * tests reuse the same server and Ivy's screen. Slot numbers follow each menu's layout: the
 * target's slots come first, then the viewer's own inventory. For example, in the 4-row invsee
 * view Ivy's hotbar begins at 63, and in the 3-row ender view it begins at 54.
 */
package com.ralrenix.jakesessentials;

import static com.ralrenix.jakesessentials.TestServer.assertNotPrinted;
import static com.ralrenix.jakesessentials.TestServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrenix.jakesessentials.commands.staffhelper.EnderseeCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.InvseeCommand;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MenuConstructor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Invsee, endersee and enderchest menus. */
class InventoryViewsTest {
    /**
     * Shared by all tests: started once before them and closed once after them.
     */
    private static TestServer s;

    @BeforeAll
    static void start() throws Exception {
        // The TOML snippet sets the cooldown so the enderchest test can show that staff are not
        // held back by it.
        s = TestServer.start("[\"StaffHelper - General\"]\nenderchestCooldownSeconds = 60\n");
        s.run("join Ivy", "/op Ivy");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    void invseeShowsAndEditsTheMainInventoryAndArmor() {
        s.run("join Jon", "/give Jon minecraft:diamond 5", "/give Ivy minecraft:diamond_chestplate 1");
        List<String> out = s.run("Ivy: /invsee Jon", "Ivy show");
        assertPrinted(out, "[Ivy] (opened Jon's Inventory)");
        // The hotbar comes after the 27 main slots.
        assertPrinted(out, "[Ivy] show: menu [27=5 diamond, 63=1 diamond_chestplate]");
        // Clicking 27 picks up the five diamonds and clicking 28 puts them down one hotbar slot
        // further, so Jon's real inventory shows them moved from slot 0 to slot 1.
        assertPrinted(s.run("Ivy click 27", "Ivy click 28", "Jon show"), "[Jon] show: inventory [1=5 diamond]");

        // In the armor view, clicking 36 takes Ivy's chestplate from her side of the menu,
        // clicking 2 places it, and clicking 6 hits a filler pane.
        out = s.run("Ivy close", "Ivy: /invsee Jon armor", "Ivy click 36", "Ivy click 2", "Ivy click 6", "Ivy show", "Jon show");
        assertPrinted(out, "[Ivy] (opened Jon's Armor)");
        // Slots 5 and 6 are gray glass panes with an empty name. The pane at 6 is still there
        // after being clicked.
        assertPrinted(out, "[Ivy] show: menu [2=1 diamond_chestplate, 5=1 gray_stained_glass_pane \"\", 6=1 gray_stained_glass_pane \"\"");
        // The chestplate put in view slot 2 appears in Jon's inventory at index 38.
        assertPrinted(out, "[Jon] show: inventory [1=5 diamond, 38=1 diamond_chestplate]");

        s.run("Ivy close");
        // An unknown name, the console with no player to show a menu to, and a non-op for whom the
        // command is hidden as unknown.
        assertPrinted(s.run("Ivy: /invsee Nobody"), "[Ivy] No player was found");
        assertPrinted(s.run("/invsee Jon"), "[console] A player is required to run this command here");
        assertPrinted(s.run("Jon: /invsee Ivy"), "[Jon] Unknown command");
    }

    @Test
    void enderseeShowsAndEditsTheEnderChest() {
        s.run("join Kim", "/give Ivy minecraft:emerald 3");
        // Shift-clicking Ivy's hotbar slot 54 moves the emeralds into Kim's ender chest slot 0.
        // Reopening the chest through the /sh alias shows they stayed there.
        List<String> out = s.run("Ivy: /endersee Kim", "Ivy click 54 shift", "Ivy close", "Ivy: /sh endersee Kim", "Ivy show", "Ivy close");
        assertPrinted(out, "[Ivy] (opened Kim's Ender Chest)");
        assertPrinted(out, "[Ivy] show: menu [0=3 emerald]");
        assertPrinted(s.run("Ivy: /endersee Nobody"), "[Ivy] No player was found");
    }

    @Test
    void viewersWithoutEditPermissionCannotMoveItems() {
        s.run("join Lea", "join Ned", "/give Lea minecraft:apple 2", "/give Ned minecraft:bread 1");
        ServerPlayer ned = s.server().m_6846_().m_11255_("Ned");
        ServerPlayer lea = s.server().m_6846_().m_11255_("Lea");
        // Without a permission mod, .edit has the same default as the view node: open the view-only menus directly.
        open(ned, (id, inv, p) -> new InvseeCommand.InvseeMenu(MenuType.f_39960_, id, inv,
                new InvseeCommand.MainInventoryContainer(lea.m_150109_()), 4, false));
        // Picking up, putting down and shift-clicking in the view-only invsee menu leave the apple
        // at 27 and the bread at 63.
        assertPrinted(s.run("Ned click 27", "Ned click 63", "Ned click 28 shift", "Ned show"), "[Ned] show: menu [27=2 apple, 63=1 bread]");
        // The 3-row ender view is built the same way, again with the edit flag false.
        open(ned, (id, inv, p) -> new EnderseeCommand.EnderseeMenu(MenuType.f_39959_, id, inv,
                new EnderseeCommand.EnderChestContainerWrapper(lea.m_36327_(), lea), 3, false));
        // In this view Ned's hotbar starts at 54. Picking up his bread and clicking chest slot 0
        // must not deposit it, and the shift click must not move it, so it stays at 54.
        assertPrinted(s.run("Ned click 54", "Ned click 0", "Ned click 54 shift", "Ned show"), "[Ned] show: menu [54=1 bread]");
        // Closing here leaves Ned's screen closed for any later test.
        s.run("Ned close");
    }

    @Test
    void viewsCloseWhenTheTargetLeaves() {
        s.run("join Pip", "/give Pip minecraft:gold_ingot 3", "Ivy: /invsee Pip");
        // A take from the view of a player who left would copy the item.
        List<String> out = s.run("leave Pip", "Ivy click 27", "Ivy close", "join Pip", "Pip show", "Ivy show");
        assertPrinted(out, "[Pip] show: inventory [0=3 gold_ingot]");
        assertNotPrinted(out.stream().filter(l -> l.startsWith("[Ivy]")).toList(), "gold_ingot");
        // The armor view and the ender view are opened in turn, and Pip leaves while each is open.
        // The waits give the close time to happen.
        out = s.run("Ivy: /invsee Pip armor", "leave Pip", "wait 0.2", "join Pip", "Ivy: /endersee Pip", "leave Pip", "wait 0.2");
        // Two closed-screen lines: one for each view whose target left.
        assertEquals(2, out.stream().filter(l -> l.equals("[Ivy] (closed screen)")).count(), out::toString);
    }

    /**
     * Opens the menu on the server's executor and blocks the test until it has run, so the next
     * script already sees the open menu.
     */
    private static void open(ServerPlayer player, MenuConstructor menu) {
        CompletableFuture.runAsync(() -> player.m_5893_(new SimpleMenuProvider(menu, Component.m_237113_("view"))), s.server()::execute).join();
    }

    @Test
    void enderchestOpensTheOwnChestForStaff() {
        s.run("join Ona", "/give Ivy minecraft:coal 4");
        // The three aliases /enderchest, /ec and /echest are used one after another.
        List<String> out = s.run("Ivy: /enderchest", "Ivy click 54 shift", "Ivy close", "Ivy: /ec", "Ivy show", "Ivy close", "Ivy: /echest");
        assertPrinted(out, "[Ivy] (opened Ender Chest)");
        // The coal moved into slot 0 is still there when the chest is reopened through /ec.
        assertPrinted(out, "[Ivy] show: menu [0=4 coal");
        // Staff hold the bypass node by default, so the cooldown never stops them.
        assertNotPrinted(out, "You must wait");
        s.run("Ivy close");
        assertPrinted(s.run("Ona: /enderchest"), "[Ona] Unknown command");
        assertPrinted(s.run("/ec"), "[console] A player is required to run this command here");
    }
}
