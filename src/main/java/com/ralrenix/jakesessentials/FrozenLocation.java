package com.ralrenix.jakesessentials;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Where a frozen player is held: position, rotation and dimension when the freeze began.
 */
public class FrozenLocation {
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    public final ResourceKey<Level> dimension;

    public FrozenLocation(double x, double y, double z, float yaw, float pitch, ResourceKey<Level> dimension) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.dimension = dimension;
    }
}
