/*
 * Builds the Brigadier command tree for the mod's root literal and a second debug-only root, and
 * holds the handlers those literals run. register attaches the reload, wiki, help, debug and Test
 * subcommands, then grafts on the staff-helper subtree and the general subtree from
 * buildGeneralNode, whose children come from the other command classes. Each handler reads only
 * its CommandContext source plus static state in the config, permission, cache and update-checker
 * classes, so no instance or shared field is needed here. Help output comes from the HELP_ENTRIES
 * table, filtered per source through Permissions.check, and is not derived from the registered
 * tree, so a change to one does not show up in the other.
 */
package com.ralrenix.jakesessentials.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.UpdateChecker;
import com.ralrenix.jakesessentials.WarpManager;
import com.ralrenix.jakesessentials.commands.staffhelper.FeedCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.FlyCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.HealCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.HomeCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.NicknameCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.PlayerWarpCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.RtpCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.SpawnCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.StaffHelperCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.TpaCommand;
import com.ralrenix.jakesessentials.commands.staffhelper.WarpCommand;
import com.ralrenix.jakesessentials.party.PartyCommand;
import com.ralrenix.jakesessentials.playerwarps.PlayerWarpManager;
import com.ralrenix.jakesessentials.xray.XRayManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Root command for the mod: reload, wiki, help, and nested subcommand builders.
 */
public class JakesEssentialsCommand {

