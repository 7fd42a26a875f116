/*
 * Registers the /xray command tree for staff and routes each subcommand to a static handler. Each
 * handler reads its arguments from the Brigadier context and fetches the X-Ray settings from
 * XRayManager.getConfig for the running server. The list and number handlers change a field or
 * list entry on that object and then call save so the change is written out. The check handler
 * instead resolves a player UUID and prints the lines XRayManager builds. The argument types
 * enforce the numeric ranges before any handler runs, so handlers never see values outside them.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.xray.XRayConfig;
import com.ralrenix.jakesessentials.xray.XRayManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.registries.ForgeRegistries;

public class XRayCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildNode());
    }

    /**
     * Builds the node tree without registering it. The root needs hasXRayPermission and each
     * subcommand adds its own permission check, so a source must pass both to use a subcommand.
     * The numeric bounds are set by the argument types: threshold 1 to 1000, window 1 to 1440
     * minutes (one day of 60-minute hours), persistence count 1 to 100, and persistence hours 1 to
     * 8760 (365 days of 24 hours). Brigadier rejects out-of-range input as a syntax error.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("xray")
                .requires(Permissions::hasXRayPermission)
                // Subcommand: toggle
                .then(Commands.m_82127_("toggle")
                        .requires(Permissions::hasXRayTogglePermission)
                        .executes(XRayCommand::executeToggle))
                // Subcommand: check <player>
                .then(Commands.m_82127_("check")
                        .requires(Permissions::hasXRayCheckPermission)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions for check merge names from the command source
                                    // with the names PlayerDataManager offers for offline players,
                                    // so both kinds can be tab-completed; names that appear in
                                    // both lists are not removed here.
                                    List<String> list = new ArrayList<>();
                                    list.addAll(ctx.getSource().m_5982_());
                                    list.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                                    return SharedSuggestionProvider.m_82970_(list, builder);
                                })
                                .executes(XRayCommand::executeCheck)))
                // Subcommand: add <block>
                .then(Commands.m_82127_("add")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("block", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    List<String> suggestions = new ArrayList<>();
                                    // Every block key in the Forge registry is offered in its
                                    // namespace:path text form. The argument itself is a greedy
                                    // string, so whatever is typed reaches the handler without
                                    // being checked against the registry.
                                    for (ResourceLocation key : ForgeRegistries.BLOCKS.getKeys()) {
                                        suggestions.add(key.toString());
                                    }
                                    return SharedSuggestionProvider.m_82970_(suggestions, builder);
                                })
                                .executes(XRayCommand::executeAddBlock)))
                // Subcommand: remove <block>
                .then(Commands.m_82127_("remove")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("block", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> {
                                    // Removal only suggests ids already in the monitored list,
                                    // read from the config each time suggestions are requested.
                                    XRayConfig cfg = XRayManager.getConfig(ctx.getSource().m_81377_());
                                    return SharedSuggestionProvider.m_82970_(cfg.monitoredBlocks, builder);
                                })
                                .executes(XRayCommand::executeRemoveBlock)))
                // Subcommand: setthreshold <amount>
                .then(Commands.m_82127_("setthreshold")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000))
                                .executes(XRayCommand::executeSetThreshold)))
                // Subcommand: setwindow <minutes>
                .then(Commands.m_82127_("setwindow")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 1440))
                                .executes(XRayCommand::executeSetWindow)))
                // Subcommand: setpersistencethreshold <count>
                .then(Commands.m_82127_("setpersistencethreshold")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 100))
                                .executes(XRayCommand::executeSetPersistenceThreshold)))
                // Subcommand: setpersistencehours <hours>
                .then(Commands.m_82127_("setpersistencehours")
                        .requires(Permissions::hasXRayAdminPermission)
                        .then(Commands.m_82129_("hours", IntegerArgumentType.integer(1, 8760))
                                .executes(XRayCommand::executeSetPersistenceHours)));
    }

    /**
     * Flips the caller's own alert setting, keyed by their UUID; toggleAlerts returns the new
     * state, and that state picks the message sent back.
     */
    private static int executeToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        boolean enabled = XRayManager.toggleAlerts(staff.m_20148_());
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] X-Ray alerts enabled for you."), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§c[StaffHelper] X-Ray alerts disabled for you."), false);
        }
        return 1;
    }

    /**
     * Resolves the typed name to a UUID, trying an online player first and then falling back to
     * saved player data. It then sends each summary line as its own message. Returns 0 when no
     * UUID can be found and 1 otherwise.
     */
    private static int executeCheck(CommandContext<CommandSourceStack> ctx) {
        String targetName = StringArgumentType.getString(ctx, "player");
        MinecraftServer server = ctx.getSource().m_81377_();
        
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        UUID targetUuid = null;
        
        if (targetPlayer != null) {
            targetUuid = targetPlayer.m_20148_();
        } else {
            // A saved record with no uuid, or with text that UUID.fromString cannot parse, leaves
            // targetUuid null and ends in the not-found message.
            PlayerData pd = PlayerDataManager.loadByName(server, targetName);
            if (pd != null && pd.uuid != null) {
                try { targetUuid = UUID.fromString(pd.uuid); } catch (Exception ignored) {}
            }
        }
        
        if (targetUuid == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer '" + targetName + "' was not found."));
            return 0;
        }
        
        // Both the typed name and the resolved UUID are passed, so the summary receives the name
        // exactly as the staff member entered it.
        List<String> summary = XRayManager.getOreBreakSummary(server, targetName, targetUuid);
        for (String line : summary) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * The config is saved only when the id was not already in the list. An id already present gets
     * an error message, but the command still returns 1.
     */
    private static int executeAddBlock(CommandContext<CommandSourceStack> ctx) {
        String blockId = StringArgumentType.getString(ctx, "block");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        if (!cfg.monitoredBlocks.contains(blockId)) {
            cfg.monitoredBlocks.add(blockId);
            cfg.save(server);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] Added block §b" + blockId + " §ato X-Ray monitoring."), true);
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cBlock '" + blockId + "' is already monitored."));
        }
        return 1;
    }

    /**
     * remove reports whether the id was present; only then is the config saved and success
     * announced. Otherwise an error is sent and nothing is written, and the return value is 1 in
     * both cases.
     */
    private static int executeRemoveBlock(CommandContext<CommandSourceStack> ctx) {
        String blockId = StringArgumentType.getString(ctx, "block");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        if (cfg.monitoredBlocks.remove(blockId)) {
            cfg.save(server);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] Removed block §b" + blockId + " §afrom X-Ray monitoring."), true);
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cBlock '" + blockId + "' was not in the monitored list."));
        }
        return 1;
    }

    /**
     * The four setters share one shape: read the bounded integer, overwrite one config field and
     * save at once. For example, /xray setthreshold 20 stores 20 in threshold and writes the
     * config immediately.
     */
    private static int executeSetThreshold(CommandContext<CommandSourceStack> ctx) {
        int amount = IntegerArgumentType.getInteger(ctx, "amount");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        cfg.threshold = amount;
        cfg.save(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] X-Ray alert block threshold set to §e" + amount + " §ablocks."), true);
        return 1;
    }

    private static int executeSetWindow(CommandContext<CommandSourceStack> ctx) {
        int minutes = IntegerArgumentType.getInteger(ctx, "minutes");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        cfg.timeWindowMinutes = minutes;
        cfg.save(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] X-Ray inactivity time window set to §e" + minutes + " §aminutes."), true);
        return 1;
    }

    private static int executeSetPersistenceThreshold(CommandContext<CommandSourceStack> ctx) {
        int count = IntegerArgumentType.getInteger(ctx, "count");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        cfg.alertPersistenceTriggerCount = count;
        cfg.save(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] X-Ray persistent retention trigger count set to §e" + count + " §aalerts per ore."), true);
        return 1;
    }

    private static int executeSetPersistenceHours(CommandContext<CommandSourceStack> ctx) {
        int hours = IntegerArgumentType.getInteger(ctx, "hours");
        MinecraftServer server = ctx.getSource().m_81377_();
        XRayConfig cfg = XRayManager.getConfig(server);
        cfg.alertPersistenceHours = hours;
        cfg.save(server);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§a[StaffHelper] X-Ray persistent retention duration set to §e" + hours + " §ahours."), true);
        return 1;
    }
}
