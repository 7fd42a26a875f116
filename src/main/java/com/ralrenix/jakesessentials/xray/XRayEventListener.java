/*
 * Receives block breaks from Forge's event bus and forwards each qualifying one to
 * XRayManager.recordBlockBreak as the player plus a namespaced block id string. Before that call
 * it drops cancelled events, non-server players, players failing the mode check, null states and
 * unregistered blocks.
 */
package com.ralrenix.jakesessentials.xray;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class XRayEventListener {

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }

        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }

        // Skip creative mode or spectator mode players
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }

        // Get block state
        BlockState state = event.getState();
        if (state == null) {
            return;
        }

        // Get Block Resource Location ID
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        if (key == null) {
            return;
        }
        // The key's toString gives the namespace:path form that XRayConfig.monitoredBlocks is
        // compared against.
        String blockId = key.toString();

        // Register breaking log with XRayManager
        XRayManager.recordBlockBreak(player, blockId);
    }
}
