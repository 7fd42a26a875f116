/*
 * Registers /enderchest with the /ec and /echest aliases, which open the calling player's own
 * ender chest in a standard three-row chest screen. Each use is gated by a per-player cooldown
 * from WarmupCooldownManager. The remaining time is checked first, and a new cooldown is started
 * only after the chest has opened. The disabled flag is read at registration time, so none of the
 * three aliases exist while it is set.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;

public class EnderchestCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.enderchestDisabled.get()) return;
        dispatcher.register(buildNode());
        dispatcher.register(buildEcNode());
        dispatcher.register(buildEchestNode());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("enderchest")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildEcNode() {
        return Commands.m_82127_("ec")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildEchestNode() {
        return Commands.m_82127_("echest")
                .requires(Permissions::hasEnderchestPermission)
                .executes(EnderchestCommand::executeOpen);
    }

    private static int executeOpen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only players can run this; from a non-player source this call throws.
        ServerPlayer player = ctx.getSource().m_81375_();

        int cooldownSec = StaffHelperConfig.COMMON.enderchestCooldownSeconds.get();
        // The configured length and the bypass permission node are passed along, and a positive
        // result is the number of seconds still remaining.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.ENDERCHEST, "jakesessentials.enderchest.bypasscooldown", cooldownSec);
        // For example, with 30 seconds configured and 12 left, the player sees the notice with
        // %seconds% filled as 12, and the command returns 0.
        if (cooldownLeft > 0) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(cooldownLeft)));
            return 0;
        }

        player.m_5893_(new SimpleMenuProvider(
                (containerId, playerInventory, p) ->
                        ChestMenu.m_39237_(containerId, playerInventory, player.m_36327_()),
                Component.m_237115_("container.enderchest")
        ));

        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.enderchestOpen));
        // The cooldown is set only after the menu has opened, so a rejected call never restarts
        // the timer.
        WarmupCooldownManager.setCooldown(player, WarmupCooldownManager.FeatureType.ENDERCHEST, cooldownSec);
        return 1;
    }
}
