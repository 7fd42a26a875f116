/*
 * Hides vanished players from the name list that getOnlinePlayerNames returns, unless the command
 * source passes the admin check for the vanish node. It runs after the original method returns and
 * replaces the result with a filtered copy in the same order.
 */
package com.ralrenix.jakesessentials.mixin;

import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.VanishManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CommandSourceStack.class)
public abstract class CommandSourceStackMixin {
    @Shadow public abstract MinecraftServer m_81377_();

    @Inject(method = "getOnlinePlayerNames", 
            at = @At("RETURN"), cancellable = true)
    private void onGetOnlinePlayerNames(CallbackInfoReturnable<Collection<String>> cir) {
        CommandSourceStack source = (CommandSourceStack) (Object) this;
        // Sources holding the vanish node keep the full list unchanged, so they can still name
        // hidden players.
        if (Permissions.admin(source, "jakesessentials.staffhelper.vanish")) {
            return;
        }
        
        Collection<String> originalNames = cir.getReturnValue();
        List<String> filteredNames = new ArrayList<>();
        
        for (String name : originalNames) {
             ServerPlayer player = m_81377_().m_6846_().m_11255_(name);
             // A name that no online player matches is kept, so only names that resolve to a
             // vanished player are dropped.
             if (player != null && VanishManager.isVanished(player.m_20148_())) {
                 continue;
             }
             filteredNames.add(name);
        }
        
        cir.setReturnValue(filteredNames);
    }
}
