/*
 * Handles the staff "warn" command, which takes a target player and a free-text reason. It loads
 * or creates the target's stored record and checks it for a warning inside the configured window,
 * but only to tell the staff member. It then appends a "Warn" punishment, saves the record and
 * messages the target. Depending on configuration, it either announces the warning to everyone or
 * sends the confirmation to the issuer alone.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class WarnCommand {
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("warn")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.warn"))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                    .executes(WarnCommand::execute)));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = target.m_7755_().getString();
        String staffName = ctx.getSource().m_81368_();
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.m_20148_(), targetName);
        // The cast to long comes before the multiplications, so the product is computed in long
        // and cannot overflow int; for example 24 hours gives 24 * 3600 * 1000 = 86,400,000 ms.
        long warningDurationMs = (long) StaffHelperConfig.COMMON.warningDurationHours.get() * 60 * 60 * 1000L;
        // This check runs before the new punishment is added, so the warning being issued never
        // counts as its own "recent" warning.
        boolean hasRecentWarning = targetData.hasWarningInLast(warningDurationMs);
        // A recent warning only triggers this notice to the issuer; the warn is still recorded
        // below.
        if (hasRecentWarning) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§e[StaffHelper] Warning: " + targetName + " already has an active warning within the last " + StaffHelperConfig.COMMON.warningDurationHours.get() + " hours!"), false);
        }
        targetData.addPunishment("Warn", reason, staffName);
        PlayerDataManager.save(server, targetData);
        target.m_213846_(Component.m_237113_("§cYou have been warned for: §e" + reason));
        if (StaffHelperConfig.COMMON.broadcastWarnings.get()) {
            server.m_6846_().m_240416_(Component.m_237113_("§c[StaffHelper] §e" + targetName + " §chas been warned by §e" + staffName + " §cfor: §e" + reason), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aWarned §e" + targetName + " §afor: §e" + reason), true);
        }
        return 1;
    }
}
