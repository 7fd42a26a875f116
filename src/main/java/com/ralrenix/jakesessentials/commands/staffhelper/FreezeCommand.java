/*
 * Provides staff freeze and unfreeze commands that persist a deadline in PlayerData.frozenUntil
 * and keep FreezeManager's position tracking in step. A freeze request from a player first shows a
 * clickable prompt whose click re-runs a confirm branch; console and other non-player sources go
 * straight to executeFreezeDirectly. Durations pass through resolveDurationMs, where -1 means
 * permanent, and frozenUntil holds -1 for permanent, 0 for not frozen, or otherwise an
 * epoch-millisecond deadline. Each freeze appends a punishment entry, and each outcome is either
 * broadcast or reported to the source, depending on config.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.FreezeManager;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers /freeze and /unfreeze.
 *
 * Freeze modes:
 * <ul>
 *   <li>{@code /freeze <player>} — prompt confirmation for the configured default duration</li>
 *   <li>{@code /freeze <player> confirm} — applies a previously-prompted freeze</li>
 *   <li>{@code /freeze <player> <time> [reason]} — players get a confirmation prompt, others run directly</li>
 *   <li>{@code /freeze <player> infinite [reason]} — explicit permanent freeze</li>
 * </ul>
 */
public class FreezeCommand {

    /**
     * Branches differ only in whether they end in executePrompt or executeConfirm. Brigadier
     * prefers a matching literal child, so "confirm" in the time position is never read as a time.
     * The plain reason form prompts, while the clicked command uses confirm-reason.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildFreezeNode() {
        return Commands.m_82127_("freeze")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.freeze"))

                // /freeze <player> → confirmation prompt (console runs directly, no prompt needed)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> executePrompt(ctx, null, null))

                        // /freeze <player> confirm → directly freeze after prompt (default duration)
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> executeConfirm(ctx, null, null)))

                        // /freeze <player> <time> confirm → directly freeze after prompt (timed)
                        .then(Commands.m_82129_("time", StringArgumentType.string())
                                .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "time"), null))

                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "time"), null)))

                                // /freeze <player> <time> confirm-reason <reason>
                                .then(Commands.m_82127_("confirm-reason")
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(ctx -> executeConfirm(ctx, StringArgumentType.getString(ctx, "time"), StringArgumentType.getString(ctx, "reason")))))

                                // /freeze <player> <time> <reason>
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executePrompt(ctx, StringArgumentType.getString(ctx, "time"), StringArgumentType.getString(ctx, "reason")))))
                );
    }

    /**
     * Unfreeze takes a plain word rather than an entity selector so offline players can be named;
     * suggestions merge online and stored offline names.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildUnfreezeNode() {
        return Commands.m_82127_("unfreeze")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.freeze"))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            suggestions.addAll(ctx.getSource().m_5982_()); // Online players
                            suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_())); // Offline players
                            return SharedSuggestionProvider.m_82970_(suggestions, builder);
                        })
                        .executes(FreezeCommand::executeUnfreeze));
    }

    /**
     * Resolves a duration string to milliseconds.
     * A missing time falls back to the configured default duration.
     * "infinite" or "inf" is always permanent (returns -1).
     */
    private static long resolveDurationMs(String timeStr) {
        // Empty input counts as missing. For missing input a configured -1 also yields permanent,
        // and otherwise config 2 gives 2*60*60*1000 = 7,200,000 ms; the inner checks keep
        // "inf"/"infinite" from taking the configured default.
        if (timeStr == null || timeStr.isEmpty() || "infinite".equalsIgnoreCase(timeStr) || "inf".equalsIgnoreCase(timeStr)) {
            int configHours = StaffHelperConfig.COMMON.defaultFreezeDurationHours.get();
            if (configHours != -1 && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr)) {
                return configHours * 60L * 60L * 1000L;
            }
            return -1L;
        }

