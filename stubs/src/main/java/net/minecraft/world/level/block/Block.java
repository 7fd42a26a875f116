// Stand-in for Minecraft's Block: a block kind, solid or not, fluid or not.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    public final boolean solid;
    public final boolean fluid;
    public final boolean container;
    /**
     * One state per block here; in Minecraft a block has a state for each combination of its
     * properties.
     */
    private final BlockState defaultState = new BlockState(this);

    public Block(boolean solid, boolean fluid, boolean container) {
        this.solid = solid;
        this.fluid = fluid;
        this.container = container;
    }

    public BlockState m_49966_() {
        return defaultState;
    }

    @Override
    public Item m_5456_() {
        return Items.byId(BuiltInRegistries.f_256975_.m_7981_(this));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
