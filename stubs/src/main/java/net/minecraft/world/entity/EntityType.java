// Stand-in for Minecraft's EntityType: an entity kind with its shown name.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> f_20532_ = register("player", "Player");
    public static final EntityType<Entity> f_20557_ = register("cow", "Cow");
    public static final EntityType<Entity> f_20501_ = register("zombie", "Zombie");
    public static final EntityType<Entity> f_20461_ = register("item", "Item");

    private final String displayName;

    /**
     * This stub keeps only a display name; Minecraft's EntityType also holds a factory, category
     * and size.
     */
    private EntityType(String displayName) {
        this.displayName = displayName;
    }

    private static EntityType<Entity> register(String id, String displayName) {
        return BuiltInRegistries.f_256780_.register(id, new EntityType<>(displayName));
    }

    public String displayName() {
        return displayName;
    }
}
