/*
 * Defines the player, priest and admin chat commands for marriages, and routes each one to a
 * handler that reads or changes the proposal, engagement, ceremony, marriage, teleport-request,
 * divorce-confirmation and cooldown state kept by MarriageManager. A relationship moves through
 * these steps: a proposal answered through the respond subcommand becomes a saved engagement, then
 * a priest starts a ceremony session, and only when both partners accept does a saved marriage
 * exist. Divorce needs a prompt and then a confirm within thirty seconds. Clickable chat buttons
 * built here run the respond and divorce confirm or cancel subcommands, so those handlers finish
 * the prompts. Each change to the engagement or marriage lists is followed by the matching
 * MarriageManager save call.
 */
package com.ralrenix.jakesessentials.marriage;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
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
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static builders and handlers. Most handlers return 0 when a check refuses the request
 * and 1 otherwise, and Brigadier reports that value as the command result.
 */
public class MarriageCommand {

    /**
     * Builds the tree once and registers it twice, as /marriage and as /jakesessentials marriage,
     * so both paths share the same requirements and handlers. The clickable buttons built below
     * always run the /marriage form, so they depend on the top-level registration.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Main command node "/marriage"
        LiteralArgumentBuilder<CommandSourceStack> marriageNode = buildMarriageNode();

        // Register top-level "/marriage" command
        dispatcher.register(marriageNode);

        // Also register under "/jakesessentials marriage" namespace
        dispatcher.register(Commands.m_82127_("jakesessentials")
                .then(marriageNode));
    }

    /**
     * Returns a fresh builder on each call. The requirement on the root is tested for each command
     * source, so with marriageDisabled set, every subcommand is hidden and refused. The priest and
     * admin branches add their own permission nodes on top of this one, while respond relies on
     * this requirement alone.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildMarriageNode() {
        // Under divorce, Brigadier tries the confirm and cancel literals before the partner string
        // argument, so typing either word reaches those handlers rather than the name check. The
        // partner argument takes one bare word or a quoted name. Bare /marriage and the status
        // literal both run executeStatus.
        return Commands.m_82127_("marriage")
                .requires(src -> !StaffHelperConfig.COMMON.marriageDisabled.get() && Permissions.hasPermission(src, "jakesessentials.marriage.use"))

                // /marriage
                .executes(MarriageCommand::executeStatus)

                // /marriage status
                .then(Commands.m_82127_("status").executes(MarriageCommand::executeStatus))

                // /marriage seen
                .then(Commands.m_82127_("seen").executes(MarriageCommand::executeSeen))

                // /marriage anniversary
                .then(Commands.m_82127_("anniversary").executes(MarriageCommand::executeAnniversary))

                // /marriage propose <player>
                .then(Commands.m_82127_("propose")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(MarriageCommand::executePropose)))

                // /marriage engagement cancel
                .then(Commands.m_82127_("engagement")
                        .then(Commands.m_82127_("cancel")
                                .executes(MarriageCommand::executeEngagementCancel)))

                // /marriage toggleproposals
                .then(Commands.m_82127_("toggleproposals")
                        .executes(MarriageCommand::executeToggleProposals))

                // /marriage kiss
                .then(Commands.m_82127_("kiss")
                        .executes(MarriageCommand::executeKiss))

                // /marriage hug
                .then(Commands.m_82127_("hug")
                        .executes(MarriageCommand::executeHug))

                // /marriage gift
                .then(Commands.m_82127_("gift")
                        .executes(MarriageCommand::executeGift))

                // /marriage chest
                .then(Commands.m_82127_("chest")
                        .executes(MarriageCommand::executeChest))

                // /marriage sethome
                .then(Commands.m_82127_("sethome")
                        .executes(MarriageCommand::executeSetHome))

                // /marriage home
                .then(Commands.m_82127_("home")
                        .executes(MarriageCommand::executeHome))

                // /marriage tp
                .then(Commands.m_82127_("tp")
                        .executes(MarriageCommand::executeTp))

                // /marriage chat <message>
                .then(Commands.m_82127_("chat")
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(MarriageCommand::executeChat)))

                // /marriage divorce [partner_name]
                .then(Commands.m_82127_("divorce")
                        .executes(MarriageCommand::executeDivorcePrompt)
                        .then(Commands.m_82127_("confirm")
                                .executes(MarriageCommand::executeDivorceConfirm))
                        .then(Commands.m_82127_("cancel")
                                .executes(MarriageCommand::executeDivorceCancel))
                        .then(Commands.m_82129_("partner", StringArgumentType.string())
                                .executes(MarriageCommand::executeDivorcePrompt)))

                .then(buildPriestNode())
                .then(buildAdminNode())
                .then(buildRespondNode());
    }

    /**
     * The priest permission is needed in addition to the root requirement. Perform reads two
     * player arguments and hands them to executePriestPerform, which starts a ceremony rather than
     * marrying at once.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildPriestNode() {
        return Commands.m_82127_("priest")
                .requires(src -> Permissions.hasPermission(src, "jakesessentials.marriage.priest"))

                // /marriage priest perform <player1> <player2>
                .then(Commands.m_82127_("perform")
                        .then(Commands.m_82129_("player1", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("player2", EntityArgument.m_91466_())
                                        .executes(MarriageCommand::executePriestPerform))))

                // /marriage priest list
                .then(Commands.m_82127_("list")
                        .executes(MarriageCommand::executePriestList));
    }

    /**
     * The admin subcommands take game-profile arguments instead of live players, so their handlers
     * work from a UUID and a name. Each handler uses only the first profile a selector yields.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildAdminNode() {
        return Commands.m_82127_("admin")
                .requires(src -> Permissions.hasPermission(src, "jakesessentials.marriage.admin"))

                // /marriage admin force-marry <player1> <player2>
                .then(Commands.m_82127_("force-marry")
                        .then(Commands.m_82129_("player1", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("player2", GameProfileArgument.m_94584_())
                                        .executes(MarriageCommand::executeAdminForceMarry))))

                // /marriage admin force-divorce <player>
                .then(Commands.m_82127_("force-divorce")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(MarriageCommand::executeAdminForceDivorce)))

                // /marriage admin check <player>
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(MarriageCommand::executeAdminCheck)))

                // /marriage admin chestsee <player>
                .then(Commands.m_82127_("chestsee")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(MarriageCommand::executeAdminChestsee)));
    }

    /**
     * Each of the three subcommands reads a single word. The handlers treat yes, in any letter
     * case, as acceptance and every other word as a refusal. The clickable buttons in proposal,
     * ceremony and teleport prompts run exactly these commands.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildRespondNode() {
        return Commands.m_82127_("respond")
                // /marriage respond proposal <yes|no>
                .then(Commands.m_82127_("proposal")
                        .then(Commands.m_82129_("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondProposal)))

                // /marriage respond ceremony <yes|no>
                .then(Commands.m_82127_("ceremony")
                        .then(Commands.m_82129_("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondCeremony)))

                // /marriage respond tp <yes|no>
                .then(Commands.m_82127_("tp")
                        .then(Commands.m_82129_("choice", StringArgumentType.word())
                                .executes(MarriageCommand::executeRespondTp)));
    }

    // ==========================================
    // EXECUTIONS
    // ==========================================

    private static int executeStatus(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The checks run in this order: marriage, then engagement, then single. A player found in
        // a marriage is therefore reported as married even if an engagement record also names
        // them.
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage != null) {
            String partnerName = marriage.getPartnerName(player.m_20148_());
            // SimpleDateFormat uses the JVM's default time zone, so one stored timestamp can print
            // differently on servers in different zones. For example, a timestamp of 0 prints as
            // 1970-01-01 00:00:00 only where that zone is UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));
            // A null priest name is shown as Server Admin here, while executeAdminCheck shows
            // Admin Override for the same case.
            String priestName = marriage.getPriestName() != null ? marriage.getPriestName() : "Server Admin";

            player.m_213846_(Component.m_237113_("§d=== Relationship Status ==="));
            player.m_213846_(Component.m_237113_("§aStatus: §eMarried"));
            player.m_213846_(Component.m_237113_("§aPartner: §e" + partnerName));
            player.m_213846_(Component.m_237113_("§aMarried Since: §e" + dateStr));
            player.m_213846_(Component.m_237113_("§aPriest: §e" + priestName));
            return 1;
        }

        Engagement engagement = MarriageManager.getEngagement(server, player.m_20148_());
        if (engagement != null) {
            String partnerName = engagement.getPartnerName(player.m_20148_());
            player.m_213846_(Component.m_237113_("§d=== Relationship Status ==="));
            player.m_213846_(Component.m_237113_("§aStatus: §eEngaged to " + partnerName));
            player.m_213846_(Component.m_237113_("§7Waiting for a priest to perform the wedding ceremony (/marriage priest perform)."));
            return 1;
        }

        player.m_213846_(Component.m_237113_("§d=== Relationship Status ==="));
        player.m_213846_(Component.m_237113_("§aStatus: §eSingle"));
        player.m_213846_(Component.m_237113_("§7Use /marriage propose <player> to propose to someone!"));
        return 1;
    }

    private static int executeSeen(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou are not married."));
            return 0;
        }

        UUID partnerUuid = marriage.getPartnerUuid(player.m_20148_());
        String partnerName = marriage.getPartnerName(player.m_20148_());
        // Presence is first looked up by UUID in the live player list. Stored player data is read
        // only when that lookup misses.
        ServerPlayer partner = server.m_6846_().m_11259_(partnerUuid);
        if (partner != null) {
            player.m_213846_(Component.m_237113_("§aPartner §e" + partnerName + " §ais currently ONLINE!"));
        } else {
            // Reads lastOnline from the partner's stored player data. A value of 0 or less means
            // no time is known, so the shorter offline message is sent instead.
            PlayerData data = PlayerDataManager.loadOrCreate(server, partnerUuid, partnerName);
            long lastOnline = data.lastOnline;
            if (lastOnline > 0) {
                // The elapsed milliseconds are handed to TimeHelper. For a partner last online
                // 90,000 ms ago, diff is 90000, and the formatted text of that span fills the
                // last-seen message.
                long diff = System.currentTimeMillis() - lastOnline;
                String formattedTime = TimeHelper.formatRemainingTime(diff);
                player.m_213846_(Component.m_237113_("§cPartner §e" + partnerName + " §cis OFFLINE (last seen " + formattedTime + " ago)."));
            } else {
                player.m_213846_(Component.m_237113_("§cPartner §e" + partnerName + " §cis currently OFFLINE."));
            }
        }
        return 1;
    }

    private static int executeAnniversary(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou are not married."));
            return 0;
        }

        // Prints the date only, with no time: the month name, day and year, in the JVM's default
        // locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
        String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));
        player.m_213846_(Component.m_237113_("§d=== Marriage Anniversary ==="));
        player.m_213846_(Component.m_237113_("§aMarried On: §e" + dateStr));
        player.m_213846_(Component.m_237113_("§aPartner: §e" + marriage.getPartnerName(player.m_20148_())));
        return 1;
    }

    /**
     * Refusals are checked in this order: self, sender married, sender engaged, target married,
     * target engaged, target has proposals turned off. The first check that holds sends its
     * message and returns 0 before anything is stored.
     */
    private static int executePropose(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sender = ctx.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        MinecraftServer server = sender.m_20194_();

        if (sender.m_20148_().equals(target.m_20148_())) {
            sender.m_213846_(Component.m_237113_("§cYou cannot propose to yourself!"));
            return 0;
        }

        if (MarriageManager.isMarried(server, sender.m_20148_())) {
            sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyMarried));
            return 0;
        }
        if (MarriageManager.isEngaged(server, sender.m_20148_())) {
            sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyEngaged));
            return 0;
        }
        if (MarriageManager.isMarried(server, target.m_20148_())) {
            sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageTargetMarried, "%target%", target.m_7755_().getString()));
            return 0;
        }
        if (MarriageManager.isEngaged(server, target.m_20148_())) {
            sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageTargetEngaged, "%target%", target.m_7755_().getString()));
            return 0;
        }
        if (MarriageManager.hasProposalsDisabled(target)) {
            sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalsDisabled, "%target%", target.m_7755_().getString()));
            return 0;
        }

        // Register active proposal
        MarriageManager.getActiveProposals().put(target.m_20148_(), new Proposal(sender.m_20148_(), sender.m_7755_().getString(), target.m_20148_(), target.m_7755_().getString()));
        // The proposal was just stored under the target's UUID, so a target holds at most one
        // pending proposal. A second sender replaces the first, and the first sender is not told.
        // A sender can still have pending proposals with several targets at once.
        sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposeSent, "%target%", target.m_7755_().getString()));

        // Clickable UI to target
        MutableComponent prompt = Component.m_237113_("==================================================\n")
                .m_7220_(MessageConfig.format(MessageConfig.COMMON.marriageProposeReceived, "%player%", sender.m_7755_().getString()))
                .m_130946_("\n§eDo you accept this marriage proposal?\n ");

        // RUN_COMMAND makes the client run the text as the clicking player. Clicking therefore
        // reaches executeRespondProposal with yes or no, exactly as if the target had typed the
        // command.
        MutableComponent acceptBtn = Component.m_237113_("§a[ ACCEPT ] ")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond proposal yes"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§aClick to ACCEPT proposal"))));

        MutableComponent rejectBtn = Component.m_237113_("§c[ REJECT ]")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond proposal no"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§cClick to REJECT proposal"))));

        // Appends both buttons and the closing rule to the header. The assembled prompt goes only
        // to the target.
        prompt.m_7220_(acceptBtn).m_7220_(rejectBtn).m_130946_("\n==================================================");
        target.m_213846_(prompt);

        return 1;
    }

    /**
     * The proposal is removed from the map before its expiry is checked, so any response consumes
     * it. An expired proposal is dropped on the first answer, and a second answer finds nothing.
     */
    private static int executeRespondProposal(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String choice = StringArgumentType.getString(ctx, "choice");
        MinecraftServer server = player.m_20194_();

        Proposal proposal = MarriageManager.getActiveProposals().remove(player.m_20148_());
        if (proposal == null || proposal.isExpired()) {
            player.m_213846_(Component.m_237113_("§cYou have no active marriage proposal."));
            return 0;
        }

        // The sender may have gone offline by now. A null sender still allows an engagement on
        // yes; it only skips the sender's notice.
        ServerPlayer sender = server.m_6846_().m_11259_(proposal.getSenderUuid());

        if (choice.equalsIgnoreCase("yes")) {
            // Either side may have married or become engaged since the proposal was sent, so the
            // checks of executePropose are repeated before the engagement is made.
            if (MarriageManager.isMarried(server, player.m_20148_())) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyMarried));
                return 0;
            }
            if (MarriageManager.isEngaged(server, player.m_20148_())) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageAlreadyEngaged));
                return 0;
            }
            if (MarriageManager.isMarried(server, proposal.getSenderUuid())) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageTargetMarried, "%target%", proposal.getSenderName()));
                return 0;
            }
            if (MarriageManager.isEngaged(server, proposal.getSenderUuid())) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageTargetEngaged, "%target%", proposal.getSenderName()));
                return 0;
            }
            // The engagement records the sender as the first player and the responder as the
            // second. saveEngagements writes it out immediately after it is added.
            MarriageManager.getEngagements(server).add(new Engagement(proposal.getSenderUuid(), proposal.getSenderName(), proposal.getTargetUuid(), proposal.getTargetName()));
            MarriageManager.saveEngagements(server);
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalAccepted, "%player%", proposal.getSenderName()));
            if (sender != null) {
                sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalAccepted, "%player%", proposal.getTargetName()));
            }
        } else {
            // Any word other than yes lands here, including typos. The proposal was already
            // removed, so the sender must propose again.
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalRejected, "%player%", proposal.getSenderName()));
            if (sender != null) {
                sender.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalRejected, "%player%", proposal.getTargetName()));
            }
        }
        return 1;
    }

    /**
     * Either partner can cancel. The record is removed from the shared list and saved before
     * either side is told.
     */
    private static int executeEngagementCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Engagement engagement = MarriageManager.getEngagement(server, player.m_20148_());
        if (engagement == null) {
            player.m_213846_(Component.m_237113_("§cYou are not currently engaged."));
            return 0;
        }

        MarriageManager.getEngagements(server).remove(engagement);
        MarriageManager.saveEngagements(server);

        String partnerName = engagement.getPartnerName(player.m_20148_());
        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageEngagementCancelled, "%partner%", partnerName));

        // An offline partner gets the notice queued through MarriageManager instead of a live
        // message, so both sides hear of the cancellation.
        UUID partnerUuid = engagement.getPartnerUuid(player.m_20148_());
        ServerPlayer partner = server.m_6846_().m_11259_(partnerUuid);
        if (partner != null) {
            partner.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageEngagementCancelled, "%partner%", player.m_7755_().getString()));
        } else {
            MarriageManager.queueOfflineNotification(server, partnerUuid, "§cYour engagement with " + player.m_7755_().getString() + " was cancelled.");
        }

        return 1;
    }

    private static int executeToggleProposals(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // toggleProposals returns the resulting state. True means the player now accepts
        // proposals, which is why it maps to ENABLED.
        boolean enabled = MarriageManager.toggleProposals(player);
        String stateStr = enabled ? "ENABLED" : "DISABLED";
        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageProposalsToggled, "%state%", stateStr));
        return 1;
    }

    /**
     * Kiss and hug pass the same gate: the player must be married, the partner online, both in the
     * same level, and within interactionDistance of each other.
     */
    private static int executeKiss(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        // The level comparison is by object identity and runs before the distance test, so players
        // in different dimensions are refused without measuring a distance.
        if (partner == null || partner.m_9236_() != player.m_9236_()) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        double maxDist = StaffHelperConfig.COMMON.interactionDistance.get();
        // The left side is compared with the square of the configured distance, so no square root
        // is needed. With interactionDistance 5 the limit is 25: a partner 4 blocks away
        // horizontally and 3 vertically gives 16 + 9 = 25 and is allowed, while 5 and 3 gives 34
        // and is refused.
        if (player.m_20280_(partner) > maxDist * maxDist) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        // Spawn particles and play sound
        ServerLevel level = player.m_284548_();
        // The same burst is spawned twice, once 1.2 above each player's position, so both partners
        // are marked.
        level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 8, 0.3, 0.3, 0.3, 0.1);
        level.m_8767_(ParticleTypes.f_123750_, partner.m_20185_(), partner.m_20186_() + 1.2, partner.m_20189_(), 8, 0.3, 0.3, 0.3, 0.1);

        // The sound id comes from config as text. A malformed id throws while the ResourceLocation
        // is built, the catch swallows it, and the kiss still completes without sound. The sound
        // plays once, at the sender's position only.
        String soundId = StaffHelperConfig.COMMON.kissSound.get();
        try {
            SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation(soundId));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0f, 1.0f);
        } catch (Exception ignored) {}

        // Both messages use the %partner% placeholder, and each is filled with the other person's
        // name.
        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageKissSelf, "%partner%", partner.m_7755_().getString()));
        partner.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageKissPartner, "%partner%", player.m_7755_().getString()));

        return 1;
    }

    /**
     * Runs the same checks as executeKiss. Only the effect differs: a smaller burst and the
     * configured hug sound.
     */
    private static int executeHug(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        if (partner == null || partner.m_9236_() != player.m_9236_()) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        double maxDist = StaffHelperConfig.COMMON.interactionDistance.get();
        if (player.m_20280_(partner) > maxDist * maxDist) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageNotNearPartner));
            return 0;
        }

        // Spawn particles and play sound
        ServerLevel level = player.m_284548_();
        // Only the sender gets particles here, 1.0 above their position, unlike the kiss, which
        // marks both players.
        level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 5, 0.2, 0.2, 0.2, 0.05);

        String soundId = StaffHelperConfig.COMMON.hugSound.get();
        try {
            SoundEvent sound = SoundEvent.m_262824_(new ResourceLocation(soundId));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0f, 1.0f);
        } catch (Exception ignored) {}

        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHugSelf, "%partner%", partner.m_7755_().getString()));
        partner.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHugPartner, "%partner%", player.m_7755_().getString()));

        return 1;
    }

    /**
     * Unlike kiss and hug, gifting has no level or distance limit; the partner only has to be
     * online.
     */
    private static int executeGift(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = server.m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        if (partner == null) {
            player.m_213846_(Component.m_237113_("§cYour partner must be online to send gifts."));
            return 0;
        }

        // The whole held stack is given at once. An empty hand is refused before any copy is made.
        ItemStack held = player.m_21205_();
        if (held.m_41619_()) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageGiftNoItem));
            return 0;
        }

        // Transfer stack and display in chat with hover preview
        ItemStack toGive = held.m_41777_();
        // The count is read before the insert, so the chat text shows what was held, not what
        // arrived. For example, a player holding 64 whose partner has room for only 40 sees 64x in
        // the message, although 24 stay behind.
        int amount = held.m_41613_();

        Component itemHoverComp = Component.m_237113_("[" + amount + "x ")
                .m_7220_(held.m_41786_()).m_130946_("]")
                .m_130938_(s -> s.m_131140_(ChatFormatting.YELLOW)
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130832_,
                                new HoverEvent.ItemStackInfo(toGive))));

        // The insert reports success as soon as any of the copy moved, and the copy keeps what did
        // not fit, so the sender always keeps only what is left.
        if (partner.m_150109_().m_36054_(toGive)) {
            // Setting the held count to the copy's leftover completes the move. With 64 held and
            // 40 inserted, the copy ends at 24 and so does the hand. If everything fits, the count
            // becomes 0.
            player.m_21205_().m_41764_(toGive.m_41613_());
            player.m_213846_(MessageConfig.formatWithComponent(MessageConfig.COMMON.marriageGiftSent, "%item%", itemHoverComp, "%partner%", partner.m_7755_().getString()));
            partner.m_213846_(MessageConfig.formatWithComponent(MessageConfig.COMMON.marriageGiftReceived, "%item%", itemHoverComp, "%partner%", player.m_7755_().getString()));
        } else {
            // The leftover is applied the same way here, so whatever the copy still holds stays in
            // the sender's hand.
            player.m_21205_().m_41764_(toGive.m_41613_());
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageGiftInventoryFull, "%partner%", partner.m_7755_().getString()));
        }

        return 1;
    }

    /**
     * The feature switch is checked before the marriage, so a single player also gets the disabled
     * message while the chest is off.
     */
    private static int executeChest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (StaffHelperConfig.COMMON.marriageChestDisabled.get()) {
            player.m_213846_(Component.m_237113_("§cShared marriage chest feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.m_20194_(), player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        // Check cooldown
        if (!Permissions.hasPermission(player, "jakesessentials.marriage.chest.bypasscooldown")) {
            // Players with the bypass node skip this check. The value is inserted as %seconds%.
            // This method only reads the cooldown; nothing here starts it.
            long remaining = MarriageManager.getRemainingCooldown(player.m_20148_(), MarriageManager.getChestCooldowns());
            if (remaining > 0) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageChestCooldown, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        // executeAdminChestsee opens the same screen through this method, passing true instead of
        // false.
        MarriageManager.openSharedChestGUI(player, marriage, false);
        return 1;
    }

    /**
     * Either partner can set the home, which overwrites any previous one. The location stores the
     * dimension id as text plus position, yaw and pitch, and the marriage list is saved right
     * after.
     */
    private static int executeSetHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (StaffHelperConfig.COMMON.marriageHomeDisabled.get()) {
            player.m_213846_(Component.m_237113_("§cShared marriage home feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.m_20194_(), player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        Marriage.MarriageLocation loc = new Marriage.MarriageLocation(dim, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        marriage.setHome(loc);
        MarriageManager.saveMarriages(player.m_20194_());

        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHomeSet));

        // Notify partner if online
        ServerPlayer partner = player.m_20194_().m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        if (partner != null) {
            // The partner gets the same home-set message as the setter, with no name filled in.
            partner.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHomeSet));
        }

        return 1;
    }

    private static int executeHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (StaffHelperConfig.COMMON.marriageHomeDisabled.get()) {
            player.m_213846_(Component.m_237113_("§cShared marriage home feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.m_20194_(), player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        // A missing home is refused before the cooldown is read.
        Marriage.MarriageLocation loc = marriage.getHome();
        if (loc == null) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHomeNotSet));
            return 0;
        }

        // Check cooldown
        if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasscooldown")) {
            long remaining = MarriageManager.getRemainingCooldown(player.m_20148_(), MarriageManager.getHomeCooldowns());
            if (remaining > 0) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        // The teleport is wrapped in a task so it can run now or after a warmup. The dimension is
        // looked up when the task runs. If no level has that id, the task does nothing: it sends
        // no message and starts no cooldown.
        Runnable tpTask = () -> {
            ServerLevel targetLevel = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(loc.getDimension())));
            if (targetLevel != null) {
                player.m_8999_(targetLevel, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageHomeTeleport));

                // Set cooldown
                if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasscooldown")) {
                    // The cooldown starts only after a teleport has happened. The bypass node is
                    // tested again at that moment instead of reusing the earlier result.
                    MarriageManager.setCooldown(player.m_20148_(), StaffHelperConfig.COMMON.marryHomeCooldownSeconds.get(), MarriageManager.getHomeCooldowns());
                }
            }
        };

        // Start warmup
        if (!Permissions.hasPermission(player, "jakesessentials.marriage.home.bypasswarmup") && StaffHelperConfig.COMMON.marryHomeWarmupSeconds.get() > 0) {
            // The warmup path is taken only when the player lacks the warmup bypass and the
            // configured warmup is above zero. WarmupCooldownManager then receives the warmup and
            // cooldown seconds, the bypass node and the task. With a warmup of 0, the teleport
            // runs inside this command.
            WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.MARRIAGE_HOME, StaffHelperConfig.COMMON.marryHomeWarmupSeconds.get(), StaffHelperConfig.COMMON.marryHomeCooldownSeconds.get(), "jakesessentials.marriage.home.bypasswarmup", tpTask);
        } else {
            tpTask.run();
        }

        return 1;
    }

    /**
     * The partner must be online. When acceptance is not required, the player moves straight to
     * the partner. Otherwise a request is stored, and the partner answers through
     * executeRespondTp.
     */
    private static int executeTp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        if (StaffHelperConfig.COMMON.marriageTpDisabled.get()) {
            player.m_213846_(Component.m_237113_("§cPartner teleportation feature is disabled."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(player.m_20194_(), player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use this command."));
            return 0;
        }

        ServerPlayer partner = player.m_20194_().m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        if (partner == null) {
            player.m_213846_(Component.m_237113_("§cYour partner must be online to teleport to them."));
            return 0;
        }

        // Check cooldown
        if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasscooldown")) {
            long remaining = MarriageManager.getRemainingCooldown(player.m_20148_(), MarriageManager.getTpCooldowns());
            if (remaining > 0) {
                player.m_213846_(MessageConfig.format(MessageConfig.COMMON.cooldownNotice, "%seconds%", String.valueOf(remaining)));
                return 0;
            }
        }

        if (!StaffHelperConfig.COMMON.marriageTpRequireAcceptance.get()) {
            Runnable tpTask = () -> {
                // The partner's level and position are read when the task runs, so after a warmup
                // the player lands where the partner is then, not where the partner stood when the
                // command was typed.
                player.m_8999_(partner.m_284548_(), partner.m_20185_(), partner.m_20186_(), partner.m_20189_(), partner.m_146908_(), partner.m_146909_());
                player.m_213846_(Component.m_237113_("§aTeleported to partner §e" + partner.m_7755_().getString() + "§a!"));

                // Set cooldown
                if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasscooldown")) {
                    MarriageManager.setCooldown(player.m_20148_(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), MarriageManager.getTpCooldowns());
                }
            };

            // Start warmup
            if (!Permissions.hasPermission(player, "jakesessentials.marriage.tp.bypasswarmup") && StaffHelperConfig.COMMON.marryTpWarmupSeconds.get() > 0) {
                WarmupCooldownManager.startWarmup(player, WarmupCooldownManager.FeatureType.MARRIAGE_TP, StaffHelperConfig.COMMON.marryTpWarmupSeconds.get(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), "jakesessentials.marriage.tp.bypasswarmup", tpTask);
            } else {
                tpTask.run();
            }
        } else {
            // Require acceptance!
            MarriageManager.getActiveTpRequests().put(partner.m_20148_(), player.m_20148_());
            // The request just stored is keyed by the partner's UUID, with the requester's UUID as
            // the value. A partner therefore holds one pending request, and a newer one replaces
            // it. The cooldown was checked above, but it starts only once the teleport runs.
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageTpRequested, "%partner%", partner.m_7755_().getString()));

            // Ping partner
            MutableComponent prompt = Component.m_237113_("==================================================\n")
                    .m_7220_(MessageConfig.format(MessageConfig.COMMON.marriageTpReceived, "%partner%", player.m_7755_().getString()))
                    .m_130946_("\n ");

            MutableComponent acceptBtn = Component.m_237113_("§a[ ACCEPT ] ")
                    .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond tp yes"))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§aClick to ACCEPT TP request"))));

            MutableComponent rejectBtn = Component.m_237113_("§c[ DENY ]")
                    .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond tp no"))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§cClick to DENY TP request"))));

            prompt.m_7220_(acceptBtn).m_7220_(rejectBtn).m_130946_("\n==================================================");
            // Only the partner receives the buttons, which run the respond tp subcommand.
            partner.m_213846_(prompt);
        }

        return 1;
    }

    /**
     * The caller here is the partner being asked, not the one who will move. The request is
     * removed first, so a second answer finds nothing pending.
     */
    private static int executeRespondTp(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer partner = ctx.getSource().m_81375_();
        String choice = StringArgumentType.getString(ctx, "choice");

        UUID requesterUuid = MarriageManager.getActiveTpRequests().remove(partner.m_20148_());
        if (requesterUuid == null) {
            partner.m_213846_(Component.m_237113_("§cYou have no active teleport requests."));
            return 0;
        }

        ServerPlayer requester = partner.m_20194_().m_6846_().m_11259_(requesterUuid);
        // An offline requester ends the request, even on yes. The request was already removed, so
        // it cannot be answered again.
        if (requester == null) {
            partner.m_213846_(Component.m_237113_("§cThe player is no longer online."));
            return 0;
        }

        if (choice.equalsIgnoreCase("yes")) {
            partner.m_213846_(Component.m_237113_("§aAccepted partner teleport request."));

            // The warmup, cooldown and bypass checks all apply to the requester, who is the one
            // moving. The partner's position is again read only when the task runs.
            Runnable tpTask = () -> {
                requester.m_8999_(partner.m_284548_(), partner.m_20185_(), partner.m_20186_(), partner.m_20189_(), partner.m_146908_(), partner.m_146909_());
                requester.m_213846_(Component.m_237113_("§aTeleported to partner §e" + partner.m_7755_().getString() + "§a!"));

                // Set cooldown
                if (!Permissions.hasPermission(requester, "jakesessentials.marriage.tp.bypasscooldown")) {
                    MarriageManager.setCooldown(requester.m_20148_(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), MarriageManager.getTpCooldowns());
                }
            };

            // Start warmup
            if (!Permissions.hasPermission(requester, "jakesessentials.marriage.tp.bypasswarmup") && StaffHelperConfig.COMMON.marryTpWarmupSeconds.get() > 0) {
                WarmupCooldownManager.startWarmup(requester, WarmupCooldownManager.FeatureType.MARRIAGE_TP, StaffHelperConfig.COMMON.marryTpWarmupSeconds.get(), StaffHelperConfig.COMMON.marryTpCooldownSeconds.get(), "jakesessentials.marriage.tp.bypasswarmup", tpTask);
            } else {
                tpTask.run();
            }
        } else {
            // A denial tells both sides. No cooldown is set, since no teleport took place.
            partner.m_213846_(Component.m_237113_("§cDenied partner teleport request."));
            requester.m_213846_(Component.m_237113_("§cPartner denied teleport request."));
        }

        return 1;
    }

    /**
     * The message argument is greedy, so it takes the rest of the input, spaces included. One
     * formatted component is built and sent to both partners, so each sees the same line.
     */
    private static int executeChat(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String message = StringArgumentType.getString(ctx, "message");
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou must be married to use partner chat."));
            return 0;
        }

        ServerPlayer partner = server.m_6846_().m_11259_(marriage.getPartnerUuid(player.m_20148_()));
        if (partner == null) {
            player.m_213846_(Component.m_237113_("§cYour partner is currently offline."));
            return 0;
        }

        // %player% is filled with the sender's name and %message% with the raw typed text.
        Component formatted = MessageConfig.format(MessageConfig.COMMON.marriageChatFormat, "%player%", player.m_7755_().getString(), "%message%", message);
        player.m_213846_(formatted);
        partner.m_213846_(formatted);

        return 1;
    }

    /**
     * Handles both bare /marriage divorce and /marriage divorce <partner>. The name, when given,
     * is only a guard that must match the partner's stored name; it never selects a different
     * marriage.
     */
    private static int executeDivorcePrompt(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou are not married."));
            return 0;
        }

        String partnerName = marriage.getPartnerName(player.m_20148_());
        try {
            // Brigadier's getString throws IllegalArgumentException when the context has no
            // argument by that name, which is how the bare form is told apart.
            String targetNameInput = StringArgumentType.getString(ctx, "partner");
            // Matching trims surrounding spaces and ignores case, so ' NAME ' matches a stored
            // 'name'. A blank argument is treated like no argument.
            if (targetNameInput != null && !targetNameInput.trim().isEmpty() && !partnerName.equalsIgnoreCase(targetNameInput.trim())) {
                player.m_213846_(Component.m_237113_("§cYou are not married to '" + targetNameInput + "'! Your partner is " + partnerName + "."));
                return 0;
            }
        } catch (IllegalArgumentException ignored) {
            // Argument missing entirely (i.e. executing plain /marriage divorce)
        }

        // A divorce is refused while the shared chest still holds anything. The same test is
        // repeated at confirm time.
        if (!marriage.isChestEmpty()) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageChestNotEmptyDivorce));
            return 0;
        }

        // Store confirmation timestamp
        MarriageManager.getActiveDivorceConfirmations().put(player.m_20148_(), System.currentTimeMillis() + 30000L); // 30s

        // Prompt confirmation
        MutableComponent prompt = Component.m_237113_("==================================================\n")
                .m_7220_(MessageConfig.format(MessageConfig.COMMON.marriageDivorceConfirmPrompt, "%partner%", partnerName))
                .m_130946_("\n ");

        // The confirmation window was just stored as now plus 30,000 ms: a prompt at 1,000,000
        // lasts until 1,030,000. Running the prompt again replaces it with a fresh window.
        MutableComponent confirmBtn = Component.m_237113_("§c§l[ CONFIRM DIVORCE ] ")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage divorce confirm"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§cClick to CONFIRM divorce"))));

        MutableComponent cancelBtn = Component.m_237113_("§a[ CANCEL ]")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage divorce cancel"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§aClick to CANCEL divorce"))));

        prompt.m_7220_(confirmBtn).m_7220_(cancelBtn).m_130946_("\n==================================================");
        // The prompt goes only to the player who asked. The partner hears nothing until the
        // divorce is confirmed.
        player.m_213846_(prompt);

        return 1;
    }

    /**
     * The stored window is removed before it is compared, so each prompt allows one confirm
     * attempt. For example, a confirm at 1,030,001 against an expiry of 1,030,000 fails, and the
     * player must prompt again.
     */
    private static int executeDivorceConfirm(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Long expiry = MarriageManager.getActiveDivorceConfirmations().remove(player.m_20148_());
        if (expiry == null || System.currentTimeMillis() > expiry) {
            player.m_213846_(Component.m_237113_("§cNo active divorce confirmation found or it has expired. Type /marriage divorce to start."));
            return 0;
        }

        Marriage marriage = MarriageManager.getMarriage(server, player.m_20148_());
        if (marriage == null) {
            player.m_213846_(Component.m_237113_("§cYou are not married."));
            return 0;
        }
        String partnerName = marriage.getPartnerName(player.m_20148_());

        // Marriage and chest are checked again because up to 30 seconds have passed since the
        // prompt, and either may have changed.
        if (!marriage.isChestEmpty()) {
            player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageChestNotEmptyDivorce));
            return 0;
        }

        // Remove from cache before divorcing
        MarriageManager.removeCachedChest(marriage);

        // Divorce
        MarriageManager.getMarriages(server).remove(marriage);
        // Removing the record from the marriage list is what ends the marriage. The save writes
        // that out before any notice is sent.
        MarriageManager.saveMarriages(server);

        player.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedNotice, "%partner%", partnerName));

        UUID partnerUuid = marriage.getPartnerUuid(player.m_20148_());
        ServerPlayer partner = server.m_6846_().m_11259_(partnerUuid);
        if (partner != null) {
            partner.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedNotice, "%partner%", player.m_7755_().getString()));
        } else {
            MarriageManager.queueOfflineNotification(server, partnerUuid, "&c[Notice] While you were offline, your marriage with &e" + player.m_7755_().getString() + " &cwas ended.");
        }

        // After the personal notices, the divorce is broadcast to every online player with both
        // names.
        server.m_6846_().m_240416_(MessageConfig.format(MessageConfig.COMMON.marriageDivorcedBroadcast, "%p1%", player.m_7755_().getString(), "%p2%", partnerName), false);

        return 1;
    }

    /**
     * Returns 1 in both cases, so a cancel with nothing pending still counts as a successful
     * command.
     */
    private static int executeDivorceCancel(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        Long expiry = MarriageManager.getActiveDivorceConfirmations().remove(player.m_20148_());
        if (expiry != null) {
            player.m_213846_(Component.m_237113_("§aDivorce request cancelled."));
        } else {
            player.m_213846_(Component.m_237113_("§cNo active divorce confirmation to cancel."));
        }
        return 1;
    }

    /**
     * Starts a ceremony rather than marrying. It checks the pair, stores a shared session and
     * prompts both partners; the marriage is made only in executeRespondCeremony.
     */
    private static int executePriestPerform(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer priest = ctx.getSource().m_81375_();
        ServerPlayer p1 = EntityArgument.m_91474_(ctx, "player1");
        ServerPlayer p2 = EntityArgument.m_91474_(ctx, "player2");
        MinecraftServer server = priest.m_20194_();

        if (p1.m_20148_().equals(p2.m_20148_())) {
            priest.m_213846_(Component.m_237113_("§cCannot marry a player to themselves!"));
            return 0;
        }

        // 1. Check if they are engaged to each other
        Engagement engagement = MarriageManager.getEngagement(server, p1.m_20148_());
        // Only p1's engagement is fetched. Asking that record whether p2 is the other side is
        // enough, because one engagement record covers both people.
        if (engagement == null || !engagement.isEngaged(p2.m_20148_())) {
            priest.m_213846_(Component.m_237113_("§c" + p1.m_7755_().getString() + " and " + p2.m_7755_().getString() + " are not engaged to each other!"));
            return 0;
        }

        // 2. Check distance (if enabled)
        double maxDist = StaffHelperConfig.COMMON.priestCeremonyDistance.get();
        // A configured distance of zero or less turns off the proximity test. Otherwise both
        // partners must be in the priest's level and each within range: with a distance of 8, the
        // squared limit is 64.
        if (maxDist > 0.0) {
            if (priest.m_9236_() != p1.m_9236_() || priest.m_9236_() != p2.m_9236_() || priest.m_20280_(p1) > maxDist * maxDist || priest.m_20280_(p2) > maxDist * maxDist) {
                priest.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageNotNearCouple));
                return 0;
            }
        }

        // Start Ceremony Session
        MarriageManager.CeremonySession session = new MarriageManager.CeremonySession(priest, p1, p2);
        // The one session object is stored under each partner's UUID, so a vow from either side
        // updates the same acceptance flags. Starting another ceremony for a player replaces their
        // entry.
        MarriageManager.getActiveCeremonies().put(p1.m_20148_(), session);
        MarriageManager.getActiveCeremonies().put(p2.m_20148_(), session);

        // The ceremony start is broadcast to all players before the vow prompts go out.
        server.m_6846_().m_240416_(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyStarted, "%p1%", p1.m_7755_().getString(), "%p2%", p2.m_7755_().getString()), false);

        // Prompt both players with interactive clickable options
        promptVows(p1, p2.m_7755_().getString());
        // Each prompt names the other partner as the one being vowed to.
        promptVows(p2, p1.m_7755_().getString());

        return 1;
    }

    /**
     * Builds the I DO and I DO NOT buttons, which run the respond ceremony subcommand as the
     * clicking player. No session state is touched here.
     */
    private static void promptVows(ServerPlayer player, String partnerName) {
        MutableComponent prompt = Component.m_237113_("==================================================\n")
                .m_7220_(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowsPrompt, "%partner%", partnerName))
                .m_130946_("\n ");

        MutableComponent yesBtn = Component.m_237113_("§a[ I DO ] ")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond ceremony yes"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§aClick to say I DO"))));

        MutableComponent noBtn = Component.m_237113_("§c[ I DO NOT ]")
                .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/marriage respond ceremony no"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§cClick to say I DO NOT"))));

        prompt.m_7220_(yesBtn).m_7220_(noBtn).m_130946_("\n==================================================");
        player.m_213846_(prompt);
    }

    /**
     * The session is read, not removed, so it survives the first yes and waits for the second.
     * Only two yeses or any no clear it.
     */
    private static int executeRespondCeremony(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        String choice = StringArgumentType.getString(ctx, "choice");
        MinecraftServer server = player.m_20194_();

        MarriageManager.CeremonySession session = MarriageManager.getActiveCeremonies().get(player.m_20148_());
        if (session == null) {
            player.m_213846_(Component.m_237113_("§cYou are not in an active wedding ceremony."));
            return 0;
        }

        if (choice.equalsIgnoreCase("yes")) {
            // The responder is matched to a side by UUID. Answering yes twice just sets the same
            // flag again, although the acceptance is broadcast each time.
            if (player.m_20148_().equals(session.getPlayer1().m_20148_())) {
                session.setP1Accepted(true);
            } else if (player.m_20148_().equals(session.getPlayer2().m_20148_())) {
                session.setP2Accepted(true);
            }

            server.m_6846_().m_240416_(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowAccepted, "%player%", player.m_7755_().getString()), false);

            // Check if both responded yes
            if (session.isP1Accepted() && session.isP2Accepted()) {
                // Remove ceremony active state
                MarriageManager.getActiveCeremonies().remove(session.getPlayer1().m_20148_());
                // Both entries are cleared as soon as the second yes arrives. Whatever the
                // engagement check below decides, the session is over, and a new perform is needed
                // to try again.
                MarriageManager.getActiveCeremonies().remove(session.getPlayer2().m_20148_());

                // Remove engagement; one cancelled since the ceremony began ends it unmarried
                Engagement engagement = MarriageManager.getEngagement(server, session.getPlayer1().m_20148_());
                if (engagement == null || !engagement.isEngaged(session.getPlayer2().m_20148_())) {
                    player.m_213846_(Component.m_237113_("§c" + session.getPlayer1().m_7755_().getString() + " and " + session.getPlayer2().m_7755_().getString() + " are not engaged to each other!"));
                    return 0;
                }
                // The engagement is removed and saved before the marriage is added and saved, so
                // the pair is never both engaged and married in these lists.
                MarriageManager.getEngagements(server).remove(engagement);
                MarriageManager.saveEngagements(server);

                // Create marriage!
                Marriage marriage = new Marriage(
                        session.getPlayer1().m_20148_(), session.getPlayer1().m_7755_().getString(),
                        session.getPlayer2().m_20148_(), session.getPlayer2().m_7755_().getString(),
                        session.getPriest().m_20148_(), session.getPriest().m_7755_().getString()
                );
                // The marriage keeps the session's player1 and player2 order and names, and
                // records the priest who ran perform.
                MarriageManager.getMarriages(server).add(marriage);
                MarriageManager.saveMarriages(server);

                // Congratulations message
                server.m_6846_().m_240416_(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyCompleted,
                        "%p1%", session.getPlayer1().m_7755_().getString(),
                        "%p2%", session.getPlayer2().m_7755_().getString()), false);
            }
        } else {
            // Failed / rejected!
            MarriageManager.getActiveCeremonies().remove(session.getPlayer1().m_20148_());
            // A no from either partner clears both entries at once. The engagement is kept, so a
            // priest can start the ceremony again.
            MarriageManager.getActiveCeremonies().remove(session.getPlayer2().m_20148_());

            // Broadcast rejection
            server.m_6846_().m_240416_(MessageConfig.format(MessageConfig.COMMON.marriageCeremonyVowRejected, "%player%", player.m_7755_().getString()), false);
        }

        return 1;
    }

    /**
     * Works from the command source rather than a player, and lists only players online now for
     * whom MarriageManager.isPriest holds. The count decides whether the fallback line is shown.
     */
    private static int executePriestList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        src.m_288197_(() -> Component.m_237113_("§d=== Registered Priests ==="), false);
        int count = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (MarriageManager.isPriest(player)) {
                count++;
                src.m_288197_(() -> Component.m_237113_("§a- " + player.m_7755_().getString() + " §7(Online)"), false);
            }
        }
        if (count == 0) {
            src.m_288197_(() -> Component.m_237113_("§7No online priests found with permission node 'jakesessentials.marriage.priest' or OP."), false);
        }
        return 1;
    }

    /**
     * Each profile argument may resolve to several profiles; only the first of each is used. An
     * empty result returns 0 with no message.
     */
    private static int executeAdminForceMarry(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player1");
        Collection<GameProfile> profiles2 = GameProfileArgument.m_94590_(ctx, "player2");
        if (profiles.isEmpty() || profiles2.isEmpty()) return 0;

        GameProfile prof1 = profiles.iterator().next();
        GameProfile prof2 = profiles2.iterator().next();

        UUID u1 = prof1.getId();
        UUID u2 = prof2.getId();
        String n1 = prof1.getName();
        String n2 = prof2.getName();

        if (u1.equals(u2)) {
            src.m_81352_(Component.m_237113_("§cCannot force marry a player to themselves!"));
            return 0;
        }

        // Clean up existing marriages for both if they are married
        Marriage m1 = MarriageManager.getMarriage(server, u1);
        // Any current marriage of either player is dropped first, together with its cached chest.
        // The previous partners are left single and are not notified.
        if (m1 != null) {
            MarriageManager.removeCachedChest(m1);
            MarriageManager.getMarriages(server).remove(m1);
        }
        Marriage m2 = MarriageManager.getMarriage(server, u2);
        // The m2 != m1 test covers the case where the two are already married to each other: both
        // lookups return the same record, and one removal is enough.
        if (m2 != null && m2 != m1) {
            MarriageManager.removeCachedChest(m2);
            MarriageManager.getMarriages(server).remove(m2);
        }

        // Clean up existing engagements for both
        Engagement e1 = MarriageManager.getEngagement(server, u1);
        if (e1 != null) {
            MarriageManager.getEngagements(server).remove(e1);
        }
        Engagement e2 = MarriageManager.getEngagement(server, u2);
        // The same identity test keeps an engagement between the two from being removed twice.
        if (e2 != null && e2 != e1) {
            MarriageManager.getEngagements(server).remove(e2);
        }

        // Create new marriage record
        Marriage newMarriage = new Marriage(u1, n1, u2, n2, null, "Admin Override");
        MarriageManager.getMarriages(server).add(newMarriage);
        MarriageManager.saveMarriages(server);
        MarriageManager.saveEngagements(server);

        // Reports only to the command source; the two players receive no message from this
        // command.
        src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminForceMarried, "%p1%", n1, "%p2%", n2), true);
        return 1;
    }

    /**
     * Ends a marriage named by either partner's profile. It skips the confirmation window and the
     * empty-chest rule that a player's own divorce applies.
     */
    private static int executeAdminForceDivorce(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) return 0;

        GameProfile prof = profiles.iterator().next();
        UUID targetUuid = prof.getId();
        String targetName = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, targetUuid);
        if (marriage == null) {
            src.m_81352_(Component.m_237113_("§cPlayer " + targetName + " is not currently married."));
            return 0;
        }

        MarriageManager.removeCachedChest(marriage);
        MarriageManager.getMarriages(server).remove(marriage);
        MarriageManager.saveMarriages(server);

        String p1Name = marriage.getPlayer1Name();
        String p2Name = marriage.getPlayer2Name();

        src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminForceDivorced, "%p1%", p1Name, "%p2%", p2Name), true);

        // Each partner is told separately: a live message naming the other partner when online,
        // otherwise a queued notice without the name.
        ServerPlayer p1 = server.m_6846_().m_11259_(marriage.getPlayer1Uuid());
        if (p1 != null) {
            p1.m_213846_(Component.m_237113_("§c[Admin Notice] Your marriage with " + marriage.getPartnerName(p1.m_20148_()) + " was ended by a staff member."));
        } else {
            MarriageManager.queueOfflineNotification(server, marriage.getPlayer1Uuid(), "&c[Admin Notice] Your marriage was ended by a staff member.");
        }

        ServerPlayer p2 = server.m_6846_().m_11259_(marriage.getPlayer2Uuid());
        if (p2 != null) {
            p2.m_213846_(Component.m_237113_("§c[Admin Notice] Your marriage with " + marriage.getPartnerName(p2.m_20148_()) + " was ended by a staff member."));
        } else {
            MarriageManager.queueOfflineNotification(server, marriage.getPlayer2Uuid(), "&c[Admin Notice] Your marriage was ended by a staff member.");
        }

        return 1;
    }

    /**
     * Uses the same precedence as executeStatus: married, then engaged, then single. All three
     * fill one configurable format, and fields that do not apply become N/A or None.
     */
    private static int executeAdminCheck(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) return 0;

        GameProfile prof = profiles.iterator().next();
        UUID uuid = prof.getId();
        String name = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, uuid);
        if (marriage != null) {
            // Formatted in the JVM's default time zone, as in executeStatus.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateStr = sdf.format(new Date(marriage.getMarriedAtTimestamp()));
            String partner = marriage.getPartnerName(uuid);
            String priest = marriage.getPriestName() != null ? marriage.getPriestName() : "Admin Override";
            src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Married", "%partner%", partner, "%priest%", priest, "%date%", dateStr), false);
            return 1;
        }

        Engagement engagement = MarriageManager.getEngagement(server, uuid);
        if (engagement != null) {
            String partner = engagement.getPartnerName(uuid);
            src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Engaged", "%partner%", partner, "%priest%", "N/A", "%date%", "N/A"), false);
            return 1;
        }

        src.m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.marriageAdminCheckFormat, "%player%", name, "%status%", "Single", "%partner%", "None", "%priest%", "N/A", "%date%", "N/A"), false);
        return 1;
    }

    /**
     * Unlike the other admin commands, this one needs a player source, because it opens a screen
     * for the admin. The marriage is found from either partner's profile.
     */
    private static int executeAdminChestsee(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer admin = ctx.getSource().m_81375_();
        MinecraftServer server = admin.m_20194_();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        if (profiles.isEmpty()) return 0;

        GameProfile prof = profiles.iterator().next();
        UUID uuid = prof.getId();
        String name = prof.getName();

        Marriage marriage = MarriageManager.getMarriage(server, uuid);
        if (marriage == null) {
            admin.m_213846_(Component.m_237113_("§cPlayer " + name + " is not married."));
            return 0;
        }

        // This is the same method executeChest calls, with true instead of false. No cooldown is
        // read here.
        MarriageManager.openSharedChestGUI(admin, marriage, true);
        admin.m_213846_(MessageConfig.format(MessageConfig.COMMON.marriageAdminChestseeOpened, "%p1%", marriage.getPlayer1Name(), "%p2%", marriage.getPlayer2Name()));
        return 1;
    }
}
