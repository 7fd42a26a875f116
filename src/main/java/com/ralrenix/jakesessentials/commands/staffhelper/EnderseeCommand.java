/*
 * Provides /endersee, which lets staff open another online player's ender chest. The command wraps
 * the target's ender chest in EnderChestContainerWrapper and shows it through EnderseeMenu, a
 * three-row chest menu that is read-only unless the staff member also holds the edit permission.
 * In read-only mode the chest slots refuse pickup and placement. Clicks, shift-clicks and pick-all
 * gathering are refused as well, and the screens are resynced so the client keeps showing the
 * unchanged contents.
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

public class EnderseeCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("endersee")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.endersee"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(EnderseeCommand::executeEndersee));
    }

    private static int executeEndersee(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer staffPlayer = src.m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        // Edit rights are decided once here and stay fixed for the life of the opened menu.
        boolean canEdit = Permissions.admin(src, "jakesessentials.staffhelper.endersee.edit");
        String targetName = target.m_7755_().getString();

        Container enderChest = new EnderChestContainerWrapper(target.m_36327_(), target);

        // The staff source must be a player, which the getter above enforces; the generic 9x3 type
        // and three rows match the 27 ender chest slots.
        staffPlayer.m_5893_(new SimpleMenuProvider(
                (containerId, playerInventory, p) -> new EnderseeMenu(
                        MenuType.f_39959_,
                        containerId, 
                        playerInventory, 
                        enderChest, 
                        3, 
                        canEdit
                ),
                Component.m_237113_(targetName + "'s Ender Chest")
        ));

        return 1;
    }

    /**
     * Chest menu whose slot rules and click handling depend on the canEdit flag given at
     * construction.
     */
    public static class EnderseeMenu extends ChestMenu {
        private final boolean canEdit;

        public EnderseeMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows, boolean canEdit) {
            super(type, containerId, playerInventory, container, rows);
            this.canEdit = canEdit;
            if (!canEdit) {
                // Swap the chest slots for read-only copies at the same positions
                int containerSize = rows * 9;
                // The chest slots are the first rows*9 entries, here 0 to 26; the player's
                // inventory slots after them stay unchanged.
                for (int i = 0; i < containerSize; i++) {
                    Slot oldSlot = this.f_38839_.get(i);
                    Slot newSlot = new Slot(
                            oldSlot.f_40218_,
                            oldSlot.m_150661_(),
                            oldSlot.f_40220_,
                            oldSlot.f_40221_
                    ) {
                        @Override
                        public boolean m_8010_(Player pPlayer) {
                            return false;
                        }
                        @Override
                        public boolean m_5857_(ItemStack pStack) {
                            return false;
                        }
                    };
                    // The slot's position in the menu list is copied over because the constructor
                    // does not set it, and syncing relies on that index.
                    newSlot.f_40219_ = oldSlot.f_40219_;
                    this.f_38839_.set(i, newSlot);
                }
            }
        }

        @Override
        public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
            if (!canEdit) {
                // Reject the click and resync both menus so the client reverts it
                this.m_38946_();
                this.m_150429_();
                // The player's own inventory menu is resynced too, so the cursor and inventory on
                // the client match the server again.
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.f_36095_.m_38946_();
                    serverPlayer.f_36095_.m_150429_();
                }
                return;
            }
            super.m_150399_(slotId, button, clickType, player);
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            if (!canEdit) {
                // Returning an empty stack ends the shift-click transfer, so nothing moves.
                return ItemStack.f_41583_;
            }
            return super.m_7648_(player, index);
        }

        @Override
        public boolean m_5882_(ItemStack stack, Slot slot) {
            // This stops double-click gathering from pulling items out of the chest.
            if (!canEdit) return false;
            return super.m_5882_(stack, slot);
        }
    }

    /**
     * Container that forwards every call to the target's ender chest and marks that chest as
     * changed after each change made through it.
     */
    public static class EnderChestContainerWrapper implements Container {
        private final Container delegate;
        private final Player owner;

        public EnderChestContainerWrapper(Container delegate, Player owner) {
            this.delegate = delegate;
            this.owner = owner;
        }

        @Override
        public int m_6643_() {
            return this.delegate.m_6643_();
        }

        @Override
        public boolean m_7983_() {
            return this.delegate.m_7983_();
        }

        @Override
        public ItemStack m_8020_(int slot) {
            return this.delegate.m_8020_(slot);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            ItemStack stack = this.delegate.m_7407_(slot, amount);
            m_6596_();
            return stack;
        }

        @Override
        public ItemStack m_8016_(int slot) {
            ItemStack stack = this.delegate.m_8016_(slot);
            m_6596_();
            return stack;
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            this.delegate.m_6836_(slot, stack);
            m_6596_();
        }

        @Override
        public void m_6596_() {
            this.delegate.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // Allow the Staff Player to open/view it even if they aren't near it, while its owner
            // is still in the game
            return !owner.m_213877_();
        }

        @Override
        public void m_6211_() {
            // Clearing empties the owner's real ender chest, not a copy.
            this.delegate.m_6211_();
            m_6596_();
        }
    }
}
