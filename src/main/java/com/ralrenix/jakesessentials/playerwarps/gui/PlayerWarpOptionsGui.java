/*
 * Shows an options menu for one player warp: toggling it private or public, setting its icon from
 * the held item, deleting it with chat confirmation, listing trusted players to remove, and going
 * back to the browser. setupItems fills all 54 slots with background and then draws the buttons,
 * so calling it again after a change fully redraws the menu. The click handlers change the held
 * PlayerWarp directly, call PlayerWarpManager.save, then redraw and report the change in chat.
 */
package com.ralrenix.jakesessentials.playerwarps.gui;

import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.gui.ServerGui;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarp;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarpManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayerWarpOptionsGui extends ServerGui {

    /**
     * The click handlers change this object in place, and each change is followed by
     * PlayerWarpManager.save.
     */
    private final PlayerWarp warp;

    public PlayerWarpOptionsGui(int containerId, Inventory playerInventory, PlayerWarp warp, ServerPlayer player) {
        super(MenuType.f_39962_, containerId, playerInventory, 6, player);
        this.warp = warp;
        setupItems();
    }

    private void setupItems() {
        ItemStack bgGlass = new ItemStack(Items.f_42183_);
        bgGlass.m_41714_(Component.m_237113_(" "));
        // Every slot is overwritten first, so a redraw after removing a trusted player or changing
        // state leaves no old heads or buttons behind.
        for (int i = 0; i < 54; i++) {
            setItem(i, bgGlass);
        }

        // Warp label at slot 4
        ItemStack infoStack = new ItemStack(Items.f_42676_);
        infoStack.m_41714_(Component.m_237113_("§6Warp Options: §e" + warp.name));
        setItem(4, infoStack);

        // Privacy Toggle button (slot 10)
        ItemStack privacyBtn = new ItemStack(warp.isPrivate ? Items.f_41978_ : Items.f_41966_);
        privacyBtn.m_41714_(Component.m_237113_("§6Visibility: " + (warp.isPrivate ? "§cPrivate" : "§aPublic")));
        CompoundTag privacyDisplay = privacyBtn.m_41698_("display");
        ListTag privacyLore = new ListTag();
        privacyLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(warp.isPrivate ? "§7Click to make this warp PUBLIC" : "§7Click to make this warp PRIVATE"))));
        privacyDisplay.m_128365_("Lore", privacyLore);
        setItem(10, privacyBtn);

        // Custom Icon Item button (slot 11)
        ItemStack iconBtn = new ItemStack(Items.f_42617_);
        iconBtn.m_41714_(Component.m_237113_("§6Set Display Icon"));
        CompoundTag iconDisplay = iconBtn.m_41698_("display");
        ListTag iconLore = new ListTag();
        iconLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§7Hold an item in main hand and click"))));
        // A null icon id is shown as "default", which matches the fallback icon the browser uses.
        iconLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§7Current: §e" + (warp.iconItem != null ? warp.iconItem : "default")))));
        iconDisplay.m_128365_("Lore", iconLore);
        setItem(11, iconBtn);

        // Delete button (slot 16)
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        // The delete button appears for the owner or for holders of either permission; the click
        // handler checks the same rule again before acting.
        boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin") || Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.del.others");
        if (isOwner || isAdmin) {
            ItemStack delBtn = new ItemStack(Items.f_42153_);
            delBtn.m_41714_(Component.m_237113_("§cDelete Warp"));
            CompoundTag deleteDisplay = delBtn.m_41698_("display");
            ListTag deleteLore = new ListTag();
            deleteLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§7Click to delete this player warp."))));
            deleteDisplay.m_128365_("Lore", deleteLore);
            setItem(16, delBtn);
        }

        // Trusted player section label at slot 18
        ItemStack labelHead = new ItemStack(Items.f_42680_);
        labelHead.m_41714_(Component.m_237113_("§6Trusted Players List"));
        setItem(18, labelHead);

        // Display trusted players (starting on row 3, slots 19 to 44)
        if (warp.trustedPlayers != null && !warp.trustedPlayers.isEmpty()) {
            int slot = 19;
            for (Map.Entry<String, String> entry : warp.trustedPlayers.entrySet()) {
                // Heads fill slots 19 to 44, so at most 26 trusted players are shown and any
                // further entries are not displayed.
                if (slot >= 45) break;
                String uuidStr = entry.getKey();
                String name = entry.getValue();

                ItemStack head = new ItemStack(Items.f_42680_);
                head.m_41714_(Component.m_237113_("§a" + name));
                CompoundTag headTag = head.m_41698_("display");
                ListTag headLore = new ListTag();
                headLore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("§cRight-Click to untrust / remove"))));
                headTag.m_128365_("Lore", headLore);

                // Set skull owner name and id
                CompoundTag skullOwner = new CompoundTag();
                skullOwner.m_128359_("Name", name);
                skullOwner.m_128359_("Id", uuidStr);
                // SkullOwner goes in the item's root tag, beside display, with the stored name and
                // UUID string.
                head.m_41784_().m_128365_("SkullOwner", skullOwner);
                
                setItem(slot, head);
                slot++;
            }
        }

        // Back button (slot 45)
        ItemStack backBtn = new ItemStack(Items.f_42412_);
        backBtn.m_41714_(Component.m_237113_("§aBack to Player Warps"));
        setItem(45, backBtn);
    }

    @Override
    public void onClick(int slotId, int button, ClickType clickType) {
        if (slotId == 10) {
            // Toggle Private
            warp.isPrivate = !warp.isPrivate;
            PlayerWarpManager.save(player.m_20194_());
            setupItems();
            player.m_213846_(Component.m_237113_("§6[StaffHelper] §aWarp §e" + warp.name + " §ais now " + (warp.isPrivate ? "§cPRIVATE" : "§aPUBLIC")));
        } else if (slotId == 11) {
            // Set icon item from player's hand
            ItemStack mainHand = player.m_21205_();
            // With an empty hand the handler only warns and returns, so the icon is left as it
            // was.
            if (mainHand.m_41619_()) {
                player.m_213846_(Component.m_237113_("§cYou must hold an item in your main hand to set it as warp icon!"));
                return;
            }
            // The icon is stored as the held item's registry key string, which PlayerWarpGui later
            // reads back through ResourceLocation. If there is no key, nothing changes and no
            // message is sent.
            ResourceLocation loc = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_());
            if (loc != null) {
                warp.iconItem = loc.toString();
                PlayerWarpManager.save(player.m_20194_());
                setupItems();
                player.m_213846_(Component.m_237113_("§6[StaffHelper] §aWarp §e" + warp.name + " §adisplay icon updated to: §e" + warp.iconItem));
            }
        } else if (slotId == 16) {
            // Delete warp
            boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
            boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin") || Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.del.others");
            if (isOwner || isAdmin) {
                player.m_6915_();
                // Deleting needs a second step: the chat link runs the delete command with warp
                // name, owner name and a trailing "confirm".
                String confirmCmd = "/pw del " + warp.name + " " + warp.ownerName + " confirm";
                MutableComponent text = Component.m_237113_("§6[StaffHelper] §aAre you sure you want to delete player warp §e" + warp.name + " §7(" + warp.ownerName + ")§a? ")
                    .m_7220_(Component.m_237113_("§c§n[CLICK TO CONFIRM DELETE]")
                        .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to delete " + warp.name)))
                        )
                    );
                player.m_213846_(text);
            }
        } else if (slotId >= 19 && slotId < 45) {
            // Right click to remove trusted player
            if (button == 1 && warp.trustedPlayers != null && !warp.trustedPlayers.isEmpty()) {
                // The slot maps to the entry's position in the map's iteration order, so slot 21
                // is the third entry. This relies on the map iterating in the same order at click
                // time as when the heads were drawn.
                int targetIndex = slotId - 19;
                List<Map.Entry<String, String>> entries = new ArrayList<>(warp.trustedPlayers.entrySet());
                if (targetIndex < entries.size()) {
                    Map.Entry<String, String> targetEntry = entries.get(targetIndex);
                    warp.trustedPlayers.remove(targetEntry.getKey());
                    PlayerWarpManager.save(player.m_20194_());
                    setupItems();
                    player.m_213846_(Component.m_237113_("§6[StaffHelper] §aRemoved §e" + targetEntry.getValue() + " §afrom trust list for warp §e" + warp.name));
                }
            }
        } else if (slotId == 45) {
            // Back button
            player.m_5893_(new SimpleMenuProvider(
                (containerId, playerInventory, menuPlayer) -> new PlayerWarpGui(containerId, playerInventory, (ServerPlayer) menuPlayer, null),
                Component.m_237113_("Player Warps")
            ));
        }
    }
}
