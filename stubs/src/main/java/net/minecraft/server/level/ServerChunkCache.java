// Stand-in for Minecraft's ServerChunkCache: which chunks are loaded; loading one is instant here.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Chunks load at once on request and never unload; m_8431_ returns a completed future and ignores
 * the status and its load flag.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, LevelChunk> loaded = new HashMap<>();
    public final ChunkMap f_8325_;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
    }

    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return loaded.get(key(chunkX, chunkZ));
    }

    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(Either.left(load(chunkX, chunkZ)));
    }

    public LevelChunk load(int chunkX, int chunkZ) {
        return loaded.computeIfAbsent(key(chunkX, chunkZ), k -> new LevelChunk(level, chunkX, chunkZ));
    }

    private static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }
}
