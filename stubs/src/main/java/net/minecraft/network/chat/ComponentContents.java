// Stand-in for Minecraft's ComponentContents: what one node of a chat tree says.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The node's own text, with translations resolved. */
    String text();
}
