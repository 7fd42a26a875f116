// Stand-in for Minecraft's Mob: a plain animal or monster standing in the world.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, Level level) {
        super(type, level, 10);
    }
}
