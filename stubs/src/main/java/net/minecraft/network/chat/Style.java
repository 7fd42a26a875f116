// Stand-in for Minecraft's Style: colour, decorations, click and hover of a chat node.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null);

    public final TextColor color;
    public final Boolean bold;
    public final Boolean italic;
    public final ClickEvent clickEvent;
    public final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    public Style m_131142_(ClickEvent click) {
        return new Style(color, bold, italic, click, hoverEvent);
    }

    public Style m_131144_(HoverEvent hover) {
        return new Style(color, bold, italic, clickEvent, hover);
    }

    public Style m_131148_(TextColor textColor) {
        return new Style(textColor, bold, italic, clickEvent, hoverEvent);
    }

    public Style m_131140_(ChatFormatting format) {
        return m_131157_(format);
    }

    public Style m_131155_(Boolean value) {
        return new Style(color, value, italic, clickEvent, hoverEvent);
    }

    public Style m_131157_(ChatFormatting format) {
        return switch (format) {
            case BOLD -> m_131155_(true);
            case ITALIC -> new Style(color, bold, true, clickEvent, hoverEvent);
            case RESET -> f_131099_;
            default -> format.m_126761_() ? m_131148_(TextColor.m_131270_(format)) : this;
        };
    }

    /** This style over a parent: values set here win. */
    public Style m_131146_(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
