// Stand-in for Minecraft's HoverEvent: what hovering over a chat part shows.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> m_130820_() {
        return action;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item");

        private final String name;

        private Action(String name) {
            this.name = name;
        }

        public String m_130827_() {
            return name;
        }
    }

    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) {
            this.stack = stack.m_41777_();
        }

        public ItemStack m_130898_() {
            return stack;
        }
    }
}
