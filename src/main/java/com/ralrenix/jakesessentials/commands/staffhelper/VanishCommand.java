/*
 * Toggles vanish through VanishManager, either for the player running the command or for a named
 * player. In both cases it reads the state back after toggling to pick the enabled or disabled
 * message from MessageConfig. For the other-player form, it also sends that message to the target.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.VanishManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class VanishCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("vanish")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.vanish"))
                .executes(VanishCommand::executeSelf)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(VanishCommand::executeOther));
    }

    private static int executeSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        
        // The state is read from VanishManager after the toggle, not tracked here, so the message
        // always reflects what the manager now holds.
        VanishManager.toggleVanish(player);
        
        boolean vanished = VanishManager.isVanished(player.m_20148_());
        
        if (vanished) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.vanishEnabled), false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.vanishDisabled), false);
        }
        
        return 1;
    }

    /**
     * Unlike executeSelf, this passes true as the second argument to the source feedback. It also
     * sends the same formatted message directly to the affected player.
     */
    private static int executeOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        
        VanishManager.toggleVanish(target);
        
        boolean vanished = VanishManager.isVanished(target.m_20148_());
        
        if (vanished) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.vanishEnabled), true);
            target.m_213846_(MessageConfig.format(MessageConfig.COMMON.vanishEnabled));
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.vanishDisabled), true);
            target.m_213846_(MessageConfig.format(MessageConfig.COMMON.vanishDisabled));
        }
        
        return 1;
    }
}
