// Stand-in for Minecraft's Blocks: the block kinds of this stand-in game.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class Blocks {
    public static final Block f_50016_ = register("air", false, false);
    public static final Block f_50069_ = register("stone", true, false);
    public static final Block f_50493_ = register("dirt", true, false);
    public static final Block f_50440_ = register("grass_block", true, false);
    public static final Block f_50752_ = register("bedrock", true, false);
    public static final Block f_50134_ = register("netherrack", true, false);
    public static final Block f_50259_ = register("end_stone", true, false);
    public static final Block f_49991_ = register("lava", false, true);
    public static final Block f_50083_ = register("fire", false, false);
    public static final Block f_50084_ = register("soul_fire", false, false);
    public static final Block f_50683_ = register("campfire", true, false);
    public static final Block f_50684_ = register("soul_campfire", true, false);
    public static final Block f_50450_ = register("magma_block", true, false);
    public static final Block f_50685_ = register("sweet_berry_bush", false, false);
    public static final Block f_50070_ = register("wither_rose", false, false);
    public static final Block f_50128_ = register("cactus", true, false);
    public static final Block f_152499_ = register("powder_snow", false, false);
    public static final Block f_152588_ = register("pointed_dripstone", true, false);
    static {
        register("water", false, true);
        register("chest", new Block(true, false, true));
        for (String id : new String[] {"diamond_ore", "deepslate_diamond_ore", "ancient_debris", "emerald_ore", "deepslate_emerald_ore",
                "nether_gold_ore", "iron_ore", "gold_ore", "coal_ore", "cobblestone", "oak_planks", "oak_log", "glass", "sand"}) {
            register(id, true, false);
        }
    }

    private static Block register(String id, boolean solid, boolean fluid) {
        return register(id, new Block(solid, fluid, false));
    }

    /** Every block but air is an item too (air's item is Items.f_41852_). */
    private static Block register(String id, Block block) {
        // Fire, soul fire, lava and water each get a 64-stack item here too, while in Minecraft
        // they have no item of their own and asItem gives air.
        if (!id.equals("air")) BuiltInRegistries.f_257033_.register(id, new Item(64));
        return BuiltInRegistries.f_256975_.register(id, block);
    }
}
