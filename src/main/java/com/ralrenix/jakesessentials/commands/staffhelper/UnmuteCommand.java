/*
 * Lifts a player's mute. It loads or creates their stored data and refuses if they are not muted.
 * Otherwise it sets mutedUntil to 0, records an "Unmute" entry with the staff member's name, and
 * saves. It then announces the change either to the whole server or to the command source,
 * depending on the broadcastMutes setting, and always tells the target.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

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

public class UnmuteCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("unmute")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.unmute"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(UnmuteCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = target.m_7755_().getString();

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.m_20148_(), targetName);
        if (!targetData.isMuted()) {
            ctx.getSource().m_81352_(Component.m_237113_("§e" + targetName + " §cis not muted!"));
            return 0;
        }

        // This assignment is the only change made to the mute itself. The history entry is added
        // before the single save call, so both are written together.
        targetData.mutedUntil = 0L;
        
        String staffName = ctx.getSource().m_81368_();
        targetData.addPunishment("Unmute", "N/A", staffName);

        PlayerDataManager.save(server, targetData);

        // When broadcasting is off, feedback goes to the source with true as the second argument
        // instead of to every player.
        if (StaffHelperConfig.COMMON.broadcastMutes.get()) {
            server.m_6846_().m_240416_(Component.m_237113_("§6[StaffHelper] §e" + targetName + " §ahas been unmuted."), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aUnmuted player §e" + targetName + "§a."), true);
        }

        target.m_213846_(Component.m_237113_("§aYou have been unmuted."));

        return 1;
    }
}
