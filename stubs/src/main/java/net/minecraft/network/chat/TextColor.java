// Stand-in for Minecraft's TextColor: an RGB colour, named where it is a formatting colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor m_131270_(ChatFormatting format) {
        return new TextColor(format.color, format.name().toLowerCase());
    }

    /** Parses "#rrggbb" or a formatting name; null when unreadable. */
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return new TextColor(Integer.parseInt(text.substring(1), 16), null);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.m_126761_() && format.name().equalsIgnoreCase(text)) return m_131270_(format);
        }
        return null;
    }

    @Override
    public String toString() {
        return name != null ? name : String.format("#%06X", value);
    }
}
