// Stand-in for Minecraft's ChunkAccess: a 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    protected final Level level;
    private final int chunkX;
    private final int chunkZ;

    protected ChunkAccess(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The absolute Y of the top non-air block of the column at local x, z (0..15). */
    public int m_5885_(Heightmap.Types type, int localX, int localZ) {
        int x = chunkX * 16 + localX, z = chunkZ * 16 + localZ;
        for (int y = m_141937_() + 383; y > m_141937_(); y--) {
            if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) return y;
        }
        return m_141937_();
    }

    public int m_141937_() {
        return level.m_141937_();
    }
}
