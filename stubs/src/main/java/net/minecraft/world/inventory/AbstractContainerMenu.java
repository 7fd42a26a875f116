// Stand-in for Minecraft's AbstractContainerMenu: slots, the carried stack and slot clicks.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.f_38840_ = containerId;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public abstract boolean m_6875_(Player player);

    public abstract ItemStack m_7648_(Player player, int index);

    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** Left click picks up, places or swaps the whole stack; right click half or one; shift moves. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Minecraft drops the carried stack for id -999, a click outside the window; here that and
        // every click type but PICKUP and QUICK_MOVE do nothing, and QUICK_MOVE runs once instead
        // of repeating while the same item keeps moving.
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (slot.m_8010_(player)) m_7648_(player, slotId);
            return;
        }
        if (clickType != ClickType.PICKUP) return;
        ItemStack inSlot = slot.m_7993_();
        if (carried.m_41619_()) {
            if (inSlot.m_41619_() || !slot.m_8010_(player)) return;
            int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
            carried = slot.m_6201_(amount);
            if (slot.m_7993_().m_41619_()) slot.m_5852_(ItemStack.f_41583_);
            slot.m_6654_();
        } else if (slot.m_5857_(carried)) {
            if (inSlot.m_41619_()) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                slot.m_5852_(carried.m_41620_(Math.min(amount, slot.m_5866_(carried))));
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                int amount = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
                inSlot.m_41769_(Math.max(0, amount));
                carried.m_41774_(Math.max(0, amount));
                slot.m_6654_();
            } else if (slot.m_8010_(player)) {
                ItemStack swapped = inSlot;
                slot.m_5852_(carried);
                carried = swapped;
            }
            if (carried.m_41619_()) carried = ItemStack.f_41583_;
        }
    }

    /** Moves a stack into the slots start..end-1, merging first; true when anything moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        int before = stack.m_41613_();
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack inSlot = slot.m_7993_();
                if (pass == 0 && !inSlot.m_41619_() && ItemStack.m_150942_(inSlot, stack)) {
                    int moved = Math.min(stack.m_41613_(), slot.m_5866_(stack) - inSlot.m_41613_());
                    if (moved > 0) {
                        inSlot.m_41769_(moved);
                        stack.m_41774_(moved);
                        slot.m_6654_();
                    }
                } else if (pass == 1 && inSlot.m_41619_() && slot.m_5857_(stack)) {
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                }
            }
        }
        return stack.m_41613_() != before;
    }

    /** Gives the carried stack back to the player when the menu closes. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            // What does not fit is lost once carried is cleared; Minecraft drops the leftover, or
            // the whole stack when the player is dead or disconnected.
            player.m_150109_().m_36054_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    /** The client here reads the slots directly, so there is nothing to send. */
    public void m_38946_() {
    }

    public void m_150429_() {
    }
}
