/*
 * Builds the /heal command tree. The bare literal heals the player who runs it, behind a
 * per-player cooldown. A "player" argument branch heals every matched target with no cooldown.
 * Both paths go through healPlayer and report back with MessageConfig templates. The cooldown
 * length is read from StaffHelperConfig on each run rather than captured when the node is built.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class HealCommand {
    
    /**
     * The outer requires accepts any of three permission nodes, while the "player" branch accepts
     * only the two "others" nodes. A source holding only jakesessentials.heal can therefore run
     * the bare form but cannot reach the argument form.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("heal")
                .requires(src -> Permissions.admin(src, "jakesessentials.heal") ||
                                Permissions.admin(src, "jakesessentials.heal.others") ||
                                Permissions.admin(src, "jakesessentials.others"))
                .executes(ctx -> executeSelf(ctx))
                .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                        .requires(src -> Permissions.admin(src, "jakesessentials.heal.others") ||
                                        Permissions.admin(src, "jakesessentials.others"))
                        .executes(ctx -> executeOthers(ctx)));
    }
    
    private static int executeSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Only a ServerPlayer source can be healed here. Any other source, such as the console,
        // gets the failure message and a result of 0.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            int cooldownSec = StaffHelperConfig.COMMON.healCooldownSeconds.get();
            // checkCooldown returns the seconds still remaining, with 0 meaning the player may
            // proceed. The bypass permission node is handed to it so WarmupCooldownManager decides
            // the bypass, not this class.
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, 
                    WarmupCooldownManager.FeatureType.HEAL,
                    "jakesessentials.heal.bypasscooldown", cooldownSec);
            
            if (cooldownLeft > 0) {
                // The remaining time is in seconds but formatRemainingTime is given milliseconds.
                // For example, 45 seconds left becomes 45000L.
                player.m_213846_(Component.m_237113_("§cYou must wait " + 
                        TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + 
                        " before using /heal again!"));
                return 0;
            }
            
            healPlayer(player);
            // The cooldown is recorded only after a successful heal, so a refused attempt does not
            // restart the timer.
            WarmupCooldownManager.setCooldown(player, 
                    WarmupCooldownManager.FeatureType.HEAL, cooldownSec);
            
            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.healSelf), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }
    
    private static int executeOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Every matched player is healed in turn, and the loop count becomes the command result. A
        // selector that yields no players therefore returns 0.
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "player");
        int count = 0;
        
        for (ServerPlayer player : targets) {
            healPlayer(player);
            player.m_213846_(MessageConfig.format(
                    MessageConfig.COMMON.healOthers));
            count++;
        }
        
        // The count is copied into a final local because the message supplier lambda can only
        // capture effectively final variables.
        final int finalCount = count;
        ctx.getSource().m_288197_(() -> MessageConfig.format(
                MessageConfig.COMMON.healSuccess, "%count%", String.valueOf(finalCount)), true);
        return count;
    }
    
    private static void healPlayer(ServerPlayer player) {
        // The food values 20 and 20.0F are fixed in code and not taken from config.
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(20.0F);
        player.m_20095_();
    }
}
