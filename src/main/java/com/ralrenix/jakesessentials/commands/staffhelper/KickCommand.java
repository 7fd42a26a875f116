/*
 * Kicks an online player with a required free-text reason, after first adding a "Kick" entry to
 * the player's stored punishment history. The record is loaded or created through
 * PlayerDataManager and saved before the player is disconnected. After that, the config decides
 * whether the kick goes to the whole server or is only reported back to the staff member who
 * issued it.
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

public class KickCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("kick")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.kick"))
            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                    .executes(KickCommand::execute)
                )
            );
    }

    /**
     * The reason is a greedy string, so everything after the player argument is taken as the
     * reason, spaces included.
     */
    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");

        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = target.m_7755_().getString();
        // The staff name is the command source's name, so it is stored in the record and shown in
        // the disconnect message.
        String staffName = ctx.getSource().m_81368_();

        // The record is saved with "N/A" in the duration field before disconnecting, so the
        // history holds the kick even though the player leaves at once.
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.m_20148_(), targetName);
        targetData.addPunishment("Kick", "N/A", reason, staffName);
        PlayerDataManager.save(server, targetData);

        target.f_8906_.m_9942_(Component.m_237113_("§cYou have been kicked!\n\n§7Reason: §e" + reason + "\n\n§7Kicked by: §c" + staffName));

        // When broadcasting is on, every player sees the message and the issuer gets no separate
        // reply; otherwise only the issuer is told, and other operators are told through the true
        // flag.
        if (StaffHelperConfig.COMMON.broadcastKicks.get()) {
            server.m_6846_().m_240416_(Component.m_237113_("§c[StaffHelper] §e" + targetName + " §chas been kicked by §e" + staffName + " §cfor: §e" + reason), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aKicked §e" + targetName + " §afor: §e" + reason), true);
        }

        return 1;
    }
}
