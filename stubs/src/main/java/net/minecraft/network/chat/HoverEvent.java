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

    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>();
        public static final Action<ItemStackInfo> f_130832_ = new Action<>();

        private Action() {
        }
    }

    public record ItemStackInfo(ItemStack stack) {
    }
}
