// Stand-in for Forge's ForgeRegistries: items, blocks and sounds by id.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public class ForgeRegistries {
    static {
        Items.f_41852_.m_41459_();
        SoundEvents.f_12216_.m_203334_();
    }

    /**
     * Wraps vanilla built-in registries directly; Forge uses its own ForgeRegistry objects.
     */
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<Block> BLOCKS = new IForgeRegistry<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new IForgeRegistry<>(BuiltInRegistries.f_256894_);
}
