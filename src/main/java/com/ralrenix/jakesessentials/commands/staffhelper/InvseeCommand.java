/*
 * Opens a chest-style menu that lets staff view a player's live inventory: either the 36 main and
 * hotbar slots, or the armor and offhand with filler items. MainInventoryContainer and
 * ArmorContainer hold no items of their own; every read and write goes straight to the target's
 * Inventory lists, so changes show up at once on both sides. InvseeMenu wraps one of these
 * containers, and without the edit permission it swaps the container slots for read-only ones and
 * cancels clicks, quick moves and pick-all merges. The edit permission is checked once, when the
 * menu opens.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class InvseeCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("invsee")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.invsee"))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(ctx -> executeInvsee(ctx, false))
                .then(Commands.m_82127_("armor")
                    .executes(ctx -> executeInvsee(ctx, true))
                )
            );
    }

    /**
     * The target must be an online player chosen by the entity argument, and the caller must be a
     * player, because the menu is opened for the source player.
     */
    private static int executeInvsee(CommandContext<CommandSourceStack> ctx, boolean armorOnly) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer staffPlayer = src.m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // canEdit is captured when the menu opens and the menu lambdas close over it, so granting
        // or revoking the permission later has no effect on a menu that is already open.
        boolean canEdit = Permissions.admin(src, "jakesessentials.staffhelper.invsee.edit");
        String targetName = target.m_7755_().getString();

        // Armor view is a single row; the main view shows the 36 inventory slots in four rows
        if (armorOnly) {
            ArmorContainer armorContainer = new ArmorContainer(target.m_150109_());
            staffPlayer.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new InvseeMenu(MenuType.f_39957_, id, inv, armorContainer, 1, canEdit),
                Component.m_237113_(targetName + "'s Armor")
            ));
        } else {
            MainInventoryContainer mainInvContainer = new MainInventoryContainer(target.m_150109_());
            staffPlayer.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new InvseeMenu(MenuType.f_39960_, id, inv, mainInvContainer, 4, canEdit),
                Component.m_237113_(targetName + "'s Inventory")
            ));
        }

        return 1;
    }

    /**
     * The container is laid out over the first rows*9 menu slots, followed by the staff player's
     * own inventory, which this class leaves as normal slots.
     */
    public static class InvseeMenu extends ChestMenu {
        private final boolean canEdit;

        public InvseeMenu(MenuType<?> type, int id, Inventory playerInv, Container container, int rows, boolean canEdit) {
            super(type, id, playerInv, container, rows);
            this.canEdit = canEdit;
            
            // If they can't edit, we MUST intercept movement, shift-clicks, and put nothing.
            // But we DO want to preserve the visual slots.
            int containerSize = rows * 9;
            for (int i = 0; i < containerSize; i++) {
                // Only the container slots are visited; the loop stops at rows*9, so the viewer's
                // own inventory slots keep their default behavior.
                Slot oldSlot = this.f_38839_.get(i);
                int slotIndex = i; // index within container
                
                // If it's an armor slot display (the border panels at index 5,6,7,8), we add a locked slot
                boolean isArmorBorderSlot = rows == 1 && slotIndex >= 5; 
                
                if (!canEdit || isArmorBorderSlot) {
                    // Create a replacement slot that is read-only
                    Slot newSlot = new Slot(oldSlot.f_40218_, oldSlot.m_150661_(), oldSlot.f_40220_, oldSlot.f_40221_) {
                        @Override
                        public boolean m_8010_(Player player) {
                            return false;
                        }
                        @Override
                        public boolean m_5857_(ItemStack stack) {
                            return false;
                        }
                    };
                    // Copy over the slot's index within the menu
                    newSlot.f_40219_ = oldSlot.f_40219_;
                    // Replace in list
                    this.f_38839_.set(i, newSlot);
                }
            }
        }

        @Override
        public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            // If they have edit permission, allow normal clicking unless they hit a border slot in the armor view
            boolean isArmorBorderSlot = (this.m_39261_() instanceof ArmorContainer) && slotId >= 5 && slotId < 9;
            
            // Without edit permission every click is refused, including clicks in the viewer's own
            // inventory part of the menu and clicks outside any slot.
            if (canEdit && !isArmorBorderSlot) {
                super.m_150399_(slotId, button, clickType, player);
            } else {
            // If read-only, explicitly cancel any state changes
                this.m_38946_();
                // Instead of running the click, the update calls are made on this menu and, for a
                // server player, on that player's own inventory menu, so no item moves on the
                // server.
                this.m_150429_();
                if (player instanceof ServerPlayer sp) {
                    sp.f_36095_.m_38946_(); 
                    sp.f_36095_.m_150429_();
                }
            }
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            // Returning the empty stack stops shift-click transfers in either direction when the
            // viewer cannot edit.
            if (!canEdit) return ItemStack.f_41583_;
            return super.m_7648_(player, index);
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // Returning false keeps double-click gathering from pulling items out of the viewed
            // inventory.
            if (!canEdit) return false;
            return super.m_5882_(stack, slot);
        }
    }

    /**
     * Shows 36 slots by index remapping over the target's item list, with no copy, so items taken
     * here leave the target's inventory directly.
     */
    public static class MainInventoryContainer implements Container {
        private final Inventory targetInv;

        public MainInventoryContainer(Inventory targetInv) {
            this.targetInv = targetInv;
        }

        @Override
        public int m_6643_() { return 36; }

        @Override
        public boolean m_7983_() {
            // Only the 36 viewed slots count; armor and offhand are not part of this view.
            for (int i = 0; i < 36; i++) {
                if (!m_8020_(i).m_41619_()) return false;
            }
            return true;
        }

        // Slots 0-26 show the main inventory, slots 27-35 the hotbar
        @Override
        public ItemStack m_8020_(int slot) {
            if (slot >= 0 && slot < 27) {
                // The mapping puts the hotbar last: view slot 0 reads list index 9, and view slot
                // 30 reads list index 3. Slots outside 0 to 35 read as empty.
                return targetInv.f_35974_.get(slot + 9);
            } else if (slot >= 27 && slot < 36) {
                return targetInv.f_35974_.get(slot - 27);
            }
            return ItemStack.f_41583_;
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack itemStack = m_8020_(slot);
            if (itemStack.m_41619_()) return ItemStack.f_41583_;
            // The split takes items out of the live stack in the target's list; if that empties
            // it, the slot is set to the empty stack.
            ItemStack split = itemStack.m_41620_(amount);
            if (itemStack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
            m_6596_();
            return split;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack itemStack = m_8020_(slot);
            if (itemStack.m_41619_()) return ItemStack.f_41583_;
            // The whole stack is returned and the slot is emptied, so the caller now owns the item
            // that left the target's inventory.
            m_6836_(slot, ItemStack.f_41583_);
            m_6596_();
            return itemStack;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            // This uses the same remapping as reading, so slots that can be read and written
            // always match; an out-of-range slot is ignored, though the change is still marked.
            if (slot >= 0 && slot < 27) {
                targetInv.f_35974_.set(slot + 9, stack);
            } else if (slot >= 27 && slot < 36) {
                targetInv.f_35974_.set(slot - 27, stack);
            }
            m_6596_();
        }

        @Override
        public void m_6596_() {
            targetInv.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // No distance check: the view stays usable until the target leaves the game, so edits
            // never reach a player object that is gone.
            return !targetInv.f_35978_.m_213877_();
        }

        @Override
        public void m_6211_() {
            // Clearing goes through the remapped setter, so only the 36 viewed slots are emptied,
            // never armor or offhand.
            for(int i=0; i<36; i++) {
                m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Maps a nine-slot row onto the target's four armor entries and the first offhand entry,
     * filling the rest with filler items that cannot be taken or replaced.
     */
    public static class ArmorContainer implements Container {
        private final Inventory targetInv;
        /**
         * One shared filler item is built once; reads hand out copies, so nothing done to a
         * displayed copy can change the shared instance.
         */
        private static final ItemStack BORDER_PANE = createBorderPane();
        
        private static ItemStack createBorderPane() {
            ItemStack stack = new ItemStack(Items.f_42183_);
            stack.m_41714_(Component.m_237113_(""));
            return stack;
        }

        public ArmorContainer(Inventory targetInv) {
            this.targetInv = targetInv;
        }

        @Override
        public int m_6643_() { return 9; }

        @Override
        public boolean m_7983_() {
            // Only the five real slots are checked; the filler slots never make the row count as
            // non-empty.
            for (int i = 0; i < 5; i++) {
                if (!m_8020_(i).m_41619_()) return false;
            }
            return true;
        }

        // Slots 0-3 show the armor, slot 4 the offhand, slots 5-8 are border panes
        @Override
        public ItemStack m_8020_(int slot) {
            if (slot >= 0 && slot < 4) {
                return targetInv.f_35975_.get(slot);
            } else if (slot == 4) {
                return targetInv.f_35976_.get(0);
            } else if (slot >= 5 && slot < 9) {
                return BORDER_PANE.m_41777_();
            }
            return ItemStack.f_41583_;
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            // Filler slots 5 and up give nothing, so they cannot be split or taken even if a click
            // reaches the container.
            if (slot >= 5) return ItemStack.f_41583_;
            ItemStack itemStack = m_8020_(slot);
            if (itemStack.m_41619_()) return ItemStack.f_41583_;
            ItemStack split = itemStack.m_41620_(amount);
            if (itemStack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
            m_6596_();
            return split;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            // This blocks removing the filler in the same way as the split path.
            if (slot >= 5) return ItemStack.f_41583_;
            ItemStack itemStack = m_8020_(slot);
            if (itemStack.m_41619_()) return ItemStack.f_41583_;
            m_6836_(slot, ItemStack.f_41583_);
            m_6596_();
            return itemStack;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            // Writes to slots 5 to 8 are dropped, but the change is still marked.
            if (slot >= 0 && slot < 4) {
                targetInv.f_35975_.set(slot, stack);
            } else if (slot == 4) {
                targetInv.f_35976_.set(0, stack);
            }
            m_6596_();
        }

        @Override
        public void m_6596_() {
            targetInv.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            return !targetInv.f_35978_.m_213877_();
        }

        @Override
        public void m_6211_() {
            // Do not clear border panes regardless
            for(int i=0; i<4; i++) {
                // This clears the lists directly, not through the setter: armor entries 0 to 3 and
                // offhand entry 0.
                targetInv.f_35975_.set(i, ItemStack.f_41583_);
            }
             targetInv.f_35976_.set(0, ItemStack.f_41583_);
             m_6596_();
        }
    }
}
