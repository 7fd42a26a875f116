/*
 * Registers the staff commands for the interaction logs under two names: toggling inspector mode,
 * looking up stored log lines by position or by player, and purging old entries. Each literal
 * branch is built in one chain by buildNode, and every branch shares the same permission and
 * config gate. Position and player lookups call InteractionLogManager and send the header and each
 * returned line back to the caller as separate chat messages. The shared inspectorModePlayers map
 * is the only state held here. The time argument of view is turned into milliseconds by
 * parseTimeMs before the query is made.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.LoggingConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.interactionlogs.InteractionLogManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class InteractionLogCommand {
    
    public static final String PERMISSION = "jakesessentials.interactionlogs";
    /**
     * Holds the players who have inspector mode on, keyed by UUID, with the chosen radius as
     * value; 0 means it was switched on without a radius. The map is public, static and
     * concurrent, so any thread may read or change it.
     */
    public static final Map<UUID, Integer> inspectorModePlayers = new ConcurrentHashMap<>(); 

    /**
     * Both aliases get their own tree from buildNode, so "/il" and "/interactionlogs" always
     * accept the same subcommands and checks.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildNode("il"));
        dispatcher.register(buildNode("interactionlogs"));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String name) {
        // The requires check needs both the admin permission and the logging config flag, so
        // turning logging off in config hides every subcommand here, including purge.
        return Commands.m_82127_(name)
            .requires(src -> Permissions.admin(src, PERMISSION) && LoggingConfig.COMMON.interactionLoggingEnabled.get())
            
            // /il toggle [radius]
            .then(Commands.m_82127_("toggle")
                .executes(ctx -> {
                    // The player is taken from the source, so a non-player source (such as the
                    // console) gets a command error here instead of a toggle.
                    ServerPlayer player = ctx.getSource().m_81375_();
                    UUID uuid = player.m_20148_();
                    if (inspectorModePlayers.containsKey(uuid)) {
                        inspectorModePlayers.remove(uuid);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§cInspector Mode disabled."), false);
                    } else {
                        // Storing 0 marks the mode as on without a radius; a second plain toggle
                        // then finds the key and removes it.
                        inspectorModePlayers.put(uuid, 0);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§aInspector Mode enabled. Click blocks/containers to view logs."), false);
                    }
                    return 1;
                })
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 100))
                    .executes(ctx -> {
                        // Unlike the plain form, this branch never turns the mode off: it always
                        // stores the radius, either enabling the mode or replacing the radius if
                        // it was already on.
                        ServerPlayer player = ctx.getSource().m_81375_();
                        UUID uuid = player.m_20148_();
                        int radius = IntegerArgumentType.getInteger(ctx, "radius");
                        inspectorModePlayers.put(uuid, radius);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§aInspector Mode toggled with radius " + radius + "! Click a block to view nearby logs."), false);
                        return 1;
                    })
                )
            )

            // /il view <x y z> [radius] [time]
            .then(Commands.m_82127_("view")
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                    .executes(ctx -> executeView(ctx, 0, 0L))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(0, 100))
                        .executes(ctx -> executeView(ctx, IntegerArgumentType.getInteger(ctx, "radius"), 0L))
                        .then(Commands.m_82129_("time", StringArgumentType.string())
                            .executes(ctx -> {
                                // Only this deepest branch reads a time; the shorter forms pass 0
                                // for the time, and also for the radius when it is left out.
                                int radius = IntegerArgumentType.getInteger(ctx, "radius");
                                String timeStr = StringArgumentType.getString(ctx, "time");
                                // A malformed time such as "abc" becomes 0 here, so the view runs
                                // as if no time had been given instead of failing.
                                long timeMs = parseTimeMs(timeStr);
                                return executeView(ctx, radius, timeMs);
                            })
                        )
                    )
                )
            )
            
            // /il lookup <player>
            .then(Commands.m_82127_("lookup")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> {
                        // Logs are looked up by the player's name text, not by UUID, so they match
                        // only under the name the player has now.
                        String playerName = EntityArgument.m_91474_(ctx, "player").m_7755_().getString();
                        // At most 20 lines are requested; an empty list produces the "no logs"
                        // reply instead of an empty header.
                        List<String> logs = InteractionLogManager.getLogsForPlayer(playerName, 20);
                        if (logs.isEmpty()) {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§cNo recent logs found for " + playerName), false);
                        } else {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§a--- Recent Logs for " + playerName + " ---"), false);
                            for (String log : logs) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_(log), false);
                            }
                        }
                        return 1;
                    })
                )
            )
            
            // /il purge <days>
            .then(Commands.m_82127_("purge")
                .then(Commands.m_82129_("days", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        // Days must be at least 1, so the argument type rejects 0 or negative
                        // values before this runs.
                        int days = IntegerArgumentType.getInteger(ctx, "days");
                        InteractionLogManager.purgeOldLogs(days);
                        // This reply passes true as the second argument, where the other replies
                        // pass false, so it is also relayed to other operators.
                        ctx.getSource().m_288197_(() -> Component.m_237113_("§aStarted background purge of interaction logs older than " + days + " days."), true);
                        return 1;
                    })
                )
            )
            
            // /il restore (Stubs)
            .then(Commands.m_82127_("restore")
                .then(Commands.m_82127_("block")
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§eRestoring block... (Functionality coming soon)"), false);
                            return 1;
                        })
                    )
                )
                .then(Commands.m_82127_("radius")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("§eRestoring radius... (Functionality coming soon)"), false);
                                return 1;
                            })
                        )
                    )
                )
                .then(Commands.m_82127_("region")
                    .then(Commands.m_82129_("pos1", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("pos2", BlockPosArgument.m_118239_())
                            .executes(ctx -> {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("§eRestoring region... (Functionality coming soon)"), false);
                                return 1;
                            })
                        )
                    )
                )
            )
            
            // /il get block <pos>
            .then(Commands.m_82127_("get")
                .then(Commands.m_82127_("block")
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§eGetting block item... (Functionality coming soon)"), false);
                            return 1;
                        })
                    )
                )
            )
            
            // /il export
            .then(Commands.m_82127_("export")
                .then(Commands.m_82127_("location")
                    .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§eExporting location logs... (Functionality coming soon)"), false);
                            return 1;
                        })
                    )
                )
                .then(Commands.m_82127_("player")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> {
                            ctx.getSource().m_288197_(() -> Component.m_237113_("§eExporting player logs... (Functionality coming soon)"), false);
                            return 1;
                        })
                    )
                )
            );
    }
    
    /**
     * Shared by all three view forms; radius and timeMs arrive already resolved, with 0 used for
     * any omitted argument.
     */
    private static int executeView(CommandContext<CommandSourceStack> ctx, int radius, long timeMs) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.m_118242_(ctx, "pos");
        // The dimension comes from the level of the command source, not from the position, so a
        // console or remote source queries its own level's dimension id string.
        String dim = ctx.getSource().m_81372_().m_46472_().m_135782_().toString();
        
        // The block's x, y and z are passed separately along with radius, time window and a cap of
        // 20 lines.
        List<String> logs = InteractionLogManager.getLogsForLocationRadius(dim, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius, timeMs, 20);
        if (logs.isEmpty()) {
            // The radius suffix is shown only when radius is above 0; for example radius 5 at 10,
            // 64, -3 prints "10, 64, -3 (Radius: 5)".
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cNo logs found for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "")), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§a--- Logs for " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + (radius > 0 ? " (Radius: " + radius + ")" : "") + " ---"), false);
            for (String log : logs) {
                ctx.getSource().m_288197_(() -> Component.m_237113_(log), false);
            }
        }
        return 1;
    }
    
    /**
     * Converts a number with an optional unit suffix into milliseconds: "90" gives 90000, "2h"
     * gives 7200000, "3D" gives 259200000, since the unit is lower-cased. Null or empty input, an
     * unknown unit such as "5x", or a bad number all give 0. Negative values such as "-5m" come
     * through as -300000, and very large values are multiplied with no overflow check.
     */
    public static long parseTimeMs(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return 0L;
        try {
            // The last character decides the format: a digit means the whole string is a count of
            // seconds; anything else is taken as the unit.
            char unit = timeStr.charAt(timeStr.length() - 1);
            if (Character.isDigit(unit)) {
                return Long.parseLong(timeStr) * 1000L; // Default to seconds
            }
            // A lone unit such as "h" leaves an empty number string, which fails to parse and
            // lands in the catch.
            long val = Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
            return switch (Character.toLowerCase(unit)) {
                case 's' -> val * 1000L;
                case 'm' -> val * 60000L;
                case 'h' -> val * 3600000L;
                case 'd' -> val * 86400000L;
                default -> 0L;
            };
        } catch (Exception e) {
            // Any parse failure is folded into 0, the same value used for "no time given".
            return 0L;
        }
    }
}