        // Any other string is parsed; callers reject a result of zero or less.
        return TimeHelper.parseTimeToMs(timeStr);
    }

    private static int executePrompt(CommandContext<CommandSourceStack> ctx, String timeStr, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        long durationMs = resolveDurationMs(timeStr);

        // Only explicit, non-infinite input is validated, because -1 from a missing time or a
        // permanent default is legitimate; any parsed result of zero or less is rejected.
        if (timeStr != null && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr) && durationMs <= 0L) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y, or infinite"));
            return 0;
        }

        // Player sources only get the prompt; nothing is frozen yet, and the click re-issues the
        // command with confirm or confirm-reason.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer) {
            String targetName = target.m_7755_().getString();
            String timeFormatted = (durationMs == -1) ? "infinite" : TimeHelper.formatRemainingTime(durationMs);
            
            String confirmCmd;
            if (reason != null && !reason.isEmpty()) {
                // confirm-reason must follow a time argument, so a null time falls back to
                // "infinite", though every reason branch already supplies a time.
                confirmCmd = "/jakesessentials staffhelper freeze " + targetName + " " + (timeStr != null ? timeStr : "infinite") + " confirm-reason " + reason;
            } else {
                // Example: target Alex, time 1h, no reason gives "/jakesessentials staffhelper
                // freeze Alex 1h confirm"; with no time the segment is dropped, so the default
                // duration is resolved again on click.
                confirmCmd = "/jakesessentials staffhelper freeze " + targetName + (timeStr != null ? " " + timeStr : "") + " confirm";
            }
            String displayReason = (reason != null && !reason.isEmpty()) ? " for §e" + reason : "";
            String rawMsg = "§6[StaffHelper] §aAre you sure you want to freeze §e" + targetName + " §afor §e" + timeFormatted + displayReason + "§a? §e§n[Click to Confirm]";
            Component prompt = Component.m_237113_(rawMsg)
                    .m_130938_(style -> style.m_131142_(
                            new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to confirm freezing " + targetName))));
            ctx.getSource().m_288197_(() -> prompt, false);
            return 1;
        }

        // Non-player (Server Console/RCON) — skip confirmation and run directly
        return executeFreezeDirectly(ctx, target, timeStr, durationMs, reason);
    }

    /**
     * Repeats the time validation because confirm can be typed directly, not only reached through
     * the prompt.
     */
    private static int executeConfirm(CommandContext<CommandSourceStack> ctx, String timeStr, String reason) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        long durationMs = resolveDurationMs(timeStr);

        if (timeStr != null && !"infinite".equalsIgnoreCase(timeStr) && !"inf".equalsIgnoreCase(timeStr) && durationMs <= 0L) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y, or infinite"));
            return 0;
        }

        return executeFreezeDirectly(ctx, target, timeStr, durationMs, reason);
    }

    /**
     * Shared final step for console runs and confirmations; it always returns 1 and reports no
     * failure of its own.
     */
    private static int executeFreezeDirectly(CommandContext<CommandSourceStack> ctx, ServerPlayer target, String timeStr, long durationMs, String reason) {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = target.m_7755_().getString();

        // loadOrCreate, so a player with no stored record gets a new one.
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, target.m_20148_(), targetName);

        if (durationMs == -1L) {
            targetData.frozenUntil = -1L;
        } else {
            // Absolute deadline in epoch milliseconds, e.g. now + 3,600,000 for one hour.
            targetData.frozenUntil = System.currentTimeMillis() + durationMs;
        }

        String staffName = ctx.getSource().m_81368_();
        // With no explicit time the log shows whole hours derived from the default, e.g. 7,200,000
        // / 3,600,000 = "2h"; integer division drops any remainder.
        String displayTime = (timeStr != null) ? timeStr : (durationMs == -1 ? "infinite" : (durationMs / (60L * 60L * 1000L)) + "h");
        String displayReason = (reason != null && !reason.isEmpty()) ? reason : "No reason specified";
        // Added before save so the log entry and the new deadline are written in the same save.
        targetData.addPunishment("Freeze", displayTime, displayReason, staffName);
        PlayerDataManager.save(server, targetData);

        // Capture freeze position immediately
        FreezeManager.getOrCreateFrozenPosition(target);

        String timeFormatted = (durationMs == -1) ? "infinite" : TimeHelper.formatRemainingTime(durationMs);

        // When the flag is on, the message goes through the server's player list instead of source
        // feedback; either way the target also receives freezeNotice.
        if (StaffHelperConfig.COMMON.broadcastFreezes.get()) {
            server.m_6846_().m_240416_(
                    MessageConfig.format(MessageConfig.COMMON.freezeBroadcast,
                            "%target%", targetName,
                            "%time%", timeFormatted,
                            "%reason%", displayReason,
                            "%staff%", staffName),
                    false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.freezeBroadcast,
                            "%target%", targetName,
                            "%time%", timeFormatted,
                            "%reason%", displayReason,
                            "%staff%", staffName), true);
        }
        target.m_213846_(MessageConfig.format(MessageConfig.COMMON.freezeNotice ,
                "%time%", timeFormatted, "%reason%", displayReason));

        return 1;
    }

    /**
     * Finds the record through the online player when possible, otherwise by stored name or UUID;
     * returns 0 when no record exists or the player is not frozen.
     */
    private static int executeUnfreeze(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = StringArgumentType.getString(ctx, "player");
        
        // Try to find online player to load their UUID directly
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        PlayerData targetData;
        if (targetPlayer != null) {
            targetData = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
        } else {
            targetData = PlayerDataManager.loadByUuidOrName(server, targetName);
        }

        if (targetData == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo data found for player: " + targetName));
            return 0;
        }

        // Only 0 means not frozen, so a timed freeze whose deadline has already passed still
        // counts and is cleared here.
        if (targetData.frozenUntil == 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§e" + targetData.playerName + " §cis not frozen!"));
            return 0;
        }

        targetData.frozenUntil = 0;
        PlayerDataManager.save(server, targetData);

        // Clear any active freeze tracking if they are online
        if (targetPlayer != null) {
            FreezeManager.clearFrozenPosition(targetPlayer.m_20148_());
            targetPlayer.m_213846_(MessageConfig.format(MessageConfig.COMMON.unfreezeNotice));
        } else {
            // Clear offline mapping by UUID
            try {
                // The stored uuid string is parsed to clear tracking for an offline player; if
                // parsing throws, the exception is ignored and the unfreeze still completes.
                UUID offlineUuid = UUID.fromString(targetData.uuid);
                FreezeManager.clearFrozenPosition(offlineUuid);
            } catch (Exception ignored) {}
        }

        // Mirrors the freeze path: the message goes either through the player list or through
        // source feedback, never both.
        if (StaffHelperConfig.COMMON.broadcastFreezes.get()) {
            server.m_6846_().m_240416_(
                    MessageConfig.format(MessageConfig.COMMON.unfreezeBroadcast, "%target%", targetData.playerName),
                    false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.unfreezeBroadcast, "%target%", targetData.playerName), true);
        }
        return 1;
    }
}
