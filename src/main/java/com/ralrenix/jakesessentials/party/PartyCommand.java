/*
 * Builds the party command tree, registered under both pc and partychat, and runs each subcommand
 * against the parties and invites held by PartyManager. Each handler finds the calling player and
 * server and checks its preconditions in a fixed order. On the first failure it sends an error and
 * returns 0; otherwise it changes party or invite state, sends feedback and returns 1. Invites
 * start in invitePlayerToParty, which stores a PartyInvite and sends clickable buttons that run
 * accept or deny. handleAcceptInternal and handleDenyInternal then look the invite up again from
 * the player and an optional query. Accept and kick save parties themselves through saveParties.
 */
package com.ralrenix.jakesessentials.party;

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

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PartyCommand {

    /**
     * Registration happens only when the partyChatDisabled option is false; when it is true,
     * nothing is registered and any existing pc or partychat nodes stay as they are. Existing
     * roots with these names are removed first, so the new trees replace them instead of being
     * merged with them, which Brigadier does when a literal of the same name already exists.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!StaffHelperConfig.COMMON.partyChatDisabled.get()) {
            unregisterCommand(dispatcher, "pc");
            unregisterCommand(dispatcher, "partychat");
            // Each root gets its own identical tree from buildPartyNode, rather than one root
            // redirecting to the other.
            dispatcher.register(buildPartyNode("pc"));
            dispatcher.register(buildPartyNode("partychat"));
        }
    }

    /**
     * Removes a root child by name through reflection on CommandNode's private children, literals
     * and arguments maps, each of which is keyed by node name. Any exception, such as a missing
     * field, is caught and ignored, so registration still goes ahead. A failure part way through
     * can leave the later maps unchanged.
     */
    @SuppressWarnings("unchecked")
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();

            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            children.remove(name);

            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);

            Field argumentsField = CommandNode.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);
            arguments.remove(name);
        } catch (Exception ignored) {
        }
    }

    /**
     * Every subcommand sits under one requires check on the jakesessentials.partychat permission,
     * so a source that fails it can run none of them. The bare root runs the chat toggle. Create,
     * accept and deny each have two executes: one where the command ends after the last word, and
     * one with a trailing argument.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildPartyNode(String literal) {
        return Commands.m_82127_(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.partychat"))
                .executes(PartyCommand::executeToggle)
                .then(Commands.m_82127_("list")
                        .executes(PartyCommand::executeList))
                .then(Commands.m_82127_("create")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(PartyCommand::executeCreate)
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(PartyCommand::executeCreateWithPlayer))))
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(PartyCommand::executeInvite)))
                .then(Commands.m_82127_("accept")
                        .executes(PartyCommand::executeAccept)
                        .then(Commands.m_82129_("partyOrLeader", StringArgumentType.word())
                                .executes(PartyCommand::executeAcceptArg)))
                .then(Commands.m_82127_("deny")
                        .executes(PartyCommand::executeDeny)
                        .then(Commands.m_82129_("partyOrLeader", StringArgumentType.word())
                                .executes(PartyCommand::executeDenyArg)))
                .then(Commands.m_82127_("leave")
                        .executes(PartyCommand::executeLeave))
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(PartyCommand::executeKick)))
                .then(Commands.m_82127_("disband")
                        .executes(PartyCommand::executeDisband));
    }

    // --- Commands Execution ---

    private static int executeToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        
        // Toggling is refused for a player with no party, so chat can only be switched on while
        // the player belongs to one.
        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        
        // togglePartyChat returns the state after the flip. For example, if chat was off before
        // the call, it returns true and the enabled message is sent.
        boolean newState = PartyManager.togglePartyChat(player.m_20148_());
        if (newState) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyChatEnabled), false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyChatDisabled), false);
        }
        return 1;
    }

    /**
     * Members are printed in the party's stored list order, so the leader appears wherever their
     * UUID sits in the list, not necessarily first.
     */
    private static int executeList(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        
        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }
        
        List<UUID> members = party.getMembers();
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6=== Party: §e" + party.getName() + " §6(§e" + members.size() + " members§6) ==="), false);
        
        for (UUID memberUuid : members) {
            // A non-null lookup result is shown as online with the live name; a null result falls
            // back to stored player data.
            ServerPlayer memberPlayer = server.m_6846_().m_11259_(memberUuid);
            String name;
            String status;
            if (memberPlayer != null) {
                name = memberPlayer.m_7755_().getString();
                status = "§aOnline";
            } else {
                // Offline members come from stored player data. A null name keeps the stored one,
                // and a null stored name falls back to the UUID string.
                PlayerData data = PlayerDataManager.loadOrCreate(server, memberUuid, null);
                name = data.playerName != null ? data.playerName : memberUuid.toString();
                status = "§7Offline";
            }
            
            // The role is worked out for each member with isLeader, so exactly one line is tagged
            // leader unless the leader is null.
            String role = party.isLeader(memberUuid) ? "§c[Leader] " : "§b[Member] ";
            ctx.getSource().m_288197_(() -> Component.m_237113_(" §7- " + role + "§e" + name + " " + status), false);
        }
        return 1;
    }

    private static int executeCreate(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        String name = StringArgumentType.getString(ctx, "name");
        return createPartyInternal(ctx, player, server, name, null);
    }

    private static int executeCreateWithPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        String name = StringArgumentType.getString(ctx, "name");
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        return createPartyInternal(ctx, player, server, name, target);
    }

    /**
     * Both create forms share this method; inviteTarget is null for the plain form. The checks run
     * in order: self-invite, caller already in a party, name already taken. A null from
     * createParty also gets the name-exists message. The self-invite check runs first, so no party
     * is created when the invite would be refused.
     */
    private static int createPartyInternal(CommandContext<CommandSourceStack> ctx, ServerPlayer player, MinecraftServer server, String name, ServerPlayer inviteTarget) {
        if (inviteTarget != null && player.m_20148_().equals(inviteTarget.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou cannot invite yourself to a party!"));
            return 0;
        }

        if (PartyManager.getPartyByPlayer(server, player.m_20148_()) != null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyAlreadyInParty));
            return 0;
        }

        if (PartyManager.getPartyByName(server, name) != null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNameExists, "%name%", name));
            return 0;
        }

        Party party = PartyManager.createParty(server, name, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNameExists, "%name%", name));
            return 0;
        }

        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyCreated, "%name%", party.getName()), false);

        // The target is invited right after creation without the checks executeInvite makes, such
        // as whether the target is already in another party. handleAcceptInternal still refuses to
        // accept while the target belongs to a party.
        if (inviteTarget != null) {
            invitePlayerToParty(player, party, inviteTarget);
        }
        
        return 1;
    }

    /**
     * Only the party leader may invite. The own-party member check runs before the any-party
     * check, so a target already in the caller's party gets the already-member message rather than
     * the in-another-party one.
     */
    private static int executeInvite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        if (player.m_20148_().equals(target.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou cannot invite yourself to a party!"));
            return 0;
        }

        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }

        if (!party.isLeader(player.m_20148_())) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }

        if (party.containsMember(target.m_20148_())) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyAlreadyMember, "%player%", target.m_7755_().getString()));
            return 0;
        }

        if (PartyManager.getPartyByPlayer(server, target.m_20148_()) != null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyTargetInParty, "%player%", target.m_7755_().getString()));
            return 0;
        }

        invitePlayerToParty(player, party, target);
        return 1;
    }

    /**
     * The invite is stored first. Then the inviter is told, and the target gets one combined
     * message: the configured notice followed by Accept and Deny buttons. Clicking a button runs
     * /pc accept or /pc deny with the party name. Names created by this command come from a
     * single-word argument, so the name fits as the partyOrLeader word.
     */
    private static void invitePlayerToParty(ServerPlayer inviter, Party party, ServerPlayer target) {
        PartyManager.createInvite(inviter.m_20148_(), party.getName(), target.m_20148_());
        inviter.m_213846_(MessageConfig.format(MessageConfig.COMMON.partyInviteSent, "%player%", target.m_7755_().getString()));

        Component inviteNotice = MessageConfig.format(MessageConfig.COMMON.partyInviteReceived, 
                "%party%", party.getName(), "%inviter%", inviter.m_7755_().getString());

        MutableComponent acceptBtn = Component.m_237113_(" [§a[Accept]§r]")
                .m_6270_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pc accept " + party.getName()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§aClick to accept party invitation"))));

        MutableComponent denyBtn = Component.m_237113_(" [§c[Deny]§r]")
                .m_6270_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pc deny " + party.getName()))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§cClick to deny party invitation"))));

        target.m_213846_(Component.m_237119_().m_7220_(inviteNotice).m_7220_(acceptBtn).m_7220_(denyBtn));
    }

    private static int executeAccept(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleAcceptInternal(ctx, null);
    }

    private static int executeAcceptArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String query = StringArgumentType.getString(ctx, "partyOrLeader");
        return handleAcceptInternal(ctx, query);
    }

    /**
     * query is null for bare accept and otherwise holds the typed word, which getPendingInvite
     * uses to pick an invite. The checks run in order: refuse if already in a party, then refuse
     * if there are no invites, then pick one invite. When picking fails, two pending invites with
     * no query give the specify-a-name hint. One pending invite with a name that does not match
     * gives the no-invites message.
     */
    private static int handleAcceptInternal(CommandContext<CommandSourceStack> ctx, String query) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        if (PartyManager.getPartyByPlayer(server, player.m_20148_()) != null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyAlreadyInParty));
            return 0;
        }

        List<PartyInvite> pending = PartyManager.getPendingInvitesForPlayer(player.m_20148_());
        if (pending.isEmpty()) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            return 0;
        }

        PartyInvite invite = PartyManager.getPendingInvite(player.m_20148_(), query, server);
        if (invite == null) {
            if (pending.size() > 1 && (query == null || query.isEmpty())) {
                ctx.getSource().m_81352_(Component.m_237113_("§cYou have multiple pending party invitations. Please specify: /pc accept <PartyName>"));
            } else {
                ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            }
            return 0;
        }

        // The invite stores only the party name, so the party is looked up again. If no party has
        // that name any more, the stale invite is dropped.
        Party party = PartyManager.getPartyByName(server, invite.partyName);
        if (party == null) {
            PartyManager.removeInvite(invite);
            ctx.getSource().m_81352_(Component.m_237113_("§cThat party no longer exists."));
            return 0;
        }

        // Only the resolved invite is removed; any other pending invites for this player are left
        // in place.
        party.addMember(player.m_20148_());
        PartyManager.removeInvite(invite);
        PartyManager.saveParties(server);

        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyJoined, "%party%", party.getName()), false);
        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyMemberJoined, "%player%", player.m_7755_().getString()));
        return 1;
    }

    private static int executeDeny(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return handleDenyInternal(ctx, null);
    }

    private static int executeDenyArg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String query = StringArgumentType.getString(ctx, "partyOrLeader");
        return handleDenyInternal(ctx, query);
    }

    /**
     * Unlike accept, deny does not check party membership or count the pending invites first. Any
     * failure to find an invite reports no invites. Only the resolved invite is removed, and
     * nobody but the caller is told.
     */
    private static int handleDenyInternal(CommandContext<CommandSourceStack> ctx, String query) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        PartyInvite invite = PartyManager.getPendingInvite(player.m_20148_(), query, server);
        if (invite == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNoInvites));
            return 0;
        }

        PartyManager.removeInvite(invite);
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyInviteDenied, "%party%", invite.partyName), false);
        return 1;
    }

    /**
     * wasLeader and the display name are read before leaveParty because leaving can hand
     * leadership to another member, after which isLeader would no longer match the caller. The
     * same party object is read again afterwards to find the remaining members and the current
     * leader.
     */
    private static int executeLeave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }

        boolean wasLeader = party.isLeader(player.m_20148_());
        String playerName = player.m_7755_().getString();

        PartyManager.leaveParty(server, player.m_20148_());
        ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.partyLeft, "%party%", party.getName()), false);

        // An empty member list after leaving means nobody is left to notify. Otherwise a former
        // leader triggers a leadership-transfer message, and anyone else triggers a member-left
        // message.
        if (!party.getMembers().isEmpty()) {
            if (wasLeader) {
                ServerPlayer newLeaderPlayer = server.m_6846_().m_11259_(party.getLeader());
                // An offline new leader has no live name here, so their UUID string is shown
                // instead.
                String newLeaderName = newLeaderPlayer != null ? newLeaderPlayer.m_7755_().getString() : party.getLeader().toString();
                PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyLeadershipTransferred, "%oldleader%", playerName, "%newleader%", newLeaderName));
            } else {
                PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyMemberLeft, "%player%", playerName));
            }
        }
        return 1;
    }

    /**
     * The checks run in order: caller is in a party, caller is its leader, target is not the
     * caller, target is a member. The target is removed through Party.removeMember directly. Their
     * party chat is then switched off and the parties are saved.
     */
    private static int executeKick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }

        if (!party.isLeader(player.m_20148_())) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }

        if (player.m_20148_().equals(target.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou cannot kick yourself! Use /pc leave or /pc disband instead."));
            return 0;
        }

        if (!party.containsMember(target.m_20148_())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThat player is not in your party."));
            return 0;
        }

        party.removeMember(target.m_20148_());
        PartyManager.setPartyChatEnabled(target.m_20148_(), false);
        PartyManager.saveParties(server);

        // The target is told directly, because the broadcast that follows uses the party after the
        // target was removed from its members.
        target.m_213846_(MessageConfig.format(MessageConfig.COMMON.partyKickedNotice, "%staff%", player.m_7755_().getString()));
        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyKickedBroadcast, "%player%", target.m_7755_().getString(), "%staff%", player.m_7755_().getString()));

        ctx.getSource().m_288197_(() -> Component.m_237113_("§aKicked §e" + target.m_7755_().getString() + " §afrom the party."), false);
        return 1;
    }

    /**
     * Only the leader may disband. The party and leader names are read first, and the notice is
     * broadcast before disbandParty runs, while the party still holds its members.
     */
    private static int executeDisband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        MinecraftServer server = player.m_20194_();

        Party party = PartyManager.getPartyByPlayer(server, player.m_20148_());
        if (party == null) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotInParty));
            return 0;
        }

        if (!party.isLeader(player.m_20148_())) {
            ctx.getSource().m_81352_(MessageConfig.format(MessageConfig.COMMON.partyNotLeader));
            return 0;
        }

        String partyName = party.getName();
        String leaderName = player.m_7755_().getString();

        PartyManager.broadcastToParty(server, party, MessageConfig.format(MessageConfig.COMMON.partyDisbandedNotice, "%party%", partyName, "%leader%", leaderName));
        PartyManager.disbandParty(server, party);
        return 1;
    }
}
