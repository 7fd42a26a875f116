// Stand-in for Minecraft's BlockEntity: a block's extra data; here a chest's 27 slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    public final SimpleContainer items = new SimpleContainer(27);

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    /** Saved with its id and position, as the game writes block entities. */
    public CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        // Writes the block's registry id; Minecraft writes the block entity type's id here, which
        // can differ from the block's.
        tag.m_128359_("id", BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        ListTag list = new ListTag();
        for (int i = 0; i < items.m_6643_(); i++) {
            ItemStack stack = items.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag itemTag = new CompoundTag();
            itemTag.m_128344_("Slot", (byte) i);
            list.add(stack.m_41739_(itemTag));
        }
        tag.m_128365_("Items", list);
        return tag;
    }
}
