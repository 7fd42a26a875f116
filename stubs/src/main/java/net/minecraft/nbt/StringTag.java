// Stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag m_129297_(String value) {
        return new StringTag(value);
    }

    public byte m_7060_() {
        return 8;
    }

    public Tag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        return m_129303_(value);
    }

    /** Quotes a string for SNBT. */
    public static String m_129303_(String text) {
        // Always double-quotes, while Minecraft may single-quote instead.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
