// Stand-in for Minecraft's NBT Tag: a value that writes itself as SNBT (toString).
package net.minecraft.nbt;

public interface Tag {
    byte m_7060_();

    Tag m_6426_();
}