    /**
     * Registers two separate roots on the dispatcher. Brigadier evaluates each requires predicate
     * when a source tries a node, so a source that fails one cannot run that literal or any child
     * beneath it. Both the bare debug literal and debug version run executeVersion, so the two
     * forms behave the same.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The Test branch reuses the reload permission node rather than a node of its own, so
        // anyone allowed to reload can also fire the three message tests; the wiki and help
        // literals have no requires and are open to every source.
        dispatcher.register(
                Commands.m_82127_("jakesessentials")
                        // ── reload ────────────────────────────────────────────
                        .then(Commands.m_82127_("reload")
                                .requires(src -> Permissions.admin(src, "jakesessentials.reload"))
                                .executes(JakesEssentialsCommand::executeReload))
                        // ── wiki ──────────────────────────────────────────────
                        .then(Commands.m_82127_("wiki")
                                .executes(JakesEssentialsCommand::executeWiki))
                        // ── help ──────────────────────────────────────────────
                        .then(Commands.m_82127_("help")
                                .executes(JakesEssentialsCommand::executeHelp))
                        // ── debug ─────────────────────────────────────────────
                        .then(Commands.m_82127_("debug")
                                .requires(src -> Permissions.isDeveloperOrOwner(src) || Permissions.admin(src, "jakesessentials.debug"))
                                .executes(JakesEssentialsCommand::executeVersion)
                                .then(Commands.m_82127_("version")
                                        .executes(JakesEssentialsCommand::executeVersion)))
                        // ── Test ────────────────────────────────────────────
                        .then(Commands.m_82127_("Test")
                                .requires(src -> Permissions.admin(src, "jakesessentials.reload"))
                                .then(Commands.m_82127_("FirstJoinMessage")
                                        .executes(JakesEssentialsCommand::executeTestFirstJoinMessage))
                                .then(Commands.m_82127_("JoinMessage")
                                        .executes(JakesEssentialsCommand::executeTestJoinMessage))
                                .then(Commands.m_82127_("LeaveMessage")
                                        .executes(JakesEssentialsCommand::executeTestLeaveMessage)))
                        // ── Nested builders ──────────────────────────────────
                        .then(StaffHelperCommand.buildStaffHelperNode())
                        .then(buildGeneralNode())
        );

        // This root requires only Permissions.isDeveloperOrOwner, unlike the debug literal above,
        // which also admits holders of the debug admin node; executeVersion repeats the combined
        // check, which every source reaching it through this root already passes.
        dispatcher.register(
                Commands.m_82127_("jakesdebug")
                        .requires(Permissions::isDeveloperOrOwner)
                        .executes(JakesEssentialsCommand::executeVersion)
        );
    }

    // ── Executions ──────────────────────────────────────────────────────────

    private static int executeReload(CommandContext<CommandSourceStack> ctx) {
        // Runs the reload steps in sequence inside one try, so an exception from any step skips
        // every later step, the info log and the success message. Steps already done stay done: if
        // RulesCommand.clearCache throws, for example, the config is already reloaded from disk
        // while the warp caches keep their old contents.
        try {
            // 1. Reload general config from disk
            ConfigTracker.INSTANCE.loadConfigs(
                    ModConfig.Type.COMMON,
                    FMLPaths.CONFIGDIR.get()
            );

            // 2. Clear cached rules and warps, reload X-Ray settings
            RulesCommand.clearCache();
            WarpManager.clearCache();
            PlayerWarpManager.clearCache();
            // X-Ray reload is the only step that takes the server, which it gets from the command
            // source; it runs last, so a failure here still leaves the config and all three caches
            // already refreshed.
            XRayManager.reloadConfig(ctx.getSource().m_81377_());

            // The log line names more than the chat text does: player warps and X-Ray settings are
            // mentioned only here.
            JakesEssentials.LOGGER.info(
                    "[JakesEssentials] Config, messages, rules, player warps, and X-Ray settings reloaded via admin command.");

            // The second argument is true for this success text, while every other success message
            // in this class passes false.
            ctx.getSource().m_288197_(
                    () -> Component.m_237113_(
                            "§6[JakesEssentials] §aConfiguration, messages, and rules reloaded successfully from disk."),
                    true);
        } catch (Exception e) {
            // Only the exception's message is logged, not its stack trace, and the same text is
            // appended to the error component below; a null message shows as the word null in
            // both.
            JakesEssentials.LOGGER.error("[JakesEssentials] Config reload failed: {}", e.getMessage());
            ctx.getSource().m_81352_(
                    Component.m_237113_("§c[JakesEssentials] Config reload failed: " + e.getMessage()));
        }
        // Returns 1 on success and on failure alike, so the command's numeric result does not tell
        // callers whether the reload worked.
        return 1;
    }

    /**
     * Builds one component from two pieces: a plain prefix, then an underlined yellow link whose
     * click opens the wiki address and whose hover shows a hint. The address appears twice, once
     * as visible text and once in the ClickEvent, so both must change together.
     */
    private static int executeWiki(CommandContext<CommandSourceStack> ctx) {
        Component wikiMsg = Component.m_237113_("§6[JakesEssentials] §aClick here to view the wiki: ")
                .m_7220_(Component.m_237113_("§e§nhttps://docs.example/mod-wiki")
                        .m_130938_(style -> style
                                .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://docs.example/mod-wiki"))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to open URL")))
                        ));
        // The component is built once before the supplier, so the lambda only returns the prepared
        // object.
        ctx.getSource().m_288197_(() -> wikiMsg, false);
        return 1;
    }

    /**
     * Reads the first-join template from the common config and, if it is non-empty, fills it with
     * the caller's own name, passes it on through the server taken from the source, then confirms
     * to the caller; the join and leave tests below follow the same steps with their own config
     * entry and wording. Nothing here catches the declared CommandSyntaxException, so a failure to
     * get the player ends the command before the config is read.
     */
    private static int executeTestFirstJoinMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String playerName = player.m_7755_().getString();
        String rawMsg = StaffHelperConfig.COMMON.firstJoinMessage.get();

        // A null or empty template counts as disabled. The handler reports it through the error
        // path but still returns 1, and a template of only spaces is not caught here and goes on
        // to formatting.
        if (rawMsg == null || rawMsg.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cFirst join message is empty/disabled."));
            return 1;
        }

