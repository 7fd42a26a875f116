/*
 * Registers the player-warp command tree under three aliases and implements each subcommand:
 * browsing warps in a GUI, creating or moving a warp at the caller's position, changing its icon,
 * deleting it after a clickable confirmation, editing its trust list, and teleporting to it. Warp
 * lookups, counts and persistence go through PlayerWarpManager. Teleports started through
 * initiateTeleportWarp pass privacy, cooldown and warmup checks before performTeleportNow moves
 * the player. Two static concurrent maps hold per-player state: pending warmup tasks, which
 * tickWarmups advances or cancels and the damage listener clears, and the time of each finished
 * teleport. register removes any root nodes with the same names before adding fresh ones.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarp;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarpManager;
import com.ralrenix.jakesessentials.playerwarps.gui.PlayerWarpGui;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber
public class PlayerWarpCommand {

    /**
     * A snapshot taken when a warmup begins. tickWarmups compares the player's current position
     * and dimension against it on every pass, and fires the teleport once the deadline has passed.
     */
    private static class WarmupTask {
        final UUID playerUuid;
        final PlayerWarp warp;
        /**
         * The start coordinates are the baseline for the movement test in tickWarmups. A drift of
         * more than 0.1 blocks on any single axis cancels the warmup.
         */
        final double startX, startY, startZ;
        /**
         * This is the dimension key in string form. It is compared with equals against the
         * player's current dimension string, so both must be built the same way.
         */
        final String dimension;
        /**
         * An absolute deadline in milliseconds since the epoch, checked against
         * System.currentTimeMillis. For example, a start at 1000 ms with a 3 s warmup gives 4000,
         * so the teleport fires on the first tick at or after 4000.
         */
        final long endTime;

        WarmupTask(UUID playerUuid, PlayerWarp warp, double x, double y, double z, String dimension, long endTime) {
            this.playerUuid = playerUuid;
            this.warp = warp;
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.dimension = dimension;
            this.endTime = endTime;
        }
    }

    /**
     * When the config switch is on, this returns before the unregister calls. Any nodes already in
     * the dispatcher under these three names are then left as they are, and none are added.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.playerWarpDisabled.get()) {
            return;
        }

        // Force overwrite existing aliases by removing them from the dispatcher tree first
        unregisterCommand(dispatcher, "pw");
        // Brigadier merges a newly registered literal into an existing root child of the same
        // name, keeping that node's requirement and branches. Removing the node first makes each
        // alias carry only the tree built here.
        unregisterCommand(dispatcher, "pwarp");
        unregisterCommand(dispatcher, "playerwarp");

        // Each alias gets its own complete tree from buildNode rather than a redirect, so all
        // three parse and suggest identically and do not depend on one another.
        dispatcher.register(buildNode("pw"));
        dispatcher.register(buildNode("pwarp"));
        dispatcher.register(buildNode("playerwarp"));
    }

    /**
     * Reaches into Brigadier's private CommandNode maps by reflection, and only at the root level.
     * A missing name makes both remove calls no-ops. Any reflection failure is swallowed, so
     * registration still goes ahead and Brigadier's normal merging applies.
     */
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            // The root node keeps literal children both in the general children map and in the
            // literals map used during parsing. Removing the name from only one would leave the
            // old node reachable through the other.
            children.remove(name);

            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);
        } catch (Exception ignored) {}
    }

    /**
     * Every branch sits under the permission requirement, so players without
     * hasPlayerWarpPermission can neither run nor get suggestions for any subcommand. The bare
     * alias, and "list" with no name, open the unfiltered GUI. The search query is a greedy
     * string, so it may contain spaces and must come last. The other arguments are single words.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String name) {
        return Commands.m_82127_(name)
                .requires(Permissions::hasPlayerWarpPermission)
                .executes(PlayerWarpCommand::executeGui)

                .then(Commands.m_82127_("search")
                        .then(Commands.m_82129_("query", StringArgumentType.greedyString())
                                .executes(PlayerWarpCommand::executeSearch)))

                .then(Commands.m_82127_("list")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Builds the candidate list with online names first and
                                    // offline names from stored player data after. The suggestion
                                    // helper then keeps only entries that match what has been
                                    // typed so far.
                                    List<String> list = new ArrayList<>();
                                    list.addAll(ctx.getSource().m_5982_());
                                    list.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                                    return SharedSuggestionProvider.m_82970_(list, builder);
                                })
                                .executes(PlayerWarpCommand::executeListForPlayer))
                        .executes(PlayerWarpCommand::executeGui))

                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .executes(PlayerWarpCommand::executeSetWarpPrompt)
                                .then(Commands.m_82127_("confirm")
                                        .executes(PlayerWarpCommand::executeSetWarpConfirm))))

                .then(Commands.m_82127_("icon")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeIcon)))

                .then(Commands.m_82127_("del")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeDelWarpPrompt)
                                .then(Commands.m_82129_("owner", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestPlayerOwners(ctx.getSource(), builder))
                                        .executes(PlayerWarpCommand::executeDelWarpPromptWithOwner)
                                        .then(Commands.m_82127_("confirm")
                                                .executes(PlayerWarpCommand::executeDelWarpConfirm)))
                                .then(Commands.m_82127_("confirm")
                                        .executes(PlayerWarpCommand::executeDelWarpConfirmNoOwner))))

                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestAllWarpNames(ctx.getSource(), builder))
                                .executes(PlayerWarpCommand::executeTpSelf)
                                .then(Commands.m_82129_("owner", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestPlayerOwners(ctx.getSource(), builder))
                                        .executes(PlayerWarpCommand::executeTpOther))))

                .then(Commands.m_82127_("trust")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(PlayerWarpCommand::executeTrust))))

                .then(Commands.m_82127_("untrust")
                        .then(Commands.m_82129_("warpName", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestWarpNamesForPlayer(ctx.getSource(), builder))
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggests names from the trust map of the warp with
                                            // this name owned by the executing player. Admins get
                                            // no suggestions for other owners' warps here. Any
                                            // exception, such as warpName not being readable from
                                            // the context, falls through to an empty suggestion
                                            // list.
                                            try {
                                                String wName = StringArgumentType.getString(ctx, "warpName");
                                                ServerPlayer p = ctx.getSource().m_230896_();
                                                String pUuid = p != null ? p.m_20148_().toString() : "";
                                                PlayerWarp pw = PlayerWarpManager.getWarp(ctx.getSource().m_81377_(), pUuid, wName);
                                                if (pw != null && pw.trustedPlayers != null) {
                                                    // Suggests the values of trustedPlayers, which are
                                                    // the stored display names. This matches
                                                    // executeUntrust, which passes the typed name to
                                                    // removeTrust.
                                                    return SharedSuggestionProvider.m_82970_(pw.trustedPlayers.values(), builder);
                                                }
                                            } catch (Exception ignored) {}
                                            return builder.buildFuture();
                                        })
                                        .executes(PlayerWarpCommand::executeUntrust))));
    }

    /**
     * Uses a set so that a name held by several owners is offered only once. A source that is not
     * a player and lacks the admin permission gets an empty suggestion list. Admins see every warp
     * name from every owner.
     */
    private static CompletableFuture<Suggestions> suggestWarpNamesForPlayer(CommandSourceStack src, SuggestionsBuilder builder) {
        Set<String> names = new HashSet<>();
        ServerPlayer p = src.m_230896_();
        if (p != null) {
            for (PlayerWarp w : PlayerWarpManager.getWarpsByOwner(src.m_81377_(), p.m_20148_().toString())) {
                names.add(w.name);
            }
        }
        // The admin check runs even for players who already have their own names collected. The
        // set then merges both groups without duplicates.
        if (Permissions.admin(src, "jakesessentials.playerwarp.admin")) {
            for (PlayerWarp w : PlayerWarpManager.getWarps(src.m_81377_()).values()) {
                names.add(w.name);
            }
        }
        return SharedSuggestionProvider.m_82970_(names, builder);
    }

    /**
     * Offers names from all owners, because "tp" resolves a bare name across every owner and opens
     * a chooser when the name has duplicates.
     */
    private static CompletableFuture<Suggestions> suggestAllWarpNames(CommandSourceStack src, SuggestionsBuilder builder) {
        Set<String> names = new HashSet<>();
        for (PlayerWarp w : PlayerWarpManager.getWarps(src.m_81377_()).values()) {
            names.add(w.name);
        }
        return SharedSuggestionProvider.m_82970_(names, builder);
    }

    /**
     * Mixes online player names with offline ones from PlayerDataManager. It serves the "owner"
     * argument of "del" and "tp", where "tp" also accepts an online player as the one to send.
     */
    private static CompletableFuture<Suggestions> suggestPlayerOwners(CommandSourceStack src, SuggestionsBuilder builder) {
        List<String> list = new ArrayList<>();
        list.addAll(src.m_5982_());
        list.addAll(PlayerDataManager.getOfflinePlayerSuggestions(src.m_81377_()));
        return SharedSuggestionProvider.m_82970_(list, builder);
    }

    /**
     * The only call here that can throw CommandSyntaxException is the source-to-player lookup, so
     * this subcommand needs a player source. The two trailing nulls leave the GUI with no name
     * filter and no search query.
     */
    private static int executeGui(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        player.m_5893_(new SimpleMenuProvider((cId, pInv, p) -> new PlayerWarpGui(cId, pInv, (ServerPlayer) p, null, null), Component.m_237113_("Player Warps")));
        return 1;
    }

    private static int executeSearch(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String query = StringArgumentType.getString(ctx, "query");
        // The query goes both into the GUI as its fifth argument and into the window title
        // unchanged.
        player.m_5893_(new SimpleMenuProvider((cId, pInv, p) -> new PlayerWarpGui(cId, pInv, (ServerPlayer) p, null, query), Component.m_237113_("Search: " + query)));
        return 1;
    }

    private static int executeListForPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String targetName = StringArgumentType.getString(ctx, "player");
        // The typed name is passed as the fourth GUI argument. initiateTeleport passes a warp name
        // in that same position.
        player.m_5893_(new SimpleMenuProvider((cId, pInv, p) -> new PlayerWarpGui(cId, pInv, (ServerPlayer) p, targetName, null), Component.m_237113_("Player Warps: " + targetName)));
        return 1;
    }

    private static int executeSetWarpPrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeSetWarpInternal(ctx, false);
    }

    private static int executeSetWarpConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return executeSetWarpInternal(ctx, true);
    }

    /**
     * Shared body for "set <name>" and "set <name> confirm". A limit of zero or less refuses
     * outright. An existing warp with this name owned by the caller is either prompted about or
     * moved. Only a genuinely new name is checked against the count limit, so overwriting works
     * even when the player is at the limit.
     */
    private static int executeSetWarpInternal(CommandContext<CommandSourceStack> ctx, boolean isConfirmed) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        
        int maxWarps = Permissions.getMaxPlayerWarps(player);
        if (maxWarps <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou are not allowed to create player warps!"));
            return 0;
        }

        // Check if the player already owns a player warp with this name
        PlayerWarp existingWarp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (existingWarp != null) {
            if (!isConfirmed) {
                // The confirm command always uses the /pw alias, whichever alias was typed.
                // warpName is a single word, so the built command parses back into the same name.
                String confirmCmd = "/pw set " + warpName + " confirm";
                MutableComponent text = Component.m_237113_("§6[StaffHelper] §aYou already own a player warp named §e" + warpName + "§a! Are you sure you want to overwrite its location? ")
                        .m_7220_(Component.m_237113_("§c§n[CLICK TO CONFIRM OVERWRITE]")
                                .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to overwrite " + warpName)))));
                // The prompt is sent with the flag set to false, while completed changes below
                // pass true.
                ctx.getSource().m_288197_(() -> text, false);
                return 1;
            } else {
                // Overwrite location
                existingWarp.x = player.m_20185_();
                existingWarp.y = player.m_20186_();
                existingWarp.z = player.m_20189_();
                existingWarp.yaw = player.m_146908_();
                existingWarp.pitch = player.m_146909_();
                // The dimension is stored as the string form of the level's key location.
                // performTeleportNow parses this string back into a resource key.
                existingWarp.dimension = player.m_9236_().m_46472_().m_135782_().toString();
                
                ItemStack mainHand = player.m_21205_();
                // An empty main hand keeps the warp's previous icon instead of resetting it.
                if (!mainHand.m_41619_()) {
                    ResourceLocation loc = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_());
                    if (loc != null) {
                        existingWarp.iconItem = loc.toString();
                    }
                }

                // The fields were changed on the object returned by getWarp, and this branch calls
                // save instead of setWarp to write them out.
                PlayerWarpManager.save(server);
                ctx.getSource().m_288197_(() -> Component.m_237113_("§aPlayer warp §e" + warpName + " §alocation updated successfully!"), true);
                return 1;
            }
        }

        // It's a new warp name. Check the player's warp limit.
        int currentCount = PlayerWarpManager.getPlayerWarpCount(server, player.m_20148_());
        // Integer.MAX_VALUE counts as unlimited. For example, with a limit of 3 and a count of 3
        // the request is refused with "(3/3)", while a count of 3 under MAX_VALUE passes.
        if (currentCount >= maxWarps && maxWarps != Integer.MAX_VALUE) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou have reached your maximum player warp limit of " + maxWarps + "! You must delete an existing warp first using /pw del <name> (" + currentCount + "/" + maxWarps + ")."));
            return 0;
        }

        ItemStack mainHand = player.m_21205_();
        // A new warp created with an empty hand, or with an item that has no registry key, gets
        // the ender pearl as its icon.
        String iconItem = "minecraft:ender_pearl";
        if (!mainHand.m_41619_()) {
            ResourceLocation loc = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_());
            if (loc != null) {
                iconItem = loc.toString();
            }
        }

        // The arguments are, in order: name, owner UUID string, owner display name, x, y, z, yaw,
        // pitch and dimension string.
        PlayerWarp warp = new PlayerWarp(
                warpName,
                player.m_20148_().toString(),
                player.m_7755_().getString(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(),
                player.m_9236_().m_46472_().m_135782_().toString()
        );
        warp.iconItem = iconItem;
        
        // Storing the new warp is left to setWarp, so this path makes no separate save call.
        PlayerWarpManager.setWarp(server, warp);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aPlayer warp §e" + warpName + " §ahas been set at your location!"), true);
        return 1;
    }

    /**
     * The held item is checked before the warp lookup, so an empty hand is reported even when the
     * warp does not exist. Non-admins can only change their own warps. Admins fall back to the
     * first warp with this name from any owner.
     */
    private static int executeIcon(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41619_()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou must hold an item in your main hand to set it as warp icon!"));
            return 0;
        }

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer warp '" + warpName + "' not found!"));
            return 0;
        }

        ResourceLocation loc = ForgeRegistries.ITEMS.getKey(mainHand.m_41720_());
        // If the item has no registry key, the method returns 0 without sending any message.
        if (loc != null) {
            warp.iconItem = loc.toString();
            PlayerWarpManager.save(server);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aUpdated icon for warp §e" + warpName + " §ato §e" + loc), true);
            return 1;
        }
        return 0;
    }

    /**
     * Sends only the confirmation prompt. A player's own warp is preferred, and admins fall back
     * to the first match by name. The error message points to the owner form for cases where the
     * name alone does not find a warp.
     */
    private static int executeDelWarpPrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer warp '" + warpName + "' not found! Specify owner: /pw del <warp> <owner>"));
            return 0;
        }

        return promptDelWarp(ctx, player, warp);
    }

    /**
     * Here the warp is looked up by name and owner first, and permission is checked afterwards.
     * The owner may delete it, as may anyone holding the admin or del.others permission.
     */
    private static int executeDelWarpPromptWithOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerName = StringArgumentType.getString(ctx, "owner");

        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, ownerName);
        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cWarp '" + warpName + "' owned by '" + ownerName + "' not found!"));
            return 0;
        }

        // The comparison ignores case, so a stored UUID string in upper case still matches the
        // lowercase form produced by UUID.toString.
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin") || Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.del.others");

        if (!isOwner && !isAdmin) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to delete warp '" + warpName + "'!"));
            return 0;
        }

        return promptDelWarp(ctx, player, warp);
    }

    private static int promptDelWarp(CommandContext<CommandSourceStack> ctx, ServerPlayer player, PlayerWarp warp) {
        // The confirm command always names the owner, so clicking it reaches
        // executeDelWarpConfirm. That method repeats the lookup and permission check rather than
        // trusting the prompt. The name and owner must each be a single word for the command to
        // parse back.
        String confirmCmd = "/pw del " + warp.name + " " + warp.ownerName + " confirm";
        MutableComponent text = Component.m_237113_("§6[StaffHelper] §aAre you sure you want to delete player warp §e" + warp.name + " §7(" + warp.ownerName + ")§a? ")
                .m_7220_(Component.m_237113_("§c§n[CLICK TO CONFIRM DELETE]")
                        .m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to delete " + warp.name)))));
        ctx.getSource().m_288197_(() -> text, false);
        return 1;
    }

    /**
     * Reached when "confirm" directly follows the warp name. Brigadier prefers a matching literal
     * over the owner argument, so this path deletes without a prompt, using the same
     * own-warp-then-admin lookup as the prompt.
     */
    private static int executeDelWarpConfirmNoOwner(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cWarp '" + warpName + "' not found!"));
            return 0;
        }

        // Deletion uses the owner UUID and name stored on the found warp, not the typed text. The
        // warp that is removed is therefore the one the lookup resolved.
        PlayerWarpManager.deleteWarp(server, warp.ownerUuid, warp.name);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aPlayer warp §e" + warpName + " §ahas been deleted."), true);
        return 1;
    }

    /**
     * This is the target of the clickable prompt. Because it looks up the warp and checks
     * ownership or admin rights again, typing the command by hand gives the same result as
     * clicking.
     */
    private static int executeDelWarpConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerName = StringArgumentType.getString(ctx, "owner");

        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, ownerName);
        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cWarp '" + warpName + "' owned by '" + ownerName + "' not found!"));
            return 0;
        }

        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin") || Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.del.others");

        if (!isOwner && !isAdmin) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to delete warp '" + warpName + "'!"));
            return 0;
        }

        PlayerWarpManager.deleteWarp(server, warp.ownerUuid, warp.name);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aPlayer warp §e" + warpName + " §7(" + warp.ownerName + ") §ahas been deleted."), true);
        return 1;
    }

    /**
     * With no owner given, initiateTeleport searches the name across all owners and decides
     * between a direct teleport and a chooser.
     */
    private static int executeTpSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        return initiateTeleport(player, warpName, null);
    }

    /**
     * The second word is read first as a warp owner and then, for callers with the tp.others or
     * admin permission, as an online player to send. When the warp is found, the caller travels.
     * In the player case, the target goes through initiateTeleport, so that player's own privacy,
     * cooldown and warmup apply.
     */
    private static int executeTpOther(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer caller = ctx.getSource().m_81375_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String ownerOrTargetName = StringArgumentType.getString(ctx, "owner");

        // 1. Try finding a warp by this owner; a unique warp of another owner is not taken here
        PlayerWarp warp = PlayerWarpManager.getWarpByOwnerOrFirst(caller.m_20194_(), warpName, ownerOrTargetName);
        // getWarpsByOwner is looked up by the typed owner name. The warp is accepted only if that
        // owner's list contains it.
        if (warp != null && PlayerWarpManager.getWarpsByOwner(caller.m_20194_(), ownerOrTargetName).contains(warp)) {
            return initiateTeleportWarp(caller, warp);
        }

        // 2. If no warp found, check if this is an online player to send to the warp
        if (Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.tp.others") || Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            // This looks up the name among online players only, so an offline name falls through
            // to the error below.
            ServerPlayer targetPlayer = ctx.getSource().m_81377_().m_6846_().m_11255_(ownerOrTargetName);
            if (targetPlayer != null) {
                return initiateTeleport(targetPlayer, warpName, null);
            }
        }

        ctx.getSource().m_81352_(Component.m_237113_("§cCould not find warp '" + warpName + "' for owner/player '" + ownerOrTargetName + "'!"));
        return 0;
    }


    /**
     * Resolves a warp name to a teleport. No match reports an error to the player being moved. A
     * single match teleports straight away. With several matches, a given owner is tried first;
     * otherwise a chooser GUI filtered to this name opens for the player being moved, who may not
     * be the caller.
     */
    private static int initiateTeleport(ServerPlayer player, String warpName, String ownerName) {
        MinecraftServer server = player.m_20194_();
        // There is no server to resolve warps against, so the method does nothing and returns 0.
        if (server == null) return 0;

        List<PlayerWarp> matches = PlayerWarpManager.getWarpsByName(server, warpName);
        if (matches.isEmpty()) {
            player.m_213846_(Component.m_237113_("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        if (matches.size() == 1) {
            return initiateTeleportWarp(player, matches.get(0));
        }

        // If owner specified, check for exact match
        if (ownerName != null) {
            PlayerWarp w = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, ownerName);
            if (w != null) return initiateTeleportWarp(player, w);
        }

        // Duplicate names found: open GUI for selection
        player.m_5893_(new SimpleMenuProvider((cId, pInv, p) -> new PlayerWarpGui(cId, pInv, (ServerPlayer) p, warpName, null), Component.m_237113_("Warps: " + warpName)));
        return 1;
    }

    /**
     * Runs the gates in order: privacy, then cooldown, then warmup. Privacy applies only to warps
     * marked private; owners, admins and trusted players pass it. Permissions are checked through
     * the moving player's own command source, not the original caller's.
     */
    private static int initiateTeleportWarp(ServerPlayer player, PlayerWarp warp) {
        MinecraftServer server = player.m_20194_();
        if (server == null || warp == null) return 0;

        // Check privacy
        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isAdmin = Permissions.admin(player.m_20203_(), "jakesessentials.playerwarp.admin");
        boolean isTrusted = PlayerWarpManager.isTrusted(warp, player.m_20148_());

        if (warp.isPrivate && !isOwner && !isAdmin && !isTrusted) {
            player.m_213846_(Component.m_237113_("§cThis warp is private!"));
            return 0;
        }

        // Check cooldown
        int cooldownSec = StaffHelperConfig.COMMON.playerWarpCooldownSeconds.get();
        // The result is in seconds, and anything above zero blocks the teleport. The bypass
        // permission and the configured length are passed so the manager can decide per player.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.PLAYERWARP, "jakesessentials.playerwarp.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            // The remaining seconds are converted to milliseconds for the formatter. For example,
            // 45 seconds become 45000 ms.
            player.m_213846_(Component.m_237113_("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using player warps again!"));
            return 0;
        }

        // Start warmup
        int warmupSec = StaffHelperConfig.COMMON.playerWarpWarmupSeconds.get();
        // The lambda captures the player and warp objects at this moment and runs
        // performTeleportNow when the warmup finishes. The configured cooldown length is handed
        // over at the same time.
        WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.PLAYERWARP, warmupSec, cooldownSec, "jakesessentials.playerwarp.bypasswarmup", () -> performTeleportNow(player, warp));
        return 1;
    }

    /**
     * Moves the player with no privacy, cooldown or warmup checks of its own; callers apply those
     * first. If no loaded level matches the stored dimension string, the player's current level is
     * used with the stored coordinates.
     */
    public static int performTeleportNow(ServerPlayer player, PlayerWarp warp) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return 0;

        ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(warp.dimension));
        ServerLevel level = server.m_129880_(dimKey);
        if (level == null) {
            level = player.m_284548_();
        }

        // Passes the stored rotation along with the position, so the player arrives facing the
        // direction recorded when the warp was set.
        player.m_8999_(level, warp.x, warp.y, warp.z, warp.yaw, warp.pitch);
        player.m_20334_(0, 0, 0);

        // Visits are counted only here, after the move, so cancelled or blocked attempts do not
        // add to the total.
        PlayerWarpManager.incrementVisits(server, warp);

        // Register cooldown after successful teleport
        COOLDOWNS.put(player.m_20148_(), System.currentTimeMillis());

        player.m_213846_(Component.m_237113_("§aTeleported to player warp: §e" + warp.name + " §7(" + warp.ownerName + ")"));
        return 1;
    }

    /**
     * Handles each pending entry once per call. The ConcurrentHashMap iterator supports remove, so
     * entries can be dropped during the loop. Players no longer found on the server, or removed,
     * are discarded without a message.
     */
    public static void tickWarmups(MinecraftServer server) {
        if (WARMUPS.isEmpty()) return;
        // The current time is read once, so every entry in this pass is judged against the same
        // instant.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, WarmupTask>> it = WARMUPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, WarmupTask> entry = it.next();
            UUID pUuid = entry.getKey();
            WarmupTask task = entry.getValue();

            ServerPlayer player = server.m_6846_().m_11259_(pUuid);
            if (player == null || player.m_213877_()) {
                it.remove();
                continue;
            }

            // Check for movement
            double dx = Math.abs(player.m_20185_() - task.startX);
            double dy = Math.abs(player.m_20186_() - task.startY);
            double dz = Math.abs(player.m_20189_() - task.startZ);
            String currentDim = player.m_9236_().m_46472_().m_135782_().toString();

            // For example, a drift of 0.05 on each axis keeps the warmup, while 0.2 on any one
            // axis, or any change of dimension, cancels it.
            if (dx > 0.1 || dy > 0.1 || dz > 0.1 || !currentDim.equals(task.dimension)) {
                player.m_213846_(Component.m_237113_("§cTeleportation cancelled due to movement!"));
                it.remove();
                continue;
            }

            // Check completed
            if (now >= task.endTime) {
                // The entry is removed before the teleport. The player's new position is then
                // never compared with the old start point, and the entry is gone even if
                // performTeleportNow returns early.
                it.remove();
                performTeleportNow(player, task.warp);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerDamage(LivingHurtEvent event) {
        // Any hurt event on a server player, whatever the amount or cause, drops the pending entry
        // in WARMUPS. The message is sent only when an entry actually existed.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (WARMUPS.remove(player.m_20148_()) != null) {
                player.m_213846_(Component.m_237113_("§cTeleportation cancelled due to damage!"));
            }
        }
    }

    /**
     * Maps each player UUID to the wall-clock milliseconds of the latest teleport performed by
     * performTeleportNow. A newer teleport replaces the older value.
     */
    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, so each player has at most one pending warmup task here. A new put for
     * the same player would replace the previous task.
     */
    private static final Map<UUID, WarmupTask> WARMUPS = new ConcurrentHashMap<>();

    /**
     * After resolving the warp and confirming owner or admin rights, the target is resolved in
     * three steps. An online player supplies the UUID and display name. Otherwise stored player
     * data is used. If there is no data, or its UUID string is malformed, the UUID is derived from
     * "OfflinePlayer:" plus the typed name, as offline-mode servers do.
     */
    private static int executeTrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String targetName = StringArgumentType.getString(ctx, "player");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin");

        if (!isOwner && !isAdmin) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou are not the owner of warp '" + warpName + "'!"));
            return 0;
        }

        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        UUID targetUuid;
        String resolvedName;

        if (targetPlayer != null) {
            targetUuid = targetPlayer.m_20148_();
            resolvedName = targetPlayer.m_7755_().getString();
        } else {
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data != null) {
                try {
                    targetUuid = UUID.fromString(data.uuid);
                    resolvedName = data.playerName;
                } catch (Exception e) {
                    // UUID.nameUUIDFromBytes produces a name-based version 3 UUID. The same typed
                    // name therefore always gives the same UUID, though a different spelling or
                    // case gives a different one.
                    targetUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + targetName).getBytes());
                    resolvedName = targetName;
                }
            } else {
                targetUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + targetName).getBytes());
                resolvedName = targetName;
            }
        }

        PlayerWarpManager.addTrust(server, warp, targetUuid, resolvedName);
        // The lambda needs effectively final values, and resolvedName is assigned in several
        // branches, so it is copied here first.
        String finalName = resolvedName;
        String finalWarpName = warp.name;
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aGranted §e" + finalName + " §atrust access to warp §e" + finalWarpName), true);
        return 1;
    }

    /**
     * Uses the same warp lookup and owner-or-admin rule as executeTrust. The target is passed to
     * removeTrust as the typed name, without resolving a UUID. The boolean result decides whether
     * a confirmation or an error is sent.
     */
    private static int executeUntrust(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = ctx.getSource().m_81377_();
        String warpName = StringArgumentType.getString(ctx, "warpName");
        String targetName = StringArgumentType.getString(ctx, "player");

        PlayerWarp warp = PlayerWarpManager.getWarp(server, player.m_20148_().toString(), warpName);
        if (warp == null && Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin")) {
            warp = PlayerWarpManager.getWarpByOwnerOrFirst(server, warpName, null);
        }

        if (warp == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer warp '" + warpName + "' does not exist!"));
            return 0;
        }

        boolean isOwner = warp.ownerUuid.equalsIgnoreCase(player.m_20148_().toString());
        boolean isAdmin = Permissions.admin(ctx.getSource(), "jakesessentials.playerwarp.admin");

        if (!isOwner && !isAdmin) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou are not the owner of warp '" + warpName + "'!"));
            return 0;
        }

        // Nothing happens unless removeTrust reports a removal, so a name that is not on the list
        // produces the error below.
        boolean removed = PlayerWarpManager.removeTrust(server, warp, targetName);
        if (removed) {
            String finalWarpName = warp.name;
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aRemoved §e" + targetName + " §afrom trust list for warp §e" + finalWarpName), true);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer '" + targetName + "' is not on the trust list for warp '" + warpName + "'!"));
            return 0;
        }
    }
}
