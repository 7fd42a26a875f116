/*
 * Shows a paged, filterable browser of player warps in a 54-slot menu, where slots 0–44 hold warps
 * and 45–53 are the control row. refreshWarps reads the warps from PlayerWarpManager and keeps the
 * visible ones that match the filters in displayedWarps, sorts them and then calls setupGuiItems
 * to draw the page. onClick turns a slot back into an index of that same list. Each page, sort or
 * filter change updates the GUI's own state and calls refreshWarps again. Teleporting and
 * searching are not done here; they are handed to chat messages that carry a clickable command.
 */
package com.ralrenix.jakesessentials.playerwarps.gui;

import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.gui.ServerGui;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarp;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarpManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerWarpGui extends ServerGui {
    
    /**
     * The display name is the text shown on the sort button. next() cycles through the modes in
     * declaration order and wraps around, so OWNER (ordinal 3) gives (3+1)%4 = 0, which is NAME.
     */
    public enum SortMode {
        NAME("Name"),
        DATE("Date Created"),
        VISITS("Visits"),
        OWNER("Player Name");
        
        private final String displayName;
        SortMode(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
        public SortMode next() {
            SortMode[] values = SortMode.values();
            return values[(this.ordinal() + 1) % values.length];
        }
    }
    
    /**
     * Zero-based page index; each page holds 45 warps.
     */
    private int page = 0;
    private SortMode sortMode = SortMode.NAME;
    private boolean favoritesOnly = false;
    private boolean myWarpsOnly = false;
    /**
     * Fixed for the life of this GUI, and null turns the filter off; a different owner filter or
     * search needs a new PlayerWarpGui.
     */
    private final String filterOwner;
    private final String searchQuery;
    /**
     * The filtered and sorted snapshot that is drawn. onClick indexes into this list, so it must
     * match what is on screen.
     */
    private final List<PlayerWarp> displayedWarps = new ArrayList<>();

    public PlayerWarpGui(int containerId, Inventory playerInventory, ServerPlayer player, String filterOwner, String searchQuery) {
        super(MenuType.f_39962_, containerId, playerInventory, 6, player);
        this.filterOwner = filterOwner;
        this.searchQuery = searchQuery;
        refreshWarps();
    }
    
    public PlayerWarpGui(int containerId, Inventory playerInventory, ServerPlayer player, String filterOwner) {
        this(containerId, playerInventory, player, filterOwner, null);
    }

    /**
     * Rebuilds displayedWarps from the manager's current map, applies every filter, then sorts and
     * redraws. Page is kept, or moved back to the last page when the list shrank below it; callers
     * that change a filter reset it to 0 first.
     */
    public void refreshWarps() {
        displayedWarps.clear();
        Map<String, PlayerWarp> allMap = PlayerWarpManager.getWarps(player.m_20194_());
        boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin");
        
        UUID pUuid = player.m_20148_();
        Set<String> favs = PlayerWarpManager.getFavorites(player.m_20194_(), pUuid);
        
        for (PlayerWarp warp : allMap.values()) {
            // filter by visibility
            boolean isOwner = warp.ownerUuid.equalsIgnoreCase(pUuid.toString());
            boolean isTrusted = PlayerWarpManager.isTrusted(warp, pUuid);
            if (warp.isPrivate && !isAdmin && !isOwner && !isTrusted) continue;
            
            // filter by fixed owner filter
            if (filterOwner != null && !warp.ownerName.equalsIgnoreCase(filterOwner) && !warp.ownerUuid.equalsIgnoreCase(filterOwner) && !warp.name.equalsIgnoreCase(filterOwner)) continue;
            
            // search filter
            if (searchQuery != null && !searchQuery.isEmpty()) {
                // A case-insensitive substring match on the warp name or owner name; for example
                // "spa" matches a warp named "Spawn".
                String q = searchQuery.toLowerCase();
                boolean matchesName = warp.name.toLowerCase().contains(q);
                boolean matchesOwner = warp.ownerName.toLowerCase().contains(q);
                if (!matchesName && !matchesOwner) continue;
            }
            
            // My Warps Only filter
            if (myWarpsOnly && !isOwner) continue;
            
            // Favorites Only filter
            if (favoritesOnly) {
                // Favourites are stored as keys built from the owner UUID and the warp name, so
                // the key must be made the same way here.
                String warpKey = PlayerWarpManager.makeKey(warp.ownerUuid, warp.name);
                if (!favs.contains(warpKey)) continue;
            }
            
            displayedWarps.add(warp);
        }
        
        // sort
        switch (sortMode) {
            case NAME: 
                displayedWarps.sort(Comparator.comparing(w -> w.name.toLowerCase())); 
                break;
            case DATE: 
                displayedWarps.sort((w1, w2) -> Long.compare(w2.createdAt, w1.createdAt)); 
                break;
            case VISITS: 
                displayedWarps.sort((w1, w2) -> Long.compare(w2.visits, w1.visits)); 
                break;
            case OWNER: 
                displayedWarps.sort(Comparator.comparing(w -> w.ownerName.toLowerCase())); 
                break;
        }
        
        // For example, on page index 2 with 100 warps, if a filter leaves 40 the page count drops
        // to 1 and page becomes 0. getMaxPages is at least 1, so page never goes below 0.
        page = Math.min(page, getMaxPages() - 1);
        setupGuiItems();
    }

    private void setupGuiItems() {
        ItemStack empty = ItemStack.f_41583_;
        // clear items slots 0 to 44
        for (int i = 0; i < 45; i++) {
            setItem(i, empty);
        }
        
        // fill warp slots
        int startIdx = page * 45;
        for (int i = 0; i < 45; i++) {
            int warpIdx = startIdx + i;
            if (warpIdx < displayedWarps.size()) {
                PlayerWarp warp = displayedWarps.get(warpIdx);
                setItem(i, createWarpItem(warp));
            }
        }
        
        // control slots background
        ItemStack bgGlass = new ItemStack(Items.f_42183_);
        bgGlass.m_41714_(Component.m_237113_(" "));
        // The whole control row gets background first, and buttons overwrite it. Slots 46, 50 and
        // 52, and 45 or 53 when there is no page to move to, stay background.
        for (int i = 45; i < 54; i++) {
            setItem(i, bgGlass);
        }
        
        // page back
        if (page > 0) {
            // page is zero-based, so it equals the one-based number of the previous page: on index
            // 2 of 3 this shows "Page 2 of 3".
            setItem(45, createButtonItem(Items.f_42412_, "§aPrevious Page", "§7Page " + page + " of " + getMaxPages()));
        }
        
        // sort mode button (slot 47)
        setItem(47, createButtonItem(Items.f_42155_, "§6Sort By: §e" + sortMode.getDisplayName(), "§7Click to cycle sorting modes."));
        
        // search button (slot 48)
        String searchLabel = (searchQuery != null && !searchQuery.isEmpty()) ? "§6Search: §e" + searchQuery : "§6Search Warps";
        setItem(48, createButtonItem(Items.f_42522_, searchLabel, "§7Click to open search prompt in chat."));
        
        // Favorites Toggle (slot 49)
        setItem(49, createButtonItem(
            favoritesOnly ? Items.f_42686_ : Items.f_42402_, 
            "§6Filter: " + (favoritesOnly ? "§aFavorites Only" : "§7All Warps"), 
            "§7Click to toggle favorites view."
        ));
        
        // My Warps Toggle (slot 51)
        setItem(51, createButtonItem(
            myWarpsOnly ? Items.f_42680_ : Items.f_42676_, 
            "§6Filter: " + (myWarpsOnly ? "§aMy Warps Only" : "§7All Owners"), 
            "§7Click to toggle your warps view."
        ));
        
        // Next Page (slot 53)
        if (page < getMaxPages() - 1) {
            // page+2 is the one-based number of the next page: on index 0 this shows "Page 2".
            setItem(53, createButtonItem(Items.f_42412_, "§aNext Page", "§7Page " + (page + 2) + " of " + getMaxPages()));
        }
    }

    private int getMaxPages() {
        // For example, 100 warps give ceil(100/45) = 3 pages. The floor of 1 keeps an empty list
        // on a valid page 0.
        return Math.max(1, (int) Math.ceil((double) displayedWarps.size() / 45.0));
    }

    private ItemStack createWarpItem(PlayerWarp warp) {
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isFav = PlayerWarpManager.isFavorite(player.m_20194_(), player.m_20148_(), warp);
        boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin");
        
        // Try custom icon
        Item baseItem = null;
        // The custom icon is a registry id string; a malformed id makes ResourceLocation throw,
        // which is swallowed so the default icon is used instead.
        if (warp.iconItem != null && !warp.iconItem.isEmpty()) {
            try {
                baseItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation(warp.iconItem));
            } catch (Exception e) {}
        }
        
        // The fallback icon depends first on favourite status, then on private versus public.
        if (baseItem == null || baseItem == Items.f_41852_) {
            baseItem = isFav ? Items.f_42686_ : (warp.isPrivate ? Items.f_42545_ : Items.f_42584_);
        }
        
        ItemStack stack = new ItemStack(baseItem);
        String title = "§6" + warp.name;
        if (warp.isPrivate) {
            title += " §c[PRIVATE]";
        }
        if (isFav) {
            title += " §e★";
        }
        stack.m_41714_(Component.m_237113_(title));
        
        // createdAt is read as epoch milliseconds and formatted in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = sdf.format(new Date(warp.createdAt));
        
        List<String> lore = new ArrayList<>();
        lore.add("§7Owner: §e" + warp.ownerName);
        lore.add("§7Created: §f" + dateStr);
        // visits count
        lore.add("§7Visits: §b" + warp.visits);
        // The int casts truncate toward zero, so x = -3.7 shows as -3.
        lore.add("§7Location: §fX: " + (int)warp.x + ", Y: " + (int)warp.y + ", Z: " + (int)warp.z + " (" + warp.dimension + ")");
        lore.add("");
        lore.add("§eLeft-Click §7to teleport");
        
        // This hint mirrors onClick: owners and admins get the options menu on right-click, and
        // everyone else toggles the favourite.
        if (isOwner || isAdmin) {
            lore.add("§bRight-Click §7for Warp Options");
        } else {
            lore.add(isFav ? "§cRight-Click §7to unfavorite" : "§aRight-Click §7to favorite");
        }
        
        // Each lore line is stored as a JSON text component string under display/Lore.
        CompoundTag display = stack.m_41698_("display");
        ListTag loreList = new ListTag();
        for (String line : lore) {
            loreList.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(line))));
        }
        display.m_128365_("Lore", loreList);
        
        return stack;
    }

    /**
     * Builds a named button with exactly one lore line, using the same display/Lore layout as the
     * warp items.
     */
    private ItemStack createButtonItem(Item item, String name, String lore) {
        ItemStack stack = new ItemStack(item);
        stack.m_41714_(Component.m_237113_(name));
        CompoundTag display = stack.m_41698_("display");
        ListTag loreList = new ListTag();
        loreList.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(lore))));
        display.m_128365_("Lore", loreList);
        return stack;
    }

    @Override
    public void onClick(int slotId, int button, ClickType clickType) {
        // The slot maps to page*45+slotId, so page 1, slot 3 gives index 48. Clicking an empty
        // slot past the end of the list does nothing.
        if (slotId >= 0 && slotId < 45) {
            int warpIdx = page * 45 + slotId;
            if (warpIdx < displayedWarps.size()) {
                PlayerWarp warp = displayedWarps.get(warpIdx);
                boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
                boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin");
                
                // Only button 1 counts as a right-click; any other button value takes the teleport
                // branch.
                if (button == 1) { // Right click
                    if (isOwner || isAdmin) {
                        // open options GUI
                        player.m_5893_(new SimpleMenuProvider(
                            (containerId, playerInventory, menuPlayer) -> new PlayerWarpOptionsGui(containerId, playerInventory, warp, (ServerPlayer) menuPlayer),
                            Component.m_237113_("Options: " + warp.name)
                        ));
                    } else {
                        // toggle favorite
                        PlayerWarpManager.toggleFavorite(player.m_20194_(), player.m_20148_(), warp);
                        // The refresh redraws the star. When favoritesOnly is on, the warp just
                        // unfavourited also drops out of the list.
                        refreshWarps();
                    }
                } else { // Left click
                    player.m_6915_();
                    // clickable message to confirm teleport
                    String cmd = "/pw tp " + warp.name + " " + warp.ownerName;
                    MutableComponent confirmText = Component.m_237113_("§6[StaffHelper] §aClick here to confirm teleporting to §e" + warp.name + " §7(" + warp.ownerName + ")§a: ")
                        .m_7220_(Component.m_237113_("§e§n[CONFIRM TELEPORT]")
                            .m_130938_(style -> style
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cmd))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to teleport to " + warp.name)))
                            )
                        );
                    player.m_213846_(confirmText);
                }
            }
        } else if (slotId == 45) {
            if (page > 0) {
                page--;
                // refreshWarps redraws, which brings back the Next Page button hidden on the last
                // page.
                refreshWarps();
            }
        } else if (slotId == 47) {
            // sort mode button
            sortMode = sortMode.next();
            refreshWarps();
        } else if (slotId == 48) {
            // search button
            player.m_6915_();
            // The command is suggested rather than run, so the player types the query. searchQuery
            // is final here, so results come from the command, not from this instance.
            MutableComponent searchPrompt = Component.m_237113_("§6[StaffHelper] §aClick here to search player warps: ")
                .m_7220_(Component.m_237113_("§e§n[/pw search <query>]")
                    .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/pw search "))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to type search query")))
                    )
                );
            player.m_213846_(searchPrompt);
        } else if (slotId == 49) {
            // favorites toggle
            favoritesOnly = !favoritesOnly;
            // The page is reset because the filtered list can be much shorter than before.
            page = 0;
            refreshWarps();
        } else if (slotId == 51) {
            // my warps toggle
            myWarpsOnly = !myWarpsOnly;
            page = 0;
            refreshWarps();
        } else if (slotId == 53) {
            if (page < getMaxPages() - 1) {
                page++;
                refreshWarps();
            }
        }
    }
}