        // The %player% substitution runs before '&' becomes '§', so an ampersand inside the player
        // name is also turned into a formatting marker; for example the template "&e%player%
        // joined" with the name Steve becomes "§eSteve joined".
        String formatted = rawMsg.replace("%player%", playerName).replace('&', '§');
        ctx.getSource().m_81377_().m_6846_().m_240416_(Component.m_237113_(formatted), false);
        // The confirmation goes only to the caller through the source, separate from the formatted
        // message passed through the server above.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aFirst join message tested successfully."), false);
        return 1;
    }

    /**
     * Same steps as the first-join test, reading joinMessage and using join wording in its two
     * replies.
     */
    private static int executeTestJoinMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String playerName = player.m_7755_().getString();
        String rawMsg = StaffHelperConfig.COMMON.joinMessage.get();

        if (rawMsg == null || rawMsg.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cJoin message is empty/disabled."));
            return 1;
        }

        // Same substitution order as above: %player% first, then every '&' becomes '§'.
        String formatted = rawMsg.replace("%player%", playerName).replace('&', '§');
        ctx.getSource().m_81377_().m_6846_().m_240416_(Component.m_237113_(formatted), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aJoin message tested successfully."), false);
        return 1;
    }

    /**
     * Same steps again with leaveMessage; the caller's own name fills %player% even though the
     * caller is not leaving.
     */
    private static int executeTestLeaveMessage(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String playerName = player.m_7755_().getString();
        String rawMsg = StaffHelperConfig.COMMON.leaveMessage.get();

        if (rawMsg == null || rawMsg.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cLeave message is empty/disabled."));
            return 1;
        }

        String formatted = rawMsg.replace("%player%", playerName).replace('&', '§');
        ctx.getSource().m_81377_().m_6846_().m_240416_(Component.m_237113_(formatted), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aLeave message tested successfully."), false);
        return 1;
    }

    /**
     * Shows the current version and, when UpdateChecker reports a newer one, the latest version
     * and a clickable download link. It rechecks the debug permission itself because it is
     * reachable from both debug literals and from the separate debug root.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Passes if the source is a developer or owner, or holds the debug node through
        // Permissions.admin. A denied source gets an error and result 0, the only place in this
        // class that returns something other than 1.
        if (!Permissions.isDeveloperOrOwner(src) && !Permissions.admin(src, "jakesessentials.debug")) {
            src.m_81352_(Component.m_237113_("§cYou do not have permission to use this command."));
            return 0;
        }

        String version = UpdateChecker.getCurrentVersion();
        // checkAsync is started before isUpdateAvailable is read, and this method does not wait
        // for it, so the branch below uses whatever state UpdateChecker holds when that read
        // happens.
        UpdateChecker.checkAsync(); // Trigger update check
        
        if (UpdateChecker.isUpdateAvailable()) {
            // latest and download are read only in the update branch; download is used both as
            // visible text and as the ClickEvent target, so the two always match.
            String latest = UpdateChecker.getLatestVersion();
            String download = UpdateChecker.getDownloadUrl();
            
            // Three lines are joined into one component with embedded newlines: the version marked
            // outdated, the latest version, then the download label with the underlined link
            // appended to it, so only the address carries the click and hover.
            MutableComponent msg = Component.m_237113_("§6[JakesEssentials] §aMod Version: §e" + version + " §7(Outdated)\n")
                    .m_7220_(Component.m_237113_("§c[UPDATE AVAILABLE] §aLatest Version: §e" + latest + "\n"))
                    .m_7220_(Component.m_237113_("§aDownload: ")
                            .m_7220_(Component.m_237113_("§e§n" + download)
                                    .m_130938_(style -> style
                                            .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, download))
                                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("Click to open download page")))
                                    )));
            src.m_288197_(() -> msg, false);
        } else {
            // The up-to-date branch builds its text inside the supplier, since it has no styled
            // parts to prepare in advance.
            src.m_288197_(() -> Component.m_237113_("§6[JakesEssentials] §aMod Version: §e" + version + " §7(Latest / Up to date!)"), false);
        }
        return 1;
    }

    // ── builders ───────────────────────────────────────────────────────────

    /**
     * {@code /jakesessentials general …} — everything non-staff-helper.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildGeneralNode() {
        // Collects every non-staff command under the general literal by adding child nodes that
        // other command classes build. Builders that take a string are called once per alias, so
        // for example the reply node is attached under both reply and r, and player warps under
        // pw, pwarp and playerwarp.
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.m_82127_("general");

        builder.then(FlyCommand.buildNode());
        builder.then(FeedCommand.buildNode());
        builder.then(HealCommand.buildNode());
        // These builders take no name argument, so the literal each one uses is decided in its own
        // class; spawn and setspawn come from two builders of one class, as do the four TPA
        // literals below.
        builder.then(SpawnCommand.buildSpawnNode());
        builder.then(SpawnCommand.buildSetSpawnNode());
        builder.then(TpaCommand.buildTpaNode());
        builder.then(TpaCommand.buildTpAcceptNode());
        builder.then(TpaCommand.buildTpRejectNode());
        builder.then(TpaCommand.buildTpaHereNode());
        builder.then(RtpCommand.buildNode());
        builder.then(RulesCommand.buildNode());
        // From here on each builder receives its literal as an argument, which is how one builder
        // serves several aliases.
        builder.then(MsgCommand.buildMsgNode("msg"));
        builder.then(MsgCommand.buildReplyNode("reply"));
        builder.then(MsgCommand.buildReplyNode("r"));
        builder.then(WarpCommand.buildWarpNode("warp"));
        builder.then(WarpCommand.buildSetWarpNode("setwarp"));
        builder.then(WarpCommand.buildDelWarpNode("delwarp"));
        builder.then(WarpCommand.buildWarpsNode("warps"));
        // listwarps is the warps-list node under a second literal; the help table keys this alias
        // to its own permission node, separate from warps.
        builder.then(WarpCommand.buildWarpsNode("listwarps"));
        builder.then(HomeCommand.buildHomeNode("home"));
        builder.then(HomeCommand.buildSetHomeNode("sethome"));
        builder.then(HomeCommand.buildDelHomeNode("delhome"));
        builder.then(HomeCommand.buildHomesNode("homes"));
        builder.then(HomeCommand.buildHomesNode("listhomes"));
        builder.then(PlayerWarpCommand.buildNode("pw"));
        builder.then(PlayerWarpCommand.buildNode("pwarp"));
        builder.then(PlayerWarpCommand.buildNode("playerwarp"));
        builder.then(PartyCommand.buildPartyNode("pc"));
        builder.then(PartyCommand.buildPartyNode("partychat"));
        builder.then(NicknameCommand.buildNode("nickname"));
        builder.then(NicknameCommand.buildNode("nick"));

        // The builder is returned unregistered; register attaches it under the root literal with
        // then, the only place in this class that uses it.
        return builder;
    }

    // ── Help Command Implementation ─────────────────────────────────────────

    private static class HelpEntry {
        /**
         * Full command line shown in help, including <required> and [optional] placeholders;
         * executeHelp cuts it at the first placeholder to build the click suggestion.
         */
        final String command;
        /**
         * Permission node checked for this entry; null means no node is checked and the entry is
         * decided by fallbackLevel alone.
         */
        final String permission;
        /**
         * Level paired with the node: 0 on the wiki, rules and general player lines, 2 on reload,
         * debug, the admin general lines and every staff-helper line.
         */
        final int fallbackLevel;
        /**
         * Plain text placed in the hover tooltip after the description label.
         */
        final String description;

        HelpEntry(String command, String permission, int fallbackLevel, String description) {
            this.command = command;
            this.permission = permission;
            this.fallbackLevel = fallbackLevel;
            this.description = description;
        }
    }

    /**
     * Entries are shown in array order, so the order here is the order of the help listing. The
     * table is kept by hand and is not read from the dispatcher, so a new or renamed command
     * appears in help only after an entry is added or edited here.
     */
    private static final HelpEntry[] HELP_ENTRIES = {
            // ── /jakesessentials wiki ──
            new HelpEntry("/jakesessentials wiki", null, 0, "Opens a link to the JakesEssentials wiki."),

            // ── /jakesessentials general rules ──
            new HelpEntry("/jakesessentials general rules", "jakesessentials.rules", 0, "Views the server rules."),
            
            // ── /jakesessentials general spawn home pw tpa rtp msg warp pc nick, reload, debug ──
            new HelpEntry("/jakesessentials general spawn", "jakesessentials.spawn", 0, "Teleports you to the spawn point."),
            new HelpEntry("/jakesessentials general home [name]", "jakesessentials.home", 0, "Teleports to your default home or specified home."),
            new HelpEntry("/jakesessentials general sethome [name]", "jakesessentials.sethome", 0, "Sets your default home or a named home."),
            new HelpEntry("/jakesessentials general delhome [name]", "jakesessentials.sethome", 0, "Deletes your default home or specified home."),
            new HelpEntry("/jakesessentials general homes", "jakesessentials.home", 0, "Lists all your saved homes."),
            new HelpEntry("/jakesessentials general pw", "jakesessentials.playerwarp", 0, "Opens the Player Warps GUI menu."),
            new HelpEntry("/jakesessentials general pw set <name>", "jakesessentials.playerwarp", 0, "Sets a new player warp at your location."),
            new HelpEntry("/jakesessentials general pw del <name>", "jakesessentials.playerwarp", 0, "Deletes one of your player warps."),
            new HelpEntry("/jakesessentials general pw tp <name>", "jakesessentials.playerwarp", 0, "Teleports to a player warp."),
            new HelpEntry("/jakesessentials general pw search <query>", "jakesessentials.playerwarp", 0, "Searches player warps by name or owner."),
            new HelpEntry("/jakesessentials general tpa <player>", "jakesessentials.tpa", 0, "Sends a teleport request to a player."),
            new HelpEntry("/jakesessentials general tpaccept", "jakesessentials.tpa", 0, "Accepts a pending teleport request."),
            new HelpEntry("/jakesessentials general tpreject", "jakesessentials.tpa", 0, "Rejects a pending teleport request."),
            new HelpEntry("/jakesessentials general tpahere <player>", "jakesessentials.tpahere", 0, "Asks a player to teleport to you."),
            new HelpEntry("/jakesessentials general rtp", "jakesessentials.rtp", 0, "Teleports to a random location in the world."),
            new HelpEntry("/jakesessentials general msg <player> <message>", "jakesessentials.msg", 0, "Sends a private message to a player."),
            new HelpEntry("/jakesessentials general reply <message>", "jakesessentials.msg", 0, "Replies to the last player who messaged you."),
            new HelpEntry("/jakesessentials general warp <name>", "jakesessentials.warp", 0, "Teleports you to the specified warp."),
            new HelpEntry("/jakesessentials general warps", "jakesessentials.warps", 0, "Lists all available warps."),
            new HelpEntry("/jakesessentials general listwarps", "jakesessentials.listwarps", 0, "Lists all available warps (alias)."),
            new HelpEntry("/jakesessentials general pc", "jakesessentials.partychat", 0, "Toggles party chat mode for yourself."),
            new HelpEntry("/jakesessentials general pc create <name> [player]", "jakesessentials.partychat", 0, "Creates a new party with an optional player."),
            new HelpEntry("/jakesessentials general pc invite <player>", "jakesessentials.partychat", 0, "Invites a player to your party."),
            new HelpEntry("/jakesessentials general pc accept [party]", "jakesessentials.partychat", 0, "Accepts a pending party invitation."),
            new HelpEntry("/jakesessentials general pc leave", "jakesessentials.partychat", 0, "Leaves your current party."),
            new HelpEntry("/jakesessentials general pc list", "jakesessentials.partychat", 0, "Lists members of your current party."),
            new HelpEntry("/jakesessentials general pc disband", "jakesessentials.partychat", 0, "Disbands your party (Leader only)."),
            new HelpEntry("/jakesessentials general nickname <name|off> [player]", "jakesessentials.nickname", 0, "Sets or clears a custom nickname for yourself or another player."),
            new HelpEntry("/jakesessentials general nick <name|off> [player]", "jakesessentials.nickname", 0, "Sets or clears a custom nickname for yourself or another player (alias)."),
            new HelpEntry("/jakesessentials reload", "jakesessentials.reload", 2, "Reloads the mod config and rules file."),
            new HelpEntry("/jakesessentials debug version", "jakesessentials.debug", 2, "Displays the current mod version."),

            // ── /jakesessentials general fly feed heal setspawn setwarp delwarp ──
            new HelpEntry("/jakesessentials general fly [player]", "jakesessentials.fly", 2, "Toggles flight mode for yourself or others."),
            new HelpEntry("/jakesessentials general feed [player]", "jakesessentials.feed", 2, "Restores food level for yourself or others."),
            new HelpEntry("/jakesessentials general heal [player]", "jakesessentials.heal", 2, "Restores health level for yourself or others."),
            new HelpEntry("/jakesessentials general setspawn", "jakesessentials.setspawn", 2, "Sets the spawn point at your current location."),
            new HelpEntry("/jakesessentials general setwarp <name>", "jakesessentials.setwarp", 2, "Creates a new warp at your current location."),
            new HelpEntry("/jakesessentials general delwarp <name>", "jakesessentials.delwarp", 2, "Deletes the specified warp."),

            // ── /jakesessentials staffhelper ───────────────────────────────────
            new HelpEntry("/jakesessentials staffhelper near [radius]", "jakesessentials.staffhelper.near", 2, "Lists nearby players."),
            new HelpEntry("/jakesessentials staffhelper vanish", "jakesessentials.staffhelper.vanish", 2, "Toggles vanish mode (invisibility to players)."),
            new HelpEntry("/jakesessentials staffhelper freeze <player>", "jakesessentials.staffhelper.freeze", 2, "Freezes or unfreezes a player."),
            new HelpEntry("/jakesessentials staffhelper mute <player> <duration> [reason]", "jakesessentials.staffhelper.mute", 2, "Mutes a player for a duration."),
            new HelpEntry("/jakesessentials staffhelper unmute <player>", "jakesessentials.staffhelper.unmute", 2, "Unmutes a muted player."),
            new HelpEntry("/jakesessentials staffhelper warn <player> [reason]", "jakesessentials.staffhelper.warn", 2, "Warns a player."),
            new HelpEntry("/jakesessentials staffhelper kick <player> [reason]", "jakesessentials.staffhelper.kick", 2, "Kicks a player from the server."),
            new HelpEntry("/jakesessentials staffhelper tempban <player> <duration> [reason]", "jakesessentials.staffhelper.tempban", 2, "Temporarily bans a player."),
            new HelpEntry("/jakesessentials staffhelper ban <player> [reason]", "jakesessentials.staffhelper.ban", 2, "Bans a player from the server."),
            new HelpEntry("/jakesessentials staffhelper unban <player>", "jakesessentials.staffhelper.unban", 2, "Unbans a banned player."),
            new HelpEntry("/jakesessentials staffhelper invsee <player>", "jakesessentials.staffhelper.invsee", 2, "Inspects a player's inventory."),
            new HelpEntry("/jakesessentials staffhelper endersee <player>", "jakesessentials.staffhelper.endersee", 2, "Inspects a player's ender chest."),
            new HelpEntry("/jakesessentials staffhelper player-info <player>", "jakesessentials.staffhelper.player-info", 2, "Displays detailed player statistics."),
            new HelpEntry("/jakesessentials staffhelper punishment-history <player>", "jakesessentials.staffhelper.punishment-history", 2, "Displays a player's moderation history."),
            new HelpEntry("/jakesessentials staffhelper punishment-history [<player>] clear (all|<time> <before|after>)", "jakesessentials.staffhelper.punishment-history.clear", 2, "Clears player or global punishment history."),

            // ── /jakesessentials staffhelper sequence ────────────────────────
            new HelpEntry("/jakesessentials staffhelper sequence run <id>", "jakesessentials.sequence.run", 2, "Runs a named command sequence."),
            new HelpEntry("/jakesessentials staffhelper sequence stop [id]", "jakesessentials.sequence.stop", 2, "Halts running command sequence(s)."),
            new HelpEntry("/jakesessentials staffhelper sequence setup <id>", "jakesessentials.sequence.setup", 2, "Launches interactive chat sequence builder."),
            new HelpEntry("/jakesessentials staffhelper sequence delete <id>", "jakesessentials.sequence.delete", 2, "Deletes a sequence JSON definition."),
            new HelpEntry("/jakesessentials staffhelper sequence schedule create <id> <seq> <cron>", "jakesessentials.sequence.schedule", 2, "Creates a cron sequence schedule."),
            new HelpEntry("/jakesessentials staffhelper sequence list", "jakesessentials.sequence.list", 2, "Lists loaded sequences and active instances.")
    };

    /**
     * Prints a header, then one clickable line per entry the source may use, and a fallback notice
     * when none qualify; the header is sent even to a source that ends up with no entries.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_("§6=== JakesEssentials Command Help ==="), false);

        int count = 0;
        for (HelpEntry entry : HELP_ENTRIES) {
            boolean hasPerm = true;
            if (entry.permission != null) {
                // Check the permission node, falling back to the operator level.
                hasPerm = Permissions.check(src, entry.permission, entry.fallbackLevel);
            } else {
                // Only entries with a null permission reach here; the wiki entry is the one such
                // entry and passes level 0.
                hasPerm = src.m_6761_(entry.fallbackLevel);
            }

            if (hasPerm) {
                // Suggest only the part of the command before its first argument placeholder.
                String clickSuggestion = entry.command;
                // Finds the first '<' and first '[' so the suggestion stops before whichever
                // placeholder comes first; indexOf returns -1 when a bracket is absent.
                int angleBrack = clickSuggestion.indexOf('<');
                int squareBrack = clickSuggestion.indexOf('[');
                int cutIdx = -1;
                if (angleBrack != -1 && squareBrack != -1) {
                    // Both kinds are present in lines such as "/jakesessentials staffhelper
                    // punishment-history [<player>] clear ...", where '[' comes first and wins, or
                    // "pc create <name> [player]", where '<' wins.
                    cutIdx = Math.min(angleBrack, squareBrack);
                } else if (angleBrack != -1) {
                    cutIdx = angleBrack;
                } else if (squareBrack != -1) {
                    cutIdx = squareBrack;
                }
                
                // With no placeholder, as in "/jakesessentials general tpaccept", the whole
                // command is suggested. Otherwise the cut keeps the space before the placeholder,
                // so "/jakesessentials general home [name]" is cut at index 30 to
                // "/jakesessentials general home " and the player can type the argument directly.
                if (cutIdx != -1) {
                    clickSuggestion = clickSuggestion.substring(0, cutIdx);
                }
                
                // The lambda below needs an effectively final variable, and clickSuggestion is
                // reassigned above, so its final value is copied here.
                String finalSuggestion = clickSuggestion;
                // Each line shows the full command text while the click fills in only the
                // shortened suggestion, and the hover shows the description followed by a hint to
                // click.
                Component cmdComponent = Component.m_237113_("§e" + entry.command)
                        .m_130938_(style -> style
                                .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, finalSuggestion))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, 
                                        Component.m_237113_("§aDescription: §f" + entry.description + "\n§bClick to auto-fill command")))
                        );

                // The "- " prefix and the styled command are combined inside the supplier; count
                // rises only for entries actually printed.
                src.m_288197_(() -> Component.m_237113_("§7- ").m_7220_(cmdComponent), false);
                count++;
            }
        }

        // count is zero only when every entry failed its check, including the wiki entry at level
        // 0.
        if (count == 0) {
            src.m_288197_(() -> Component.m_237113_("§cYou do not have permission to use any essentials commands."), false);
        }

        // Returns 1 whatever was printed, including when no entries qualified.
        return 1;
    }
}
