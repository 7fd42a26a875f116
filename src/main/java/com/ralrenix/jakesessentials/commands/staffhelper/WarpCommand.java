/*
 * Registers the warp commands, each only when its config flag leaves it enabled, and implements
 * teleporting, setting, deleting and listing warps stored through WarpManager. Before registering
 * a literal, any existing root node with that name is removed by reflection, so this definition
 * replaces it. A warp request passes through existence, per-warp permission and cooldown checks
 * and is then handed to WarmupCooldownManager. Last-use timestamps are recorded only when the
 * delayed teleport succeeds. Cooldown lengths come from permission nodes read from LuckPerms by
 * reflection, or else from probing a fixed list of second values, falling back to a config
 * default.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.WarpManager;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class WarpCommand {
    /**
     * Per-player time in epoch milliseconds of the last successful warp teleport, written from the
     * warmup callback after the command itself has already returned.
     */
    private static final Map<UUID, Long> globalWarpCooldowns = new ConcurrentHashMap<>();
    /**
     * Per-player map from lowercased warp name to the epoch millisecond of the last successful
     * teleport to that warp; inner maps are created on a player's first successful warp.
     */
    private static final Map<UUID, Map<String, Long>> perWarpCooldowns = new ConcurrentHashMap<>();
    /**
     * Second values tried one by one when no LuckPerms permission map is available; only these
     * values can be found that way, so a node ending in ".cooldown.7" is not detected by the
     * fallback. The ascending order means the smallest granted value is found first.
     */
    private static final int[] COMMON_COOLDOWNS = {1, 2, 3, 4, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240, 300, 450, 600, 900, 1200, 1800, 2700, 3600, 7200, 14400, 28800, 43200, 86400};

    /**
     * The config flags are read only when this runs, so enabling or disabling a command takes
     * effect only on the next registration.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only register /warp command if warp is not disabled
        if (!StaffHelperConfig.COMMON.warpDisabled.get()) {
            // Brigadier merges a new literal into an existing child of the same name instead of
            // replacing it, so the old node is removed first to keep its branches and requirements
            // from surviving alongside these.
            unregisterCommand(dispatcher, "warp");
            dispatcher.register(buildWarpNode("warp"));
        }
        
        // Only register /setwarp command if setwarp is not disabled
        if (!StaffHelperConfig.COMMON.setwarpDisabled.get()) {
            unregisterCommand(dispatcher, "setwarp");
            dispatcher.register(buildSetWarpNode("setwarp"));
        }
        
        // Only register /delwarp command if delwarp is not disabled
        if (!StaffHelperConfig.COMMON.delwarpDisabled.get()) {
            unregisterCommand(dispatcher, "delwarp");
            dispatcher.register(buildDelWarpNode("delwarp"));
        }
        
        // Only register /warps command if warps is not disabled
        if (!StaffHelperConfig.COMMON.warpsDisabled.get()) {
            unregisterCommand(dispatcher, "warps");
            dispatcher.register(buildWarpsNode("warps"));
        }
        
        // Only register /listwarps command if listwarps is not disabled
        if (!StaffHelperConfig.COMMON.listwarpsDisabled.get()) {
            unregisterCommand(dispatcher, "listwarps");
            // The same builder is used for both list commands; buildWarpsNode chooses the
            // permission node from the literal it is given.
            dispatcher.register(buildWarpsNode("listwarps")); // Same logic as warps
        }
    }

    /**
     * Unregister a command from the dispatcher using reflection
     */
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        // All three of Brigadier's private lookup maps on the root node are cleared for the name,
        // so none of them still points to a removed node. The steps run in order, so if one field
        // lookup throws, the earlier removals stay in effect and the later ones are skipped.
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            
            // Remove from children map
            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            children.remove(name);
            
            // Remove from literals map
            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);
            
            // Remove from arguments map (if it exists as an argument)
            Field argumentsField = CommandNode.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);
            arguments.remove(name);
        } catch (Exception e) {
            // If unregistration fails, the command might not exist or reflection failed
            // Continue with registration anyway
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildWarpNode(String literal) {
        return Commands.m_82127_(literal)
            .requires(src -> Permissions.player(src, "jakesessentials.warp"))
            .then(Commands.m_82129_("name", StringArgumentType.string())
                .suggests((ctx, builder) -> {
                    List<String> suggestions = new ArrayList<>();
                    MinecraftServer server = ctx.getSource().m_81377_();
                    if (server != null) {
                        Map<String, WarpManager.WarpLocation> warps = WarpManager.getWarps(server);
                        for (WarpManager.WarpLocation warp : warps.values()) {
                            // Either the wildcard node or the node for the lowercased warp name is
                            // enough, so "Spawn" is checked as "jakesessentials.warp.spawn".
                            if (Permissions.check(ctx.getSource(), "jakesessentials.warp.*", 0) ||
                                Permissions.check(ctx.getSource(), "jakesessentials.warp." + warp.name.toLowerCase(), 0)) {
                                suggestions.add(warp.name);
                            }
                        }
                    }
                    return SharedSuggestionProvider.m_82970_(suggestions, builder);
                })
                .executes(WarpCommand::executeWarp));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSetWarpNode(String literal) {
        return Commands.m_82127_(literal)
            .requires(src -> Permissions.admin(src, "jakesessentials.setwarp"))
            .then(Commands.m_82129_("name", StringArgumentType.string())
                .executes(WarpCommand::executeSetWarp));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildDelWarpNode(String literal) {
        return Commands.m_82127_(literal)
            .requires(src -> Permissions.admin(src, "jakesessentials.delwarp"))
            .then(Commands.m_82129_("name", StringArgumentType.string())
                .suggests((ctx, builder) -> {
                    List<String> suggestions = new ArrayList<>();
                    MinecraftServer server = ctx.getSource().m_81377_();
                    if (server != null) {
                        Map<String, WarpManager.WarpLocation> warps = WarpManager.getWarps(server);
                        for (WarpManager.WarpLocation warp : warps.values()) {
                            suggestions.add(warp.name);
                        }
                    }
                    return SharedSuggestionProvider.m_82970_(suggestions, builder);
                })
                .executes(WarpCommand::executeDelWarp));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildWarpsNode(String literal) {
        // Determine permission based on which command is being registered
        String perm = "warps".equals(literal) ? "jakesessentials.warps" : "jakesessentials.listwarps";
        return Commands.m_82127_(literal)
            .requires(src -> Permissions.player(src, perm))
            .executes(WarpCommand::executeListWarps);
    }

    /**
     * The checks run in order: the caller is a player, the warp exists, the per-warp permission
     * holds and no cooldown is pending. A return of 1 means only that the warmup was started; the
     * teleport itself happens later in the callback.
     */
    private static int executeWarp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        if (src.m_81373_() instanceof ServerPlayer player) {
            String warpName = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = src.m_81377_();
            if (server == null) return 0;
            WarpManager.WarpLocation loc = WarpManager.getWarp(server, warpName);
            if (loc == null) {
                src.m_81352_(Component.m_237113_("§cWarp '" + warpName + "' does not exist!"));
                return 0;
            }
            boolean hasWarpPerm = Permissions.check(src, "jakesessentials.warp.*", 0) ||
                                  Permissions.check(src, "jakesessentials.warp." + loc.name.toLowerCase(), 0);
            if (!hasWarpPerm) {
                src.m_81352_(Component.m_237113_("§cYou do not have permission to use this warp!"));
                return 0;
            }
            // The same cooldown length is passed to both the cooldown check and startWarmup, so
            // the two steps agree on the duration.
            int cooldownSec = getWarpCooldown(player, loc.name);
            int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.WARP, "jakesessentials.warp.bypasscooldown", cooldownSec);
            if (cooldownLeft > 0) {
                // The remaining time is returned in seconds and converted to milliseconds for
                // formatting; for example, 90 seconds becomes 90,000 ms.
                src.m_81352_(Component.m_237113_("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before warping again!"));
                return 0;
            }
            int warmupSec = StaffHelperConfig.COMMON.defaultWarpWarmupSeconds.get();
            // The callback runs after the warmup completes. Timestamps and the success message are
            // recorded only when teleportToWarp reports success, so a failed teleport does not
            // count as a use.
            WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.WARP, warmupSec, cooldownSec, "jakesessentials.warp.bypasswarmup", () -> {
                if (WarpManager.teleportToWarp(player, loc)) {
                    long now = System.currentTimeMillis();
                    globalWarpCooldowns.put(player.m_20148_(), now);
                    // Keys are lowercased to match how warp names are treated in the permission
                    // nodes.
                    perWarpCooldowns.computeIfAbsent(player.m_20148_(), k -> new ConcurrentHashMap<>()).put(loc.name.toLowerCase(), now);
                    player.m_213846_(MessageConfig.format(MessageConfig.COMMON.warpTeleport, "%warp%", loc.name));
                }
            });
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    /**
     * Saves the player's current position, rotation and dimension under the given name; consoles
     * and other non-player sources are rejected because there is no position to take.
     */
    private static int executeSetWarp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        if (src.m_81373_() instanceof ServerPlayer player) {
            String warpName = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = src.m_81377_();
            if (server == null) return 0;
            double x = player.m_20185_();
            double y = player.m_20186_();
            double z = player.m_20189_();
            float yaw = player.m_146908_();
            float pitch = player.m_146909_();
            // The dimension is stored as the string form of its resource key, for example
            // "minecraft:overworld".
            String dimension = player.m_9236_().m_46472_().m_135782_().toString();
            WarpManager.setWarp(server, warpName, x, y, z, yaw, pitch, dimension);
            src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.warpSet, "%warp%", warpName), true);
            return 1;
        } else {
            src.m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    /**
     * Unlike set and warp, deletion needs no player, so it also works from the console; the
     * failure message comes from the deleteWarp result.
     */
    private static int executeDelWarp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        String warpName = StringArgumentType.getString(ctx, "name");
        MinecraftServer server = src.m_81377_();
        if (server == null) return 0;
        if (WarpManager.deleteWarp(server, warpName)) {
            src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.warpDeleted, "%warp%", warpName), true);
            return 1;
        } else {
            src.m_81352_(MessageConfig.format(MessageConfig.COMMON.warpNotFound, "%warp%", warpName));
            return 0;
        }
    }

    /**
     * There are three outcomes: a notice that no warps exist, a notice that none are permitted, or
     * a clickable, comma-separated list. Each of them returns 1.
     */
    private static int executeListWarps(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        if (server == null) return 0;
        Map<String, WarpManager.WarpLocation> warps = WarpManager.getWarps(server);
        if (warps.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§6=== Available Warps ===\n§cNo warps have been set yet."), false);
            return 1;
        }
        
        // Filter warps based on permissions and collect them
        List<WarpManager.WarpLocation> allowedWarps = new ArrayList<>();
        for (WarpManager.WarpLocation warp : warps.values()) {
            boolean hasWarpPerm = Permissions.check(src, "jakesessentials.warp.*", 0) ||
                                  Permissions.check(src, "jakesessentials.warp." + warp.name.toLowerCase(), 0);
            if (hasWarpPerm) {
                allowedWarps.add(warp);
            }
        }
        
        if (allowedWarps.isEmpty()) {
            src.m_288197_(() -> Component.m_237113_("§6=== Available Warps ===\n§cYou do not have permission to use any warps."), false);
            return 1;
        }
        
        // Build the message with the allowed warps
        MutableComponent message = Component.m_237113_("§6=== Available Warps ===\n");
        for (int i = 0; i < allowedWarps.size(); i++) {
            WarpManager.WarpLocation warp = allowedWarps.get(i);
            // Coordinates are shown to one decimal place, so 12.345 appears as 12.3.
            String hoverText = String.format("§aWarp: §e%s\n§aLocation: §fX: %.1f, Y: %.1f, Z: %.1f\n§aDimension: §f%s\n\n§bClick to teleport!",
                warp.name, warp.x, warp.y, warp.z, warp.dimension);
            
            MutableComponent warpComponent = Component.m_237113_("§e" + warp.name)
                .m_130938_(style -> style
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/warp " + StringArgumentType.escapeIfRequired(warp.name)))
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(hoverText))));
            
            message.m_7220_(warpComponent);
            // The separator is added only between entries; three warps get two ", " separators.
            if (i < allowedWarps.size() - 1) {
                message.m_130946_("§7, ");
            }
        }
        
        src.m_288197_(() -> message, false);
        return 1;
    }

    /**
     * Unlike getWarpCooldown, a matching key counts here whether its value is true or false, and
     * any suffix is accepted, numeric or not.
     */
    private static boolean hasPerWarpCooldownPermissionSet(ServerPlayer player, String warpName) {
        String warpLower = warpName.toLowerCase();
        Map<String, Boolean> lpPerms = getResolvedPermissions(player);
        String perWarpPrefix = "jakesessentials.warp." + warpLower + ".cooldown.";
        for (String key : lpPerms.keySet()) {
            if (key.startsWith(perWarpPrefix)) {
                return true;
            }
        }
        // The probe runs only when the LuckPerms map is empty, so it is tried only when no
        // resolved permissions are available.
        if (lpPerms.isEmpty()) {
            for (int sec : COMMON_COOLDOWNS) {
                if (Permissions.check(player.m_20203_(), perWarpPrefix + sec, 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The cooldown is resolved in this order: the bypass node (checked at level 2) gives 0, then a
     * per-warp node, then a global node, and finally the config default. For warp "Spawn" with
     * "jakesessentials.warp.spawn.cooldown.30" set to true, the result is 30.
     */
    public static int getWarpCooldown(ServerPlayer player, String warpName) {
        if (Permissions.check(player.m_20203_(), "jakesessentials.warp.bypasscooldown", 2)) {
            return 0;
        }
        String warpLower = warpName.toLowerCase();
        Map<String, Boolean> lpPerms = getResolvedPermissions(player);
        // Per-warp permission
        String perWarpPrefix = "jakesessentials.warp." + warpLower + ".cooldown.";
        for (Map.Entry<String, Boolean> entry : lpPerms.entrySet()) {
            // Only nodes set to true count. If several match, the result depends on HashMap
            // iteration order, so which value wins is not defined.
            if (entry.getValue() && entry.getKey().startsWith(perWarpPrefix)) {
                try {
                    String secStr = entry.getKey().substring(perWarpPrefix.length());
                    // The suffix after the prefix must be a whole integer; "…cooldown.abc" fails
                    // to parse and is skipped, and the loop goes on to the next entry.
                    return Integer.parseInt(secStr);
                } catch (NumberFormatException e) {
                    // skip invalid number
                }
            }
        }
        // When the map is empty, each listed value is probed; going in ascending order, the first
        // match is the smallest granted cooldown.
        if (lpPerms.isEmpty()) {
            for (int sec : COMMON_COOLDOWNS) {
                String node = perWarpPrefix + sec;
                if (Permissions.check(player.m_20203_(), node, 0)) {
                    return sec;
                }
            }
        }
        // Global permission
        String allWarpPrefix = "jakesessentials.warp.cooldown.";
        // The global prefix applies to every warp and is consulted only when no per-warp value was
        // found above.
        for (Map.Entry<String, Boolean> entry : lpPerms.entrySet()) {
            if (entry.getValue() && entry.getKey().startsWith(allWarpPrefix)) {
                try {
                    String secStr = entry.getKey().substring(allWarpPrefix.length());
                    return Integer.parseInt(secStr);
                } catch (NumberFormatException e) {
                    // skip invalid number
                }
            }
        }
        if (lpPerms.isEmpty()) {
            for (int sec : COMMON_COOLDOWNS) {
                String node = allWarpPrefix + sec;
                if (Permissions.check(player.m_20203_(), node, 0)) {
                    return sec;
                }
            }
        }
        // Default
        return StaffHelperConfig.COMMON.defaultWarpCooldownSeconds.get();
    }

    /**
     * Query LuckPerms directly for the player's permissions (effective, including group inheritance).
     * Returns an empty map if LuckPerms is not installed or the user is not loaded.
     */
    public static Map<String, Boolean> getResolvedPermissions(ServerPlayer player) {
        // LuckPerms is reached through reflection, so this class needs no compile-time dependency
        // on it. Keys are lowercased so that prefix matching against lowercased warp names works,
        // and keys differing only in case collapse to one entry.
        Map<String, Boolean> perms = new HashMap<>();
        try {
            Class<?> lpProviderClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object luckPerms = lpProviderClass.getMethod("get").invoke(null);
            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            // A user not loaded in LuckPerms gives null here, and an empty map is returned.
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.m_20148_());
            if (user != null) {
                Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                Object permMapObj = permissionData.getClass().getMethod("getPermissionMap").invoke(permissionData);
                if (permMapObj instanceof Map<?, ?> rawMap) {
                    for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                        // Entries whose key is not a String or whose value is not a Boolean are
                        // dropped, so callers can unbox values without a null check.
                        if (entry.getKey() instanceof String key && entry.getValue() instanceof Boolean value) {
                            perms.put(key.toLowerCase(), value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // LuckPerms missing or query failed; an empty map is returned
            JakesEssentials.LOGGER.error("[JakesEssentials] LuckPerms permission query failed: " + e.getMessage(), e);
        }
        // A new map is built on every call, and a failed query is logged each time it happens.
        return perms;
    }
}
