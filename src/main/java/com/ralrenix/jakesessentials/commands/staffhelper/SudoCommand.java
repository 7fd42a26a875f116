/*
 * Makes an online player either run a command or appear to say a line in chat, depending on a
 * prefix on the given text. The target is looked up by name when the command runs, and the text is
 * then split into a command or a chat line. The caller gets feedback, and the audit log records
 * the staff player, the target's name and UUID, and the unparsed input.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.logging.AuditLogger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * /sudo <player> <command> <br/>
 * Forces the targeted player to execute the specified command ("/" prefix),<br/>
 * or to send it as a chat message (plain text or "c:" prefix).
 */
public class SudoCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        if (StaffHelperConfig.COMMON.sudoDisabled.get()) {
            return;
        }

        dispatcher.register(buildNode());
    }

    /**
     * The player argument is a single word with name suggestions rather than an entity selector,
     * so any word is accepted and an offline name only fails at run time. The command text is
     * greedy and takes the rest of the line, spaces included.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {

        return Commands.m_82127_("sudo")
                .requires(Permissions::hasSudoPermission)
                .then(Commands.m_82129_("player", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                            return SharedSuggestionProvider.m_82970_(ctx.getSource().m_5982_(), builder);
                        }
                )
                .then(Commands.m_82129_("command", StringArgumentType.greedyString())
                .executes(SudoCommand::executeSudo)));
    }

    private static int executeSudo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {

        // The staff player is kept only for the audit log entry; the console and command blocks
        // have none, and AuditLogger skips a null player.
        ServerPlayer staffPlayer = ctx.getSource().m_81373_() instanceof ServerPlayer p ? p : null;

        String targetName = StringArgumentType.getString(ctx, "player");
        String inputStr = StringArgumentType.getString(ctx, "command");

        MinecraftServer server = ctx.getSource().m_81377_();
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);

        if (targetPlayer == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer '" + targetName + "' is not online."));
            return 0;
        }

        String commandToRun;
        boolean isChat = false;

        // Parsing works by prefix: "c:" or "C:" strips two characters and sends chat, so "c:/help"
        // says the literal text "/help". A leading "/" strips one character and runs the rest as a
        // command. Anything else, such as "hello", is sent whole as chat.
        if (inputStr.startsWith("c:") || inputStr.startsWith("C:")) {
            commandToRun = inputStr.substring(2);
            isChat = true;
        } else if (inputStr.startsWith("/")) {
            commandToRun = inputStr.substring(1);
        } else {
            commandToRun = inputStr;
            isChat = true;
        }

        if (isChat) {

            // The line is built from the vanilla chat text translation key with the target's
            // display name and the text. The server sends it out, so it reads like the target's
            // chat although the target sent nothing.
            Component chatComponent = Component.m_237110_(
                    "chat.type.text",
                    targetPlayer.m_5446_(),
                    Component.m_237113_(commandToRun)
            );

            server.m_6846_().m_240416_(chatComponent, false);

            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.sudoExecuted,
                    "%target%", targetPlayer.m_7755_().getString(),
                    "%command%", commandToRun
            ), false);

        } else {
            // The command runs with a source taken from the target player rather than the caller's
            // source.
            server.m_129892_().m_230957_(targetPlayer.m_20203_(), commandToRun);

            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.sudoExecuted,
                    "%target%", targetPlayer.m_7755_().getString(),
                    "%command%", "/" + commandToRun
            ), false);
        }

        // The raw input is logged with its prefix, so the entry shows whether chat or a command
        // was meant.
        AuditLogger.log(staffPlayer, String.format("Sudoed %s (%s) - %s", targetPlayer.m_7755_().getString(), targetPlayer.m_20148_().toString(), inputStr));

        return 1;
    }
}
