/*
 * Keeps vanished players from being tracked by viewers who lack the cansee node. It also exposes
 * the tracker's m_140485_ and m_140497_ calls through ITrackedEntity, so other code can drop or
 * refresh a single viewer. Each time the tracker updates a viewer, a vanished tracked player gets
 * the m_140485_ call for that viewer and the rest of the update is skipped.
 */
package com.ralrenix.jakesessentials.mixin;

import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.VanishManager;
import com.ralrenix.jakesessentials.util.ITrackedEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class TrackedEntityMixin implements ITrackedEntity {
    @Shadow
    @Final
    Entity f_140472_;

    @Shadow
    public abstract void m_140485_(ServerPlayer pPlayer);

    @Shadow
    public abstract void m_140497_(ServerPlayer pPlayer);

    @Override
    public void jakesessentials$removePlayer(ServerPlayer player) {
        this.m_140485_(player);
    }

    @Override
    public void jakesessentials$updatePlayer(ServerPlayer player) {
        this.m_140497_(player);
    }

    /**
     * Only ServerPlayer entities are checked, so other entities and visible players update as
     * normal. The check repeats on every update, so once a player is no longer vanished, the next
     * update for that viewer proceeds as usual.
     */
    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void onUpdatePlayer(ServerPlayer player, CallbackInfo ci) {
        if (this.f_140472_ instanceof ServerPlayer trackedPlayer) {
             if (VanishManager.isVanished(trackedPlayer.m_20148_()) && 
                     !Permissions.admin(player.m_20203_(), "jakesessentials.staffhelper.vanish.cansee")) {
                this.m_140485_(player);
                ci.cancel();
             }
        }
    }
}
