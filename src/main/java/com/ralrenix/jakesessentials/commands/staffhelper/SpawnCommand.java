/*
 * Builds the /spawn and /setspawn command trees and runs them against the spawn point kept by
 * SpawnManager. When a player uses /spawn on themselves, a cooldown check runs first, then a
 * warmup whose callback does the teleport. When an admin sends others to spawn, both are skipped
 * and each matched player is teleported at once. /setspawn records the caller's position, facing
 * and dimension as the new point. The nodes are only built here, and a caller registers them.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.SpawnManager;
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
 * /spawn, /spawn <player>, and /setspawn <br/>
 * /spawn teleports the player to the set spawn location. Supports warmup and cooldown.<br/>
 * /setspawn sets the current location as the new spawn (admin only).
 */
public class SpawnCommand {

    /**
     * The bare literal teleports the caller and needs the player permission. The player-argument
     * branch carries its own admin requirement, so a player may use /spawn without being able to
     * send others.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildSpawnNode() {

        return Commands.m_82127_("spawn")
                .requires(src -> Permissions.player(src, "jakesessentials.spawn"))
                .executes(ctx -> executeSpawnSelf(ctx))
                .then(Commands.m_82129_("player", EntityArgument.m_91470_())
                        .requires(src -> Permissions.admin(src, "jakesessentials.spawn.others"))
                        .executes(ctx -> executeSpawnOthers(ctx))
                );
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSetSpawnNode() {

        return Commands.m_82127_("setspawn")
                .requires(src -> Permissions.admin(src, "jakesessentials.setspawn"))
                .executes(ctx -> executeSetSpawn(ctx));
    }

    private static int executeSpawnSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {

        // Only a player has a position to move and a cooldown to track, so any other source gets
        // an error and a zero result.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));

            return 0;
        }

        int warmupSec = StaffHelperConfig.COMMON.spawnWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.spawnCooldownSeconds.get();

        // The result is the whole seconds still to wait, or zero when the cooldown is over or
        // bypassed by the named permission. It is multiplied into milliseconds for the formatter,
        // so 45 becomes 45000.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.SPAWN, "jakesessentials.spawn.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            player.m_213846_(Component.m_237113_("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using /spawn again!"));
            return 0;
        }

        // The teleport and its messages live in the callback handed to the warmup, so they run
        // when the manager calls it, not here. The 1 returned below only means the request was
        // accepted, and a missing spawn point shows up later as the spawnNotSet message.
        WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.SPAWN, warmupSec, cooldownSec, "jakesessentials.spawn.bypasswarmup", () -> {
            boolean success = SpawnManager.teleportToSpawn(player);

            if (success) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.spawnTeleport));

            } else {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.spawnNotSet));
            }
        });

        return 1;
    }

    /**
     * Teleports every player matched by the argument, with no warmup or cooldown, and returns how
     * many were moved. With three matches and a spawn point set the result is 3. If none was
     * moved, the caller gets the not-set error and 0.
     */
    private static int executeSpawnOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {

        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "player");

        int count = 0;

        for (ServerPlayer player : targets) {
            boolean success = SpawnManager.teleportToSpawn(player);

            if (success) {
                count++;
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.spawnTeleportOthers));
            }
        }

        if (count == 0) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.spawnNotSet));
            return 0;
        }

        // Copied because the feedback lambda below needs an effectively final value.
        int finalCount = count;

        ctx.getSource().m_288197_(() -> MessageConfig.format(
                MessageConfig.COMMON.spawnSuccessOthers,
                "%count%", String.valueOf(finalCount)
        ), true);

        return count;
    }

    private static int executeSetSpawn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {

        // Refused only when spawn is disabled and new players are not sent to spawn. With
        // spawnNewPlayersAtSpawn on, the point can still be set.
        if (StaffHelperConfig.COMMON.spawnDisabled.get() && !StaffHelperConfig.COMMON.spawnNewPlayersAtSpawn.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe /setspawn command is currently disabled!"));
            return 0;
        }

        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));

            return 0;
        }

        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        float yaw = player.m_146908_();
        float pitch = player.m_146909_();
        // The dimension is stored as its resource location string, alongside the raw coordinates
        // and rotation read above.
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();

        SpawnManager.setSpawn(player.m_20194_(), x, y, z, yaw, pitch, dimension);

        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.setSpawnSuccess), true);

        return 1;
    }
}
