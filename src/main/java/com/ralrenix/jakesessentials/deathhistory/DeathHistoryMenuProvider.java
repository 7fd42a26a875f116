/*
 * Shows one stored death inventory as a six-row chest screen titled with the death id and player
 * name. The menu method fills a fresh container from the NBT that DeathHistoryManager.logDeath
 * wrote, putting each item back by its Slot tag.
 */
package com.ralrenix.jakesessentials.deathhistory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class DeathHistoryMenuProvider implements MenuProvider {
    private final String targetName;
    private final int deathId;
    private final CompoundTag inventoryNbt;

    public DeathHistoryMenuProvider(String targetName, int deathId, CompoundTag inventoryNbt) {
        this.targetName = targetName;
        this.deathId = deathId;
        this.inventoryNbt = inventoryNbt;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_("Death #" + deathId + " - " + targetName);
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        // 54 slots give one container slot for each stored index from 0 to 53; entries with any
        // other Slot value are dropped by the bounds check below.
        SimpleContainer container = new SimpleContainer(54); // 6 rows of 9 slots

        // A null tag, or one without an Inventory entry, opens an empty chest.
        if (inventoryNbt != null && inventoryNbt.m_128441_("Inventory")) {
            ListTag list = inventoryNbt.m_128437_("Inventory", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.m_128728_(i);
                int slot = itemTag.m_128451_("Slot");
                ItemStack stack = ItemStack.m_41712_(itemTag);
                if (slot >= 0 && slot < container.m_6643_()) {
                    container.m_6836_(slot, stack);
                }
            }
        }

        return new ChestMenu(MenuType.f_39962_, containerId, playerInventory, container, 6);
    }
}
