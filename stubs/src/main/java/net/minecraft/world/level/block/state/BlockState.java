// Stand-in for Minecraft's BlockState: one state per block kind here.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        // Only plain air counts here; Minecraft also counts cave air and void air.
        return block == Blocks.f_50016_;
    }

    public FluidState m_60819_() {
        return block.fluid ? FluidState.FULL : FluidState.EMPTY;
    }

    public VoxelShape m_60742_(Level level, BlockPos pos, CollisionContext context) {
        return block.solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
