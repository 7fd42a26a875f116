/*
 * Listens for living-entity deaths on the Forge event bus and hands each player death to
 * DeathHistoryManager.logDeath, using the text the damage source produces for that player as the
 * cause; other entities are ignored.
 */
package com.ralrenix.jakesessentials.deathhistory;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jakesessentials", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DeathHistoryEvents {

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;

        if (event.getEntity() instanceof Player player) {
            String cause = event.getSource().m_6157_(player).getString();
            DeathHistoryManager.logDeath(player, cause);
        }
    }
}
