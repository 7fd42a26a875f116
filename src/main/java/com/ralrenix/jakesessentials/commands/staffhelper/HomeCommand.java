/*
 * Registers the home commands (/home, /sethome, /delhome, /homes, /listhomes) and implements them
 * on top of each player's PlayerData. Every handler loads that data fresh through
 * PlayerDataManager.loadOrCreate. Homes are keyed by lowercased name, while each HomeLocation
 * keeps the name as typed for display. Handlers that change the map call PlayerDataManager.save
 * straight away. Teleports pass a cooldown check and then go through
 * WarmupCooldownManager.startWarmup, which is given a callback that performs the actual move.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.lang.reflect.Field;
import java.util.Map;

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
import net.minecraft.world.level.Level;

/**
 * Home commands: /home, /sethome, /delhome, /homes, /listhomes
 */
public class HomeCommand {

    /**
     * Each command is registered only if its config "disabled" flag is false. Any existing root
     * node with the same label is removed first, so this tree replaces that command instead of
     * being merged into it. /homes and /listhomes share one builder and behave identically.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!StaffHelperConfig.COMMON.homeDisabled.get()) {
            unregisterCommand(dispatcher, "home");
            dispatcher.register(buildHomeNode("home"));
        }
        if (!StaffHelperConfig.COMMON.sethomeDisabled.get()) {
            unregisterCommand(dispatcher, "sethome");
            dispatcher.register(buildSetHomeNode("sethome"));
        }
        if (!StaffHelperConfig.COMMON.delhomeDisabled.get()) {
            unregisterCommand(dispatcher, "delhome");
            dispatcher.register(buildDelHomeNode("delhome"));
        }
        if (!StaffHelperConfig.COMMON.homesDisabled.get()) {
            unregisterCommand(dispatcher, "homes");
            dispatcher.register(buildHomesNode("homes"));
        }
        if (!StaffHelperConfig.COMMON.listhomesDisabled.get()) {
            unregisterCommand(dispatcher, "listhomes");
            dispatcher.register(buildHomesNode("listhomes"));
        }
    }

    /**
     * Brigadier's CommandNode keeps its children in private maps. A plain register with an
     * existing name merges the new node into the old one, so the entry is removed from both the
     * "children" and "literals" maps by reflection.
     */
    @SuppressWarnings("unchecked")
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            Map<String, CommandNode<CommandSourceStack>> children = (Map<String, CommandNode<CommandSourceStack>>) childrenField.get(root);
            children.remove(name);

            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            Map<String, CommandNode<CommandSourceStack>> literals = (Map<String, CommandNode<CommandSourceStack>>) literalsField.get(root);
            // Any reflection failure is swallowed. In that case register still runs and merges
            // with whatever node was already there.
            literals.remove(name);
        } catch (Exception ignored) {
        }
    }

    // ---- Command builders ----

    public static LiteralArgumentBuilder<CommandSourceStack> buildHomeNode(String label) {
        // Bare /home goes to the default or only home, and /home <name> goes to a named home. The
        // name is a single word, as StringArgumentType.word() allows no spaces.
        return Commands.m_82127_(label)
                .requires(Permissions::hasHomePermission)
                .executes(HomeCommand::executeHome)
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            var entity = ctx.getSource().m_81373_();
                            // Suggestions are offered only when the source is a player. They use
                            // each stored home's display name rather than the lowercased key, so
                            // the player sees the case they typed.
                            if (entity instanceof ServerPlayer player) {
                                PlayerData data = PlayerDataManager.loadOrCreate(
                                        ctx.getSource().m_81377_(), player.m_20148_(), player.m_7755_().getString());
                                return SharedSuggestionProvider.m_82981_(data.getHomes().values().stream().map(h -> h.name), builder);
                            }
                            return builder.buildFuture();
                        })
                        .executes(HomeCommand::executeHomeWithName));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSetHomeNode(String label) {
        // The sethome suggestions list existing homes, which makes overwriting one easy. Any new
        // word is still accepted.
        return Commands.m_82127_(label)
                .requires(Permissions::hasSetHomePermission)
                .executes(HomeCommand::executeSetHome)
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            var entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                PlayerData data = PlayerDataManager.loadOrCreate(
                                        ctx.getSource().m_81377_(), player.m_20148_(), player.m_7755_().getString());
                                return SharedSuggestionProvider.m_82981_(data.getHomes().values().stream().map(h -> h.name), builder);
                            }
                            return builder.buildFuture();
                        })
                        .executes(HomeCommand::executeSetHomeWithName));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildDelHomeNode(String label) {
        // Deleting uses the same permission check as setting a home, hasSetHomePermission, not
        // hasHomePermission.
        return Commands.m_82127_(label)
                .requires(Permissions::hasSetHomePermission)
                .executes(HomeCommand::executeDelHome)
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            var entity = ctx.getSource().m_81373_();
                            if (entity instanceof ServerPlayer player) {
                                PlayerData data = PlayerDataManager.loadOrCreate(
                                        ctx.getSource().m_81377_(), player.m_20148_(), player.m_7755_().getString());
                                return SharedSuggestionProvider.m_82981_(data.getHomes().values().stream().map(h -> h.name), builder);
                            }
                            return builder.buildFuture();
                        })
                        .executes(HomeCommand::executeDelHomeWithName));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildHomesNode(String label) {
        // This node has no argument, so extra words after /homes or /listhomes do not match this
        // node.
        return Commands.m_82127_(label)
                .requires(Permissions::hasHomePermission)
                .executes(HomeCommand::executeListHomes);
    }

    // ---- Command implementations ----

    private static int executeHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();

            if (homes.isEmpty()) {
                ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.homeNoHomesSet));
                return 0;
            }

            // Navigate to "default" home, or if only one home exists, navigate to that
            PlayerData.HomeLocation targetHome = homes.get("default");
            // When there is no "default" key, a lone home is used instead. With two or more homes
            // and no default, the player must name one.
            if (targetHome == null && homes.size() == 1) {
                targetHome = homes.values().iterator().next();
            }

            if (targetHome == null) {
                ctx.getSource().m_81352_(MessageConfig.format(
                        MessageConfig.COMMON.homeNoDefaultSet));
                return 0;
            }

            return teleportToHome(player, targetHome);
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    private static int executeHomeWithName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            String name = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();

            // The lookup lowercases the typed name to match the stored keys, but the not-found
            // message echoes the name exactly as typed.
            PlayerData.HomeLocation targetHome = homes.get(name.toLowerCase());
            if (targetHome == null) {
                ctx.getSource().m_81352_(MessageConfig.format(
                        MessageConfig.COMMON.homeNotFound, "%home%", name));
                return 0;
            }

            return teleportToHome(player, targetHome);
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    private static int executeSetHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The bare form always writes the home named "default", the same key that bare /home and
        // bare /delhome look for first.
        return setHomeInternal(ctx, "default");
    }

    private static int executeSetHomeWithName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String name = StringArgumentType.getString(ctx, "name");
        return setHomeInternal(ctx, name);
    }

    /**
     * Shared body for both sethome forms. It checks the limit, builds a HomeLocation from the
     * player's current position, stores it under the lowercased name and saves.
     */
    private static int setHomeInternal(CommandContext<CommandSourceStack> ctx, String homeName) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();

            int maxHomes = Permissions.getMaxHomes(player);
            // Renaming is case-insensitive at the key level. For example, /sethome Base followed
            // by /sethome base replaces the same entry, and the stored display name becomes
            // "base".
            boolean isUpdatingExisting = homes.containsKey(homeName.toLowerCase());

            // The limit applies only to new names, so a player at the cap can still move an
            // existing home. For example, with a max of 3 and homes a, b, c, "/sethome a" succeeds
            // but "/sethome d" is refused with count 3.
            if (!isUpdatingExisting && homes.size() >= maxHomes) {
                // Integer.MAX_VALUE is treated as having no cap and is shown as "Unlimited".
                String maxStr = maxHomes == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(maxHomes);
                ctx.getSource().m_81352_(MessageConfig.format(
                        MessageConfig.COMMON.homeMaxLimitReached,
                        "%max%", maxStr, "%count%", String.valueOf(homes.size())));
                return 0;
            }

            // The dimension is saved as the string form of a ResourceLocation taken from the
            // player's current level. teleportToHome parses that string back when the home is
            // used.
            PlayerData.HomeLocation newHome = new PlayerData.HomeLocation(
                    homeName,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_(),
                    player.m_9236_().m_46472_().m_135782_().toString());

            homes.put(homeName.toLowerCase(), newHome);
            PlayerDataManager.save(server, data);

            // The check ignores case, so "/sethome Default" gets the default-home message and
            // lands on the same "default" key.
            if (homeName.equalsIgnoreCase("default")) {
                ctx.getSource().m_288197_(() -> MessageConfig.format(
                        MessageConfig.COMMON.homeDefaultSet), false);
            } else {
                ctx.getSource().m_288197_(() -> MessageConfig.format(
                        MessageConfig.COMMON.homeSet, "%home%", homeName), false);
            }
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    private static int executeDelHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();

            if (homes.isEmpty()) {
                ctx.getSource().m_81352_(Component.m_237113_("§cYou have no homes set to delete!"));
                return 0;
            }

            // Delete "default" or the only home
            String targetKey = null;
            // A "default" key wins even when other homes exist. The only other case handled is
            // exactly one home, whatever its name.
            if (homes.containsKey("default")) {
                targetKey = "default";
            } else if (homes.size() == 1) {
                targetKey = homes.keySet().iterator().next();
            }

            if (targetKey == null) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "§cNo default home found! Specify which home to delete: /delhome <name>"));
                return 0;
            }

            // The removed entry's display name is captured for the message before the map change
            // is saved.
            PlayerData.HomeLocation removed = homes.remove(targetKey);
            PlayerDataManager.save(server, data);
            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.homeDeleted, "%home%", removed.name), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    private static int executeDelHomeWithName(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            String name = StringArgumentType.getString(ctx, "name");
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();

            // remove both looks up the home and deletes it. When it returns null nothing changed,
            // so the method returns without saving.
            PlayerData.HomeLocation removed = homes.remove(name.toLowerCase());
            if (removed == null) {
                ctx.getSource().m_81352_(MessageConfig.format(
                        MessageConfig.COMMON.homeNotFound, "%home%", name));
                return 0;
            }

            PlayerDataManager.save(server, data);
            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.homeDeleted, "%home%", removed.name), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    private static int executeListHomes(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            Map<String, PlayerData.HomeLocation> homes = data.getHomes();
            int maxHomes = Permissions.getMaxHomes(player);
            String maxStr = maxHomes == Integer.MAX_VALUE ? "Unlimited" : String.valueOf(maxHomes);

            if (homes.isEmpty()) {
                // An empty list counts as success (returns 1), unlike the empty case in
                // executeHome and executeDelHome.
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "§6Homes (0/" + maxStr + "): §7None set. Use /sethome to set a home."), false);
                return 1;
            }

            // The header shows used/max, for example "Homes (2/5): ". Entries follow in the
            // iteration order of the map returned by getHomes.
            MutableComponent comp = Component.m_237113_(
                    "§6Homes (" + homes.size() + "/" + maxStr + "): ");
            int index = 0;
            for (PlayerData.HomeLocation home : homes.values()) {
                // A separator is appended before every entry except the first, so there is no
                // trailing comma.
                if (index > 0) comp.m_7220_(Component.m_237113_("§7, "));
                MutableComponent homeComp = Component.m_237113_("§a" + home.name)
                        .m_130938_(style -> style
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/home " + home.name))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237113_("§eClick to teleport to " + home.name)))
                        );
                comp.m_7220_(homeComp);
                index++;
            }

            // comp is never reassigned, so the supplier lambda can capture it directly.
            ctx.getSource().m_288197_(() -> comp, false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    // ---- Teleport helpers ----

    private static int teleportToHome(ServerPlayer player, PlayerData.HomeLocation loc) {
        MinecraftServer server = player.m_20194_();
        // Without a server no level lookup is possible, so the teleport is abandoned and 0 is
        // returned.
        if (server == null) return 0;

        int warmupSec = StaffHelperConfig.COMMON.homeWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.homeCooldownSeconds.get();

        // The cooldown is checked before any warmup starts, so a player still on cooldown never
        // begins a warmup.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(player, WarmupCooldownManager.FeatureType.HOME, "jakesessentials.home.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            player.m_213846_(Component.m_237113_("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using /home again!"));
            return 0;
        }

        // startWarmup is given the warmup and cooldown lengths, the warmup bypass node and a
        // callback that does the move. The HomeLocation is captured by that callback, so a home
        // deleted or changed during the warmup does not affect the pending teleport.
        WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.HOME,
                warmupSec, cooldownSec, "jakesessentials.home.bypasswarmup", () -> {
                    ResourceKey<Level> dimKey =
                            ResourceKey.m_135785_(
                                    Registries.f_256858_,
                                    new ResourceLocation(loc.dimension));

                    // If the saved dimension string names no level the server knows, the lookup
                    // yields null. The player's m_284548_ level is then used instead, so the saved
                    // coordinates are applied in that level.
                    ServerLevel level = server.m_129880_(dimKey);
                    if (level == null) {
                        level = player.m_284548_();
                    }
                    player.m_8999_(level, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
                    player.m_20334_(0.0, 0.0, 0.0);

                    // The message choice ignores case, matching how setHomeInternal treats the
                    // name "default".
                    if (loc.name.equalsIgnoreCase("default")) {
                        player.m_213846_(MessageConfig.format(
                                MessageConfig.COMMON.homeTeleportDefault));
                    } else {
                        player.m_213846_(MessageConfig.format(
                                MessageConfig.COMMON.homeTeleport, "%home%", loc.name));
                    }
                });
        // The 1 here means the warmup was handed off, not that the teleport has already happened.
        return 1;
    }
}
