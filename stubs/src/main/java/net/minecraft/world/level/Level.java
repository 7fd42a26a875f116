// Stand-in for Minecraft's Level: a dimension's blocks, block entities, border and sounds.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end"));

    /**
     * Always false in this stub, so m_5776_ always reports a server level; in Minecraft the
     * constructor sets it, and client levels have it true.
     */
    public final boolean f_46443_ = false;
    private final ResourceKey<Level> dimension;
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public abstract MinecraftServer m_7654_();

    public abstract int m_141937_();

    public abstract BlockState m_8055_(BlockPos pos);

    public abstract BlockEntity m_7702_(BlockPos pos);

    public abstract boolean m_46597_(BlockPos pos, BlockState state);

    public abstract boolean m_7967_(Entity entity);

    public abstract void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);
}
