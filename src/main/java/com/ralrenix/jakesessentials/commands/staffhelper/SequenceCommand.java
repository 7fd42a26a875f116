/*
 * Builds and registers the Brigadier command tree that lets staff run, stop, delete, list, reload
 * and interactively build command sequences, and manage their cron-based schedules. Each
 * subcommand's executor reads its arguments, checks what it needs, and delegates the work to
 * SequenceManager (definitions, running state, setup sessions) or SequenceScheduler (schedules).
 * It then reports the outcome to the source, mostly through MessageConfig templates with
 * placeholders such as %id% and %count%. Three suggestion providers feed tab completion from the
 * same stores, and permissions are enforced both as node requirements and, for per-sequence
 * rights, again inside the executors.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.sequence.CronEvaluator;
import com.ralrenix.jakesessentials.sequence.SequenceDefinition;
import com.ralrenix.jakesessentials.sequence.SequenceManager;
import com.ralrenix.jakesessentials.sequence.SequenceSchedule;
import com.ralrenix.jakesessentials.sequence.SequenceScheduler;
import com.ralrenix.jakesessentials.sequence.SequenceSetupSession;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Represents the /sequence command and its subcommands:
 *  - /sequence run <id>
 *  - /sequence stop
 *  - /sequence stop <id>
 *  - /sequence delete <id>
 *  - /sequence list
 *  - /sequence reload
 */
public class SequenceCommand {

    /**
     * Suggests loaded sequence IDs the source may run.
     */
    private static final SuggestionProvider<CommandSourceStack> LOADED_SEQUENCES_SUGGESTION = (ctx, builder) -> {
        // Tab completion only offers loaded ids that pass the per-sequence run check, so a source
        // with rights to one sequence sees just that one; executeRun still repeats the check
        // because a typed id bypasses suggestions.
        List<String> allowedIds = SequenceManager.getLoadedSequenceIds().stream()
                .filter(id -> Permissions.hasSequenceRunPermission(ctx.getSource(), id))
                .toList();
        return SharedSuggestionProvider.m_82970_(allowedIds, builder);
    };

    /**
     * Suggests currently running sequence IDs the source may stop.
     */
    private static final SuggestionProvider<CommandSourceStack> RUNNING_SEQUENCES_SUGGESTION = (ctx, builder) -> {
        // Works like the run suggestions, but draws on sequences currently running and filters by
        // the per-sequence stop check.
        List<String> allowedIds = SequenceManager.getRunningSequenceIds().stream()
                .filter(id -> Permissions.hasSequenceStopPermission(ctx.getSource(), id))
                .toList();
        // The filtered list becomes the suggestions, matched against what the user has typed so
        // far in the builder.
        return SharedSuggestionProvider.m_82970_(allowedIds, builder);
    };

    /**
     * Suggests all configured schedule IDs.
     */
    private static final SuggestionProvider<CommandSourceStack> SCHEDULE_IDS_SUGGESTION = (ctx, builder) ->
            SharedSuggestionProvider.m_82970_(SequenceScheduler.getScheduleIds(), builder);

