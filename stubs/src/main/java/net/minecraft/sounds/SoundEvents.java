// Stand-in for Minecraft's SoundEvents: the registered sounds of this stand-in game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder.Reference<SoundEvent> f_12216_ = register("block.note_block.pling");
    public static final Holder.Reference<SoundEvent> f_12377_ = register("block.stone.break");
    public static final Holder.Reference<SoundEvent> f_12089_ = register("block.grass.step");

    static {
        // Only seven sounds exist in this stub; the real class registers every vanilla sound, each
        // held in its own field.
        for (String id : new String[] {"entity.player.levelup", "entity.experience_orb.pickup", "entity.generic.hurt", "ui.toast.challenge_complete"}) {
            register(id);
        }
    }

    private static Holder.Reference<SoundEvent> register(String id) {
        SoundEvent sound = BuiltInRegistries.f_256894_.register(id, SoundEvent.m_262824_(new ResourceLocation(id)));
        return new Holder.Reference<>(sound);
    }
}
