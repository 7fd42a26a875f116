/*
 * Provides a chest-style menu base whose container side cannot be changed by the player. The
 * constructor swaps each container slot for one whose two overridden checks return false. The
 * backing ReadOnlyContainer ignores writes and removals unless its flag is raised. On the server,
 * clicks on container slots go to the subclass's onClick, and subclasses change contents only
 * through setItem. After a handled click, and after a quick-move from outside the container, two
 * sync calls on the player's f_36096_ bring the client back in line with the server.
 */
package com.ralrenix.jakesessentials.gui;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class ServerGui extends ChestMenu {
    protected final ServerPlayer player;
    /**
     * Holds rows * 9, the number of container slots. In clicks, slot ids from 0 to size - 1 count
     * as container slots and all higher ids are passed through.
     */
    private final int size;

    public ServerGui(MenuType<?> type, int containerId, Inventory playerInventory, int rows, ServerPlayer player) {
        super(type, containerId, playerInventory, new ReadOnlyContainer(rows * 9), rows);
        this.player = player;
        this.size = rows * 9;

        // Protect all slots in the container
        for (int i = 0; i < size; i++) {
            Slot oldSlot = this.f_38839_.get(i);
            // The new slot keeps the old slot's container index and position, so only the two
            // overridden checks change.
            Slot newSlot = new Slot(this.m_39261_(), oldSlot.m_150661_(), oldSlot.f_40220_, oldSlot.f_40221_) {
                @Override
                public boolean m_8010_(Player pPlayer) {
                    return false;
                }

                @Override
                public boolean m_5857_(ItemStack pStack) {
                    return false;
                }
            };
            // f_40219_ is not a constructor argument, so it is copied by hand to keep the
            // replacement's value equal to the slot it replaces.
            newSlot.f_40219_ = oldSlot.f_40219_;
            this.f_38839_.set(i, newSlot);
        }
    }

    private static class ReadOnlyContainer extends SimpleContainer {
        /**
         * Defaults to false, so every overridden operation below does nothing until setItem raises
         * the flag for a single write.
         */
        private boolean allowModifications = false;

        public ReadOnlyContainer(int size) {
            super(size);
        }

        public void setAllowModifications(boolean allowModifications) {
            this.allowModifications = allowModifications;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            if (allowModifications) {
                super.m_6836_(slot, stack);
            }
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            // While locked, nothing is removed and ItemStack.f_41583_ is returned in place of a
            // real stack.
            return allowModifications ? super.m_7407_(slot, amount) : ItemStack.f_41583_;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            return allowModifications ? super.m_8016_(slot) : ItemStack.f_41583_;
        }

        @Override
        public void m_6211_() {
            if (allowModifications) {
                super.m_6211_();
            }
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            // Reports the flag, so the container accepts stacks only during a setItem write.
            return allowModifications;
        }
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Allow client-side processing for proper item rendering
        if (player.m_9236_().f_46443_) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }

        // Server-side processing
        if (slotId >= 0 && slotId < this.size) {
            onClick(slotId, button, clickType);
            // Force sync as a final safety measure
            if (this.player != null) {
                this.player.f_36096_.m_38946_();
                this.player.f_36096_.m_150429_();
            }
        } else if (clickType == ClickType.QUICK_MOVE) {
            // Prevent quick moving items
            if (this.player != null) {
                this.player.f_36096_.m_38946_();
                this.player.f_36096_.m_150429_();
            }
        } else {
            // Ordinary clicks in the player's own inventory keep the default behaviour.
            super.m_150399_(slotId, button, clickType, player);
        }
    }

    public abstract void onClick(int slot, int button, ClickType clickType);

    // Helper method for child classes to update slots
    protected void setItem(int slot, ItemStack item) {
        // The flag is lowered right after the write so later writes are refused again. Any other
        // container is written directly.
        if (this.m_39261_() instanceof ReadOnlyContainer rc) {
            rc.setAllowModifications(true);
            rc.m_6836_(slot, item);
            rc.setAllowModifications(false);
        } else {
            this.m_39261_().m_6836_(slot, item);
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Always returns f_41583_, so a shift-click transfer never moves anything in either
        // direction.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        // Any slot backed by this menu's container is rejected here. Slots on the player's side
        // fall through to the default check.
        if (slot.f_40218_ == this.m_39261_()) {
            return false;
        }
        return super.m_5882_(stack, slot);
    }
}
