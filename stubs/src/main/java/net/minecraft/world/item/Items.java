// Stand-in for Minecraft's Items: the item kinds of this stand-in game (blocks add their own).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item f_41852_ = register("air", 64);
    public static final Item f_42183_ = register("gray_stained_glass_pane", 64);
    public static final Item f_42412_ = register("arrow", 64);
    public static final Item f_42155_ = register("hopper", 64);
    public static final Item f_42522_ = register("oak_sign", 16);
    public static final Item f_42686_ = register("nether_star", 64);
    public static final Item f_42402_ = register("gold_ingot", 64);
    public static final Item f_42680_ = register("player_head", 64);
    public static final Item f_42676_ = register("book", 64);
    public static final Item f_42545_ = register("iron_bars", 64);
    public static final Item f_42584_ = register("ender_pearl", 16);
    public static final Item f_41978_ = register("red_dye", 64);
    public static final Item f_41966_ = register("lime_dye", 64);
    public static final Item f_42617_ = register("item_frame", 64);
    public static final Item f_42153_ = register("barrier", 64);

    static {
        for (String id : new String[] {"diamond", "iron_ingot", "emerald", "coal", "stick", "bread", "apple", "cobblestone_slab", "torch", "string"}) {
            register(id, 64);
        }
        for (String id : new String[] {"diamond_sword", "diamond_pickaxe", "iron_sword", "bow", "diamond_helmet", "diamond_chestplate",
                "diamond_leggings", "diamond_boots", "shield", "water_bucket"}) {
            register(id, 1);
        }
        // Blocks register their items as they load.
        Blocks.f_50069_.m_49966_();
    }

    /**
     * Every kind here is a plain Item with just an id and a stack limit; in Minecraft, kinds such
     * as hopper and iron_bars are block items, and tools carry durability.
     */
    private static Item register(String id, int maxStackSize) {
        return BuiltInRegistries.f_257033_.register(id, new Item(maxStackSize));
    }

    public static Item byId(ResourceLocation id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        return item != null ? item : f_41852_;
    }
}
