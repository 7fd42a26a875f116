// Stand-in for Minecraft's ChunkHolder: only its loading-failure type is named.
package net.minecraft.server.level;

public class ChunkHolder {
    public interface ChunkLoadingFailure {
    }
}
