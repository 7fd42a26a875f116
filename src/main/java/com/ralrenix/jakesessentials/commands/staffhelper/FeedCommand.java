/*
 * Builds the /feed command tree and runs it: the bare literal feeds the calling player behind a
 * per-player cooldown, while the player argument feeds every resolved target with no cooldown.
 * Both paths share feedPlayer, and only the self path reads the configured cooldown and records a
 * new one through WarmupCooldownManager.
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

/**
 * Registers /feed — feeds and saturates the player to full.
 * Can target self or other online players.
 *
 * Permission nodes:
 *   jakesessentials.feed          — feed self
 *   jakesessentials.feed.others   — feed other players
 */
public class FeedCommand {

    /**
     * The root accepts any of three nodes, so a caller holding only an others node can also run
     * the bare self form; the player child narrows access to the two others nodes.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("feed")
                .requires(src -> Permissions.admin(src, "jakesessentials.feed")
                        || Permissions.admin(src, "jakesessentials.feed.others")
                        || Permissions.admin(src, "jakesessentials.others"))
                .executes(ctx -> executeSelf(ctx))
                .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                        .requires(src -> Permissions.admin(src, "jakesessentials.feed.others")
                                || Permissions.admin(src, "jakesessentials.others"))
                        .executes(ctx -> executeOthers(ctx)));
    }

    /**
     * Checks the cooldown before feeding and records it only after a feed succeeds, so a rejected
     * attempt does not restart the wait; returns 0 when on cooldown or when the source is not a
     * player.
     */
    private static int executeSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            int cooldownSec = StaffHelperConfig.COMMON.feedCooldownSeconds.get();
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.FEED, "jakesessentials.feed.bypasscooldown", cooldownSec);
            if (cooldownLeft > 0) {
                // Remaining seconds become milliseconds for the formatter, e.g. 45 left gives
                // 45000; the long literal keeps the product in long range.
                player.m_213846_(Component.m_237113_("\u00a7cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using /feed again!"));
                return 0;
            }
            feedPlayer(player);
            WarmupCooldownManager.setCooldown(player, WarmupCooldownManager.FeatureType.FEED, cooldownSec);
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.feedSelf), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    /**
     * Feeds and messages each player the argument resolves to and returns how many were fed as the
     * command result.
     */
    private static int executeOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "player");
        int count = 0;
        for (ServerPlayer player : targets) {
            feedPlayer(player);
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.feedOthers));
            count++;
        }
        // Copied into an effectively final local because the lambda cannot capture the
        // loop-modified count.
        int finalCount = count;
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.feedSuccess,
                        "%count%", String.valueOf(finalCount)), true);
        return count;
    }

    /** Fills food bar to 20 and saturation to 20. */
    private static void feedPlayer(ServerPlayer player) {
        player.m_36324_().m_38705_(20);           // food level: max
        player.m_36324_().m_38717_(20.0f);        // saturation: max
    }
}
