/*
 * Builds the mute subcommand and applies timed mutes to online players. When a player runs it
 * without a confirm literal, it only sends a clickable prompt. Clicking that prompt re-runs the
 * same command line with "confirm" or "confirm-reason" appended, which reaches executeConfirm.
 * Sources that are not a ServerPlayer skip the prompt. Every path parses the time string and
 * rejects non-positive durations before executeMuteDirectly runs. That method sets the mute
 * expiry, records a punishment entry, saves the player data, announces the mute and tells the
 * target.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MuteCommand {

    /**
     * Under player and time there are four routes: nothing more (prompt, no reason), "confirm",
     * "confirm-reason <reason>", or "<reason>" (prompt with reason). The time argument is a single
     * word or a quoted string. Each reason argument is greedy, so it takes the rest of the line,
     * spaces included.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("mute")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.mute"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("time", StringArgumentType.string())
                                .executes(ctx -> executePrompt(ctx, null))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> executeConfirm(ctx, null)))
                                .then(Commands.m_82127_("confirm-reason")
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "reason")))))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "reason"))))));
    }

    /**
     * The reason is null when the reason argument was not given, and it is carried through
     * unchanged to the prompt or to the direct mute.
     */
    private static int executePrompt(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");
        long durationMs = TimeHelper.parseTimeToMs(timeStr);

        // Any duration of zero or below counts as an invalid format. The command then returns 0
        // and changes no data.
        if (durationMs <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0;
        }

        // Only a player source gets the confirmation step; any other source mutes at once.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer) {
            String targetName = target.m_7755_().getString();
            String timeFormatted = TimeHelper.formatRemainingTime(durationMs);

            // The confirm command repeats the target's name and the raw time text, so the click
            // resolves the same player and parses the same duration again in executeConfirm.
            String confirmCmd;
            if (reason != null && !reason.isEmpty()) {
                confirmCmd = "/jakesessentials staffhelper mute " + targetName + " " + timeStr + " confirm-reason " + reason;
            } else {
                confirmCmd = "/jakesessentials staffhelper mute " + targetName + " " + timeStr + " confirm";
            }

            // The reason is shown in the prompt only when it is non-empty.
            String displayReason = (reason != null && !reason.isEmpty()) ? " for §e" + reason : "";
            String rawMsg = "§6[StaffHelper] §aAre you sure you want to mute §e" + targetName + " §afor §e" + timeFormatted + displayReason + "§a? §e§n[Click to Confirm]";

            Component prompt = Component.m_237113_(rawMsg)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to confirm muting " + targetName)))
                    );

            // The prompt goes back to the source as feedback with the flag set to false, and the
            // command counts as successful even though nothing has been muted yet.
            ctx.getSource().m_288197_(() -> prompt, false);
            return 1;
        } else {
            return executeMuteDirectly(ctx, target, timeStr, durationMs, reason);
        }
    }

    /**
     * Runs when the prompt is clicked or the confirm literal is typed, for any source and without
     * prompting. The time is validated again because this is a fresh parse of the arguments.
     */
    private static int executeConfirm(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");
        long durationMs = TimeHelper.parseTimeToMs(timeStr);

        if (durationMs <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0;
        }

        return executeMuteDirectly(ctx, target, timeStr, durationMs, reason);
    }

    private static int executeMuteDirectly(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String timeStr, long durationMs, String reason) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = target.m_7755_().getString();

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.m_20148_(), targetName);
        // The expiry is stored as an absolute epoch time in milliseconds, so a repeat mute
        // replaces any earlier expiry. For example, "1h" gives 3,600,000 ms, and run at time T it
        // stores T + 3,600,000.
        targetData.mutedUntil = System.currentTimeMillis() + durationMs;

        String staffName = ctx.getSource().m_81368_();
        // A null or empty reason is stored and announced as "No reason specified".
        String displayReason = (reason != null && !reason.isEmpty()) ? reason : "No reason specified";
        // The punishment entry keeps the raw time text as typed, not the formatted duration.
        targetData.addPunishment("Mute", timeStr, displayReason, staffName);

        // Saving comes after both changes to targetData, so the new expiry and the punishment
        // entry are written together.
        PlayerDataManager.save(server, targetData);

        String timeFormatted = TimeHelper.formatRemainingTime(durationMs);

        // With broadcasting on, every player gets the formatted message. With it off, the same
        // message goes only to the source as feedback, with the flag set to true.
        if (StaffHelperConfig.COMMON.broadcastMutes.get()) {
            server.m_6846_().m_240416_(
                    MessageConfig.format(MessageConfig.COMMON.muteBroadcast, "%target%", targetName, "%duration%", timeFormatted, "%reason%", displayReason, "%staff%", staffName),
                    false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.muteBroadcast, "%target%", targetName, "%duration%", timeFormatted, "%reason%", displayReason, "%staff%", staffName), true);
        }

        // The target is told about the mute whether or not it was broadcast.
        target.m_213846_(MessageConfig.format(MessageConfig.COMMON.msgMuted, "%time%", timeFormatted));

        return 1;
    }
}
