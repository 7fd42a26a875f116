package com.ralrenix.jakesessentials.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for ChunkMap to access its private entity map.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Accesses the Int2ObjectMap containing TrackedEntity instances mapped by entity ID.
     * 
     * @return The entity map used by the chunk map to track entities
     */
    @Accessor("entityMap")
    Int2ObjectMap<Object> getEntityMap();
}
