/*
 * Builds and registers the staff message-spy command tree under two root names, "ms" and
 * "messagespy". It first strips any existing root nodes with those names through reflection, so
 * the new trees replace them. Each leaf routes to a handler that reads the calling player's UUID,
 * flips or sets a flag in MessageSpyManager, and answers with a colored status line built from
 * that result. Party targets are resolved by party name first, then through a named player's
 * party, and are stored by the party's own name. Handlers return 1, except the party-target
 * handler, which returns 0 when nothing matches.
 */
package com.ralrenix.jakesessentials.messagespy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.party.Party;
import com.ralrenix.jakesessentials.party.PartyManager;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class MessageSpyCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Removal has to come before register, because Brigadier's register merges a new literal
        // into an existing child of the same name, so old branches under "ms" or "messagespy"
        // would otherwise survive next to the new ones.
        unregisterCommand(dispatcher, "ms");
        unregisterCommand(dispatcher, "messagespy");

        dispatcher.register(buildSpyNode("ms"));
        dispatcher.register(buildSpyNode("messagespy"));
    }

    // Removes an already registered root command by editing Brigadier's private child maps.
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            // CommandNode keeps every child in "children" and also files it by kind in "literals"
            // or "arguments"; all three maps are cleared so no stale entry is left under the name.
            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            children.remove(name);
            
            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);

            Field argumentsField = CommandNode.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);
            // Root commands built here are literals, so this usually removes nothing; Map.remove
            // on an absent key is a no-op.
            arguments.remove(name);

        } catch (Exception e) {
            // Ignored: nothing to remove or fields not accessible.
        }
    }

    /**
     * Returns the builder unregistered so it can be reused for each alias. The requires check sits
     * on the root, so every subcommand below it inherits the same permission gate. Brigadier
     * prefers a matching literal over an argument, so "spy all" and "spy off" never reach the
     * player argument, and "partychat on" and "partychat off" never reach partyOrPlayer.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildSpyNode(String literal) {
        return Commands.m_82127_(literal)
                .requires(src -> Permissions.check(src, "jakesessentials.staffhelper.messagespy", 2))
                .executes(MessageSpyCommand::executeHelp)
                .then(Commands.m_82127_("spy")
                        .executes(MessageSpyCommand::executeToggleAll)
                        .then(Commands.m_82127_("all").executes(MessageSpyCommand::executeToggleAll))
                        .then(Commands.m_82127_("off").executes(MessageSpyCommand::executeSpyOff))
                        .then(Commands.m_82127_("partychat")
                                .executes(MessageSpyCommand::executePartyToggleAll)
                                .then(Commands.m_82127_("on").executes(MessageSpyCommand::executePartyOn))
                                .then(Commands.m_82127_("off").executes(MessageSpyCommand::executePartyOff))
                                .then(Commands.m_82129_("partyOrPlayer", StringArgumentType.word())
                                        .executes(MessageSpyCommand::executePartyTarget))
                        )
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(MessageSpyCommand::executePlayerTarget))
                );
    }

    /**
     * Runs when the root is used with no subcommand. The listed lines always name "/ms", even when
     * the "messagespy" alias was typed. Returns 1 after queuing six lines.
     */
    private static int executeHelp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_("§6=== Message Spy Commands ==="), false);
        src.m_288197_(() -> Component.m_237113_("§e/ms spy all §7- Toggle spying on all private messages"), false);
        src.m_288197_(() -> Component.m_237113_("§e/ms spy <player> §7- Toggle spying on a specific player's PMs"), false);
        src.m_288197_(() -> Component.m_237113_("§e/ms spy off §7- Disable all message spying"), false);
        src.m_288197_(() -> Component.m_237113_("§e/ms spy partychat on/off §7- Toggle spying on all party chats"), false);
        src.m_288197_(() -> Component.m_237113_("§e/ms spy partychat <PartyName|Player> §7- Toggle spying on a specific party chat"), false);
        return 1;
    }

    /**
     * Shared by bare "spy" and "spy all". The manager returns the new state, so true means this
     * staff member was just added to the all-PM set.
     */
    private static int executeToggleAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        boolean enabled = MessageSpyManager.toggleSpyAll(staff.m_20148_());
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aMessage Spy (All PMs): §eEnabled"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cMessage Spy (All PMs): §cDisabled"), false);
        }
        return 1;
    }

    /**
     * Clears all four kinds of spy state for the caller at once: all-PM, per-player PM targets,
     * all-party and per-party targets.
     */
    private static int executeSpyOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        MessageSpyManager.disableAllSpy(staff.m_20148_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("§cMessage Spy toggled off for all PMs and Party chats."), false);
        return 1;
    }

    /**
     * State is keyed by the target's UUID; the display name is read only to build the reply, and
     * it is copied to a local because the message lambdas capture it.
     */
    private static int executePlayerTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        boolean enabled = MessageSpyManager.toggleTargetSpy(staff.m_20148_(), target.m_20148_());
        String targetName = target.m_7755_().getString();
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aMessage Spy for §e" + targetName + "§a: §eEnabled"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cMessage Spy for §e" + targetName + "§c: §cDisabled"), false);
        }
        return 1;
    }

    /**
     * Unlike executePartyOff, toggling the all-parties flag off here leaves any per-party targets
     * in place, so those parties are still watched afterwards.
     */
    private static int executePartyToggleAll(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        boolean enabled = MessageSpyManager.toggleSpyAllParties(staff.m_20148_());
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aParty Chat Spy (All Parties): §eEnabled"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cParty Chat Spy (All Parties): §cDisabled"), false);
        }
        return 1;
    }

    private static int executePartyOn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        MessageSpyManager.setSpyAllParties(staff.m_20148_(), true);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§aParty Chat Spy (All Parties): §eEnabled"), false);
        return 1;
    }

    /**
     * setSpyAllParties(false) also drops the caller's per-party targets, so after this no party
     * chat is copied to the caller.
     */
    private static int executePartyOff(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        MessageSpyManager.setSpyAllParties(staff.m_20148_(), false);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§cParty Chat Spy: §cDisabled"), false);
        return 1;
    }

    /**
     * Handles any single word after "partychat" that is not the exact literal "on" or "off".
     * Lookup order: a party with that name, then the party of the player the query names. Example:
     * "/ms spy partychat Steve" with no party called Steve toggles whichever party Steve belongs
     * to.
     */
    private static int executePartyTarget(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer staff = ctx.getSource().m_81375_();
        MinecraftServer server = staff.m_20194_();
        String query = StringArgumentType.getString(ctx, "partyOrPlayer");

        // Literals are case-sensitive, so "ON" or "Off" arrive here as partyOrPlayer; these checks
        // route them to the same handlers as the literals.
        if ("on".equalsIgnoreCase(query)) return executePartyOn(ctx);
        if ("off".equalsIgnoreCase(query)) return executePartyOff(ctx);

        Party party = PartyManager.getPartyByName(server, query);
        if (party == null) {
            // If no party matched, the query goes to m_11255_, and a non-null player result is
            // mapped to a party through getPartyByPlayer using that player's UUID.
            ServerPlayer targetPlayer = server.m_6846_().m_11255_(query);
            if (targetPlayer != null) {
                party = PartyManager.getPartyByPlayer(server, targetPlayer.m_20148_());
            }
        }

        // A query that names neither a party nor a player in a party ends up here. The command
        // returns 0 and toggles nothing.
        if (party == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo party or party member found matching '" + query + "'."));
            return 0;
        }

        // The party's own name, not the query, is passed on, so asking by a player's name and by
        // the party's name toggle the same entry.
        String partyName = party.getName();
        boolean enabled = MessageSpyManager.toggleTargetPartySpy(staff.m_20148_(), partyName);
        if (enabled) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aParty Chat Spy for party §e" + partyName + "§a: §eEnabled"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§cParty Chat Spy for party §e" + partyName + "§c: §cDisabled"), false);
        }
        return 1;
    }
}
