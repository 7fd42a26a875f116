/*
 * Replaces the built-in private message and reply commands with versions that check mutes, hide
 * vanished targets and call a message-spy hook. register removes the existing msg, w, tell, reply
 * and r root entries, then installs new nodes from buildMsgNode and buildReplyNode. Both execute
 * paths end in sendMessage. sendMessage shows the text to both players and writes the shared reply
 * map, which executeReply later reads to find whom to answer.
 */
package com.ralrenix.jakesessentials.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.VanishManager;
import com.ralrenix.jakesessentials.messagespy.MessageSpyManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class MsgCommand {

    /**
     * Maps a player's UUID to the UUID of the player they last exchanged a private message with.
     * Entries are only ever added or overwritten, never removed, so the stored partner may be
     * offline when it is read. The synchronized wrapper makes each single get or put atomic.
     */
    private static final Map<UUID, UUID> REPLY_MAP = Collections.synchronizedMap(new HashMap<>());

    /**
     * Lets other code choose whom the recipient's next reply goes to, through the same map that
     * sendMessage writes.
     */
    public static void setReplyTarget(UUID recipient, UUID sender) { REPLY_MAP.put(recipient, sender); }
    public static UUID getReplyTarget(UUID recipient) { return REPLY_MAP.get(recipient); }

    /**
     * Nothing is removed or registered unless the msgDisabled setting is false, so otherwise the
     * server's own commands stay. The unregister calls must run before the register calls so the
     * new literals replace the existing root children of the same name rather than being folded
     * into them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (!StaffHelperConfig.COMMON.msgDisabled.get()) {
            unregisterCommand(dispatcher, "msg");
            unregisterCommand(dispatcher, "w");
            unregisterCommand(dispatcher, "tell");
            unregisterCommand(dispatcher, "reply");
            unregisterCommand(dispatcher, "r");

            dispatcher.register(buildMsgNode("msg"));
            dispatcher.register(buildMsgNode("w"));
            dispatcher.register(buildMsgNode("tell"));

            dispatcher.register(buildReplyNode("reply"));
            dispatcher.register(buildReplyNode("r"));
        }
    }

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
        } catch (Exception ignored) {}
    }

    /**
     * Builds literal, then player, then message. The message argument is greedy, so it takes the
     * rest of the line including spaces. Only sources that pass the jakesessentials.msg player
     * permission can use it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildMsgNode(String literal) {
        return Commands.m_82127_(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.msg"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(MsgCommand::executeMsg)));
    }

    /**
     * Reply takes only the greedy message; the target is read from the reply map when the command
     * runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildReplyNode(String literal) {
        return Commands.m_82127_(literal)
                .requires(src -> Permissions.player(src, "jakesessentials.msg"))
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(MsgCommand::executeReply));
    }

    /**
     * Returns 1 when the message is delivered, and 0 after sending an error. The mute check runs
     * before the vanish check, so a muted sender hears about the mute even when the target is
     * hidden.
     */
    private static int executeMsg(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        String message = StringArgumentType.getString(ctx, "message");

        // Check if sender is muted
        PlayerData data = PlayerDataManager.loadOrCreate(sender.m_20194_(), sender.m_20148_(), sender.m_7755_().getString());
        if (data.isMuted()) {
            src.m_81352_(Component.m_237113_("§cYou are muted and cannot send messages."));
            return 0;
        }

        // Vanished targets are reported as not found to senders without the vanish see permission.
        if (VanishManager.isVanished(target.m_20148_()) && !Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2)) {
            src.m_81352_(Component.m_237113_("§cPlayer not found."));
            return 0;
        }

        sendMessage(sender, target, message);
        return 1;
    }

    /**
     * Unlike executeMsg, a muted sender may still reply when allowReplyWhileMuted is on. The
     * checks run in order: mute, no stored partner, then partner offline. Each failed check sends
     * its own error and returns 0.
     */
    private static int executeReply(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        String message = StringArgumentType.getString(ctx, "message");

        PlayerData data = PlayerDataManager.loadOrCreate(sender.m_20194_(), sender.m_20148_(), sender.m_7755_().getString());
        if (data.isMuted() && !StaffHelperConfig.COMMON.allowReplyWhileMuted.get()) {
            src.m_81352_(Component.m_237113_("§cYou are muted and cannot use reply."));
            return 0;
        }

        UUID targetUUID = REPLY_MAP.get(sender.m_20148_());
        if (targetUUID == null) {
            src.m_81352_(Component.m_237113_("§cYou have no one to reply to."));
            return 0;
        }

        // The stored UUID is looked up among the server's players, and a null result is reported
        // as the partner being offline.
        ServerPlayer target = sender.m_20194_().m_6846_().m_11259_(targetUUID);
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cThat player is no longer online."));
            return 0;
        }

        sendMessage(sender, target, message);
        return 1;
    }

    private static void sendMessage(ServerPlayer sender, ServerPlayer target, String message) {
        sender.m_213846_(Component.m_237113_("§7[me -> " + target.m_7755_().getString() + "] " + message));
        target.m_213846_(Component.m_237113_("§7[" + sender.m_7755_().getString() + " -> me] " + message));

        // Both directions are recorded so either player can answer with reply. After A messages B,
        // B's entry points to A and A's points to B, overwriting any earlier partner.
        REPLY_MAP.put(target.m_20148_(), sender.m_20148_());
        REPLY_MAP.put(sender.m_20148_(), target.m_20148_());

        // The spy hook runs after delivery on every sending path, replies included.
        MessageSpyManager.onPrivateMessageSent(sender.m_20194_(), sender, target, message);
    }
}