    /**
     * Register the full command tree under /sequence.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // When the config flag is set, nothing is registered at all, so /sequence is an unknown
        // command rather than a denied one.
        if (StaffHelperConfig.COMMON.sequenceDisabled.get()) return;

        dispatcher.register(buildRootNode());
    }

    /**
     * Returns a literal node builder for /sequence.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildRootNode() {
        // The default name simply goes through buildNode, which takes any command name so the same
        // tree can be attached elsewhere.
        return buildNode("sequence");
    }

    /**
     * Each call builds a fresh tree. The root requirement gates the whole subtree, and Brigadier
     * hides children whose own requirement fails, so a source only sees the subcommands it may
     * use.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String commandName) {
        // Literal nodes match fixed words such as "run"; argument nodes pair a name like "id" with
        // a parser and are read back by that name in the executors.
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.m_82127_(commandName)
                .requires(Permissions::hasAnySequencePermission);

        // /sequence run <id>
        builder.then(Commands.m_82127_("run")
                .requires(Permissions::hasAnySequenceRunPermission)
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .suggests(LOADED_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeRun)));

        // /sequence stop [id]
        builder.then(Commands.m_82127_("stop")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.stop", 2) || Permissions.hasAnySequenceRunPermission(src))
                .executes(SequenceCommand::executeStopAll)
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .suggests(RUNNING_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeStopId)));

        // /sequence delete <id>
        builder.then(Commands.m_82127_("delete")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.delete", 2))
                .then(Commands.m_82129_("id", StringArgumentType.string())
                        .suggests(LOADED_SEQUENCES_SUGGESTION)
                        .executes(SequenceCommand::executeDelete)));

        // /sequence list
        builder.then(Commands.m_82127_("list")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.list", 2))
                .executes(SequenceCommand::executeList));

        // /sequence reload
        builder.then(Commands.m_82127_("reload")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.reload", 2))
                .executes(SequenceCommand::executeReload));

        // /sequence setup
        LiteralArgumentBuilder<CommandSourceStack> setupNode = Commands.m_82127_("setup")
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.setup", 2));
        
        // The command and delay arguments are greedy or trailing, so "addstep command say hi
        // there" stores "say hi there" whole. The delay range 1..86400 allows one second up to a
        // full day of seconds.
        setupNode.then(Commands.m_82127_("addstep")
                .then(Commands.m_82127_("command")
                        .then(Commands.m_82129_("cmd", StringArgumentType.greedyString())
                                .executes(SequenceCommand::executeAddStepCommand)))
                .then(Commands.m_82127_("delay")
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 86400))
                                .executes(SequenceCommand::executeAddStepDelay))));
                
        // Save and cancel take no arguments because the session being saved or cancelled is found
        // from the player who runs them.
        setupNode.then(Commands.m_82127_("save")
                .executes(SequenceCommand::executeSetupSave));
                
        // The setup literals need no extra requirement, since setupNode already checks the setup
        // permission for everything beneath it.
        setupNode.then(Commands.m_82127_("cancel")
                .executes(SequenceCommand::executeSetupCancel));

        // Brigadier prefers a matching literal sibling over an argument, so "setup save" or "setup
        // cancel" always reaches those subcommands rather than starting a session for an id of
        // that name.
        setupNode.then(Commands.m_82129_("id", StringArgumentType.string())
                .suggests(LOADED_SEQUENCES_SUGGESTION)
                .executes(SequenceCommand::executeSetupStart));
        
        // The setup node is attached only after all its children exist, giving the finished
        // subtree to the root.
        builder.then(setupNode);

        // /sequence schedule <create|pause|resume|remove|list> and /sequence sched <create|pause|resume|remove|list>
        builder.then(buildScheduleNode("schedule"));
        // The same schedule subtree is built twice, once per name, so "sched" is a full alias with
        // identical requirements and executors.
        builder.then(buildScheduleNode("sched"));

        return builder;
    }

    /**
     * Everything under this node needs the schedule permission; no executor below performs its own
     * permission check.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildScheduleNode(String subName) {
        LiteralArgumentBuilder<CommandSourceStack> schedNode = Commands.m_82127_(subName)
                .requires(src -> Permissions.check(src, "jakesessentials.sequence.schedule", 2));

        // The cron argument is greedy and must come last, so a multi-field expression with spaces,
        // such as "0 9 * * *", is captured in one piece after the schedule and sequence ids.
        schedNode.then(Commands.m_82127_("create")
                .then(Commands.m_82129_("scheduleId", StringArgumentType.string())
                        .then(Commands.m_82129_("sequenceId", StringArgumentType.string())
                                .suggests(LOADED_SEQUENCES_SUGGESTION)
                                .then(Commands.m_82129_("cron", StringArgumentType.greedyString())
                                        .executes(SequenceCommand::executeScheduleCreate)))));

        // A bare "pause" pauses every schedule, while "pause <scheduleId>" pauses one; resume
        // mirrors this.
        schedNode.then(Commands.m_82127_("pause")
                .executes(SequenceCommand::executeSchedulePauseAll)
                .then(Commands.m_82129_("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeSchedulePauseId)));

        schedNode.then(Commands.m_82127_("resume")
                .executes(SequenceCommand::executeScheduleResumeAll)
                .then(Commands.m_82129_("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleResumeId)));

        // "remove" and "delete" are two spellings that share one executor.
        schedNode.then(Commands.m_82127_("remove")
                .then(Commands.m_82129_("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleRemove)));

        schedNode.then(Commands.m_82127_("delete")
                .then(Commands.m_82129_("scheduleId", StringArgumentType.string())
                        .suggests(SCHEDULE_IDS_SUGGESTION)
                        .executes(SequenceCommand::executeScheduleRemove)));

        // Listing needs only the schedule permission held by the parent node.
        schedNode.then(Commands.m_82127_("list")
                .executes(SequenceCommand::executeScheduleList));

        return schedNode;
    }

    // -------------------- EXECUTION METHODS --------------------

    private static int executeRun(CommandContext<CommandSourceStack> ctx) {
        // Checks run in a fixed order: existence, then per-sequence permission, then
        // already-running, and only then the start attempt. Each failed check ends with result 0
        // and its own message.
        String id = StringArgumentType.getString(ctx, "id");
        SequenceDefinition def = SequenceManager.getSequence(id);
        if (def == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }

        if (!Permissions.hasSequenceRunPermission(ctx.getSource(), id)) {
            // This denial text is built inline in code rather than taken from MessageConfig.
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to run sequence '" + id + "'."));
            return 0;
        }

        // Refusing a second start here means startSequence is never asked to run an id that is
        // already active.
        if (SequenceManager.isSequenceRunning(id)) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceAlreadyRunning, "%id%", id));
            return 0;
        }

        boolean started = SequenceManager.startSequence(id, ctx.getSource());
        if (started) {
            // Success feedback is supplied lazily, and the true flag is used for actions that
            // change state, while listings pass false.
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStarted, "%id%", id), true);
            return 1;
        } else {
            // A false return from startSequence is reported with the same not-found message used
            // for a missing definition.
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }
    }

    /**
     * The stop node also admits anyone holding any run permission, so this check is what keeps
     * bare "stop" (stop everything) limited to holders of the general stop node.
     */
    private static int executeStopAll(CommandContext<CommandSourceStack> ctx) {
        if (!Permissions.check(ctx.getSource(), "jakesessentials.sequence.stop", 2)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to stop all running sequences."));
            return 0;
        }
        // The command result is the number of sequences stopped. For example, with three running
        // it reports and returns 3, and with none it returns 0 after still sending the message.
        int count = SequenceManager.stopAllSequences();
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStoppedAll, "%count%", String.valueOf(count)), true);
        return count;
    }

    private static int executeStopId(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");
        // Stopping a single id is allowed by the per-sequence stop check, which may pass for
        // sources that failed the general stop check in executeStopAll.
        if (!Permissions.hasSequenceStopPermission(ctx.getSource(), id)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to stop sequence '" + id + "'."));
            return 0;
        }
        boolean stopped = SequenceManager.stopSequence(id);
        if (stopped) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.sequenceStopped, "%id%", id), true);
            return 1;
        } else {
            // A false result from stopSequence is treated as "not running", covering both ids that
            // exist but are idle and ids that do not exist.
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotRunning, "%id%", id));
            return 0;
        }
    }

    private static int executeDelete(CommandContext<CommandSourceStack> ctx) {
        String id = StringArgumentType.getString(ctx, "id");
        // The definition lookup is done first so a missing id gets the not-found message before
        // any delete is attempted; the delete node's requirement is the only permission check.
        SequenceDefinition def = SequenceManager.getSequence(id);
        if (def == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }
        boolean deleted = SequenceManager.deleteSequence(id);
        if (deleted) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.sequenceDeleted, "%id%", id), true);
            return 1;
        } else {
            // If the definition existed but deleteSequence still returns false, the same not-found
            // message is shown.
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", id));
            return 0;
        }
    }

    /**
     * Prints a header, then one line per loaded definition with its id, description and a running
     * or stopped tag, in the map's iteration order. The result is the number of definitions, 0
     * when none are loaded.
     */
    private static int executeList(CommandContext<CommandSourceStack> ctx) {
        Map<String, SequenceDefinition> loaded = SequenceManager.getLoadedSequences();
        CommandSourceStack src = ctx.getSource();

        src.m_288197_(() -> Component.m_237113_("=== [ Command Sequences ] ===").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        if (loaded.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No sequence definitions loaded.").m_130940_(ChatFormatting.GRAY), false);
        } else {
            for (SequenceDefinition def : loaded.values()) {
                // Running state is looked up live for each definition, so the tag reflects the
                // moment of listing.
                boolean running = SequenceManager.isSequenceRunning(def.getId());
                String status = running ? " §a[RUNNING]" : " §7[STOPPED]";
                // The lambda captures the loop's def and status for this iteration, so each line
                // keeps its own values.
                src.m_288197_(() -> Component.m_237113_("• §e" + def.getId() + "§7 - " + def.getDescription() + status), false);
            }
        }
        return loaded.size();
    }

    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        // The result and the %count% placeholder both come from reloadSequences' return value.
        int count = SequenceManager.reloadSequences();
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.sequenceReloaded, "%count%", String.valueOf(count)), true);
        return count;
    }

    private static int executeSetupStart(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Setup steps are kept per player, so these setup executors start by resolving the source
        // as a player; that lookup is where they may throw CommandSyntaxException.
        ServerPlayer player = ctx.getSource().m_81375_();
        String id = StringArgumentType.getString(ctx, "id");
        
        // Any feedback for starting a session comes from startSetupSession itself, since this
        // method sends nothing and always returns 1.
        SequenceManager.startSetupSession(player, id);
        return 1;
    }

    private static int executeAddStepCommand(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // Sessions are looked up by the same per-player key that saveSetupSession and
        // cancelSetupSession use, so all four setup actions work on one player's session.
        SequenceSetupSession session = SequenceManager.getSetupSession(player.m_20148_());
        
        if (session == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo active sequence setup session. Start one with /sequence setup <id>"));
            return 0;
        }
        
        String cmd = StringArgumentType.getString(ctx, "cmd");
        // After each added step the summary menu is sent again, so the player sees the updated
        // step list right away.
        session.addCommandStep(cmd);
        session.sendSummaryMenu(player);
        return 1;
    }

    private static int executeAddStepDelay(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.m_20148_());
        
        if (session == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo active sequence setup session. Start one with /sequence setup <id>"));
            return 0;
        }
        
        int seconds = IntegerArgumentType.getInteger(ctx, "seconds");
        // The seconds value is already within 1..86400 because the argument parser rejects
        // anything outside that range before this runs.
        session.addDelayStep(seconds);
        session.sendSummaryMenu(player);
        return 1;
    }

    private static int executeSetupSave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.m_20148_());
        
        if (session == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo active sequence setup session."));
            return 0;
        }
        
        // The id is read before saving so the success or failure message can name the sequence
        // even if saving ends the session.
        String id = session.getSequenceId();
        boolean saved = SequenceManager.saveSetupSession(player.m_20148_());
        if (saved) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[Sequence] Successfully compiled and saved sequence: §e" + id), true);
            return 1;
        } else {
            // The reason for failure is not shown here; the player only learns that saving did not
            // succeed.
            ctx.getSource().m_81352_(Component.m_237113_("§c[Sequence] Failed to save sequence: " + id));
            return 0;
        }
    }

    private static int executeSetupCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        SequenceSetupSession session = SequenceManager.getSetupSession(player.m_20148_());
        
        if (session == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo active sequence setup session."));
            return 0;
        }
        
        // As in save, the id is taken before cancelling so the message can still name it; this
        // feedback passes false and so goes only to the sender.
        String id = session.getSequenceId();
        SequenceManager.cancelSetupSession(player.m_20148_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("§c[Sequence] Cancelled setup session for sequence: §e" + id), false);
        return 1;
    }

    private static int executeScheduleCreate(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        String sequenceId = StringArgumentType.getString(ctx, "sequenceId");
        String cron = StringArgumentType.getString(ctx, "cron");

        // Only the sequence id is checked here; whether the cron text is valid, or the schedule id
        // already exists, is left to createSchedule, whose false result gives a generic failure.
        if (SequenceManager.getSequence(sequenceId) == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.sequenceNotFound, "%id%", sequenceId));
            return 0;
        }

        boolean created = SequenceScheduler.createSchedule(scheduleId, sequenceId, cron);
        if (created) {
            // This template fills three placeholders at once from pairs of keys and values.
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.scheduleCreated,
                    "%id%", scheduleId, "%sequence%", sequenceId, "%cron%", cron), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§c[Sequence] Failed to create schedule: " + scheduleId));
            return 0;
        }
    }

    private static int executeSchedulePauseAll(CommandContext<CommandSourceStack> ctx) {
        // Returns how many schedules the scheduler reports as changed. That count feeds both the
        // message and the command result, so 0 is possible even though the command ran.
        int count = SequenceScheduler.setAllPaused(true);
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.schedulePausedAll, "%count%", String.valueOf(count)), true);
        return count;
    }

    private static int executeSchedulePauseId(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        // A false result means no schedule had this id, and the not-found message follows.
        boolean updated = SequenceScheduler.setPaused(scheduleId, true);
        if (updated) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.schedulePaused, "%id%", scheduleId), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    private static int executeScheduleResumeAll(CommandContext<CommandSourceStack> ctx) {
        // Mirrors pause-all with false, reporting the scheduler's count of resumed schedules.
        int count = SequenceScheduler.setAllPaused(false);
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.scheduleResumedAll, "%count%", String.valueOf(count)), true);
        return count;
    }

    private static int executeScheduleResumeId(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        // Uses the same setter as pausing with false, so a missing id is again reported as
        // schedule-not-found.
        boolean updated = SequenceScheduler.setPaused(scheduleId, false);
        if (updated) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.scheduleResumed, "%id%", scheduleId), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    private static int executeScheduleRemove(CommandContext<CommandSourceStack> ctx) {
        String scheduleId = StringArgumentType.getString(ctx, "scheduleId");
        // Shared by the remove and delete literals; a false result is shown as schedule-not-found.
        boolean removed = SequenceScheduler.removeSchedule(scheduleId);
        if (removed) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.scheduleRemoved, "%id%", scheduleId), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.scheduleNotFound, "%id%", scheduleId));
            return 0;
        }
    }

    /**
     * Each schedule line shows id, target sequence, cron text and a paused or active tag, with
     * hover text giving either a paused notice or the time until the next run. The result is the
     * number of schedules.
     */
    private static int executeScheduleList(CommandContext<CommandSourceStack> ctx) {
        Map<String, SequenceSchedule> schedules = SequenceScheduler.getSchedules();
        CommandSourceStack src = ctx.getSource();
        // The current time is taken once so every schedule's next-run countdown is measured from
        // the same instant.
        LocalDateTime now = LocalDateTime.now();

        src.m_288197_(() -> Component.m_237113_("=== [ Sequence Schedules ] ===").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        
        if (schedules.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("No sequence schedules configured.").m_130940_(ChatFormatting.GRAY), false);
        } else {
            for (SequenceSchedule sched : schedules.values()) {
                String status = sched.isPaused() ? " §c[PAUSED]" : " §a[ACTIVE]";
                String hoverTextStr;
                // Paused schedules skip cron evaluation entirely and get a fixed explanation
                // instead of a countdown.
                if (sched.isPaused()) {
                    hoverTextStr = "§cSchedule is currently PAUSED\n§7(Will not run automatically until resumed)";
                } else {
                    String timeUntil = CronEvaluator.formatDurationUntilNextRun(sched.getCron(), now);
                    hoverTextStr = "§aNext run in:\n§e" + timeUntil;
                }

                // The hover event is attached through the component's style, so the extra detail
                // appears only when a player points at the line.
                MutableComponent lineComponent = Component.m_237113_("• §e" + sched.getId() + "§7 -> §b" + sched.getSequenceId() + " §7(" + sched.getCron() + ")" + status)
                        .m_130938_(style -> style.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hoverTextStr))));
                
                src.m_288197_(() -> lineComponent, false);
            }
        }
        // The command result counts schedules of every state, paused ones included.
        return schedules.size();
    }
}
