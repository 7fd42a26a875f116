// Stand-in for Minecraft's ChunkStatus: how far a chunk is generated; here only full chunks.
package net.minecraft.world.level.chunk;

public class ChunkStatus {
    public static final ChunkStatus f_62326_ = new ChunkStatus();
    public static final ChunkStatus f_62319_ = f_62326_;
}
