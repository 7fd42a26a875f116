/*
 * Takes over the "nickname" and "nick" commands, unless config disables them, and gives both names
 * identical trees. The bare command shows the caller's nickname. One argument sets or clears the
 * caller's own nickname. Two arguments set another player's nickname, online or offline. Nicknames
 * are stored raw in PlayerData, with '&' turned into '§' only when shown in messages. "off",
 * "clear" and "reset" in any case mean clear. For an online player, each change is saved, the
 * display name is refreshed, and a display-name update packet goes to every player. For an offline
 * player, only the saved data changes.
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class NicknameCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // When disabled, any existing nickname or nick commands are left in place.
        if (StaffHelperConfig.COMMON.nicknameDisabled.get()) {
            return;
        }

        // Remove conflicting commands before registering ours
        unregisterCommand(dispatcher, "nickname");
        // Brigadier's register merges into an existing node with the same literal, keeping that
        // node's requirement and its other children. So the old nodes are removed first to leave
        // only this tree.
        unregisterCommand(dispatcher, "nick");

        // Each name gets its own separately built node tree.
        dispatcher.register(buildNode("nickname"));
        dispatcher.register(buildNode("nick"));
    }

    /**
     * Removes an existing command from the Brigadier CommandDispatcher tree so we can take it over.
     * Uses reflection to access the private children map of CommandNode.
     */
    @SuppressWarnings("unchecked")
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        // The root keeps its children in the children map and also indexes them in separate
        // literals and arguments maps, so the name is removed from all three. Removing an absent
        // name changes nothing. If any step throws, for example because a field is not found, the
        // rest is skipped and register then merges into whatever node remains.
        try {
            // Walk the dispatcher's root node tree to find and remove the conflicting command.
            // Brigadier's CommandDispatcher exposes root via getRoot().
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();
            // Use reflection to access the private 'children' map in CommandNode
            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            children.remove(name);
            // Also remove from 'literals' map
            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);
            // Also remove from 'arguments' map
            Field argumentsField = CommandNode.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);
            arguments.remove(name);
        } catch (Exception e) {
            // Unregistration failed — this is non-fatal and ignored
        }
    }

    /**
     * The requirement admits either permission, so the command is visible to anyone who can nick
     * themselves or others. Each executor then checks the specific permission it needs. The
     * nickname argument is a single word or a quoted string. The player argument is a single
     * unquoted word.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String literal) {
        return Commands.m_82127_(literal)
                .requires(src -> Permissions.hasNicknamePermission(src) || Permissions.hasNicknameOthersPermission(src))
                .executes(NicknameCommand::executeSelfInfo)
                .then(Commands.m_82129_("nickname", StringArgumentType.string())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82967_(new String[]{"off", "clear", "reset"}, builder))
                        .executes(NicknameCommand::executeSetSelf)
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Online and offline name lists are joined without removing
                                    // duplicates.
                                    List<String> allSuggestions = new ArrayList<>();
                                    // Add online players
                                    allSuggestions.addAll(ctx.getSource().m_5982_());
                                    // Add offline players
                                    allSuggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                                    return SharedSuggestionProvider.m_82970_(allSuggestions, builder);
                                })
                                .executes(NicknameCommand::executeSetOthers)));
    }

    private static int executeSelfInfo(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Console has no nickname of its own, so the bare form is rejected for it.
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cConsole usage: /nickname <nickname|off> <player>"));
            return 0;
        }

        if (!Permissions.hasNicknamePermission(ctx.getSource())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to use /nickname."));
            return 0;
        }

        MinecraftServer server = ctx.getSource().m_81377_();
        // The record is created when the player has none, so a missing file reads as "no
        // nickname".
        PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());

        // An empty stored nickname is treated the same as null.
        if (data.nickname != null && !data.nickname.isEmpty()) {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameCurrentSelf, "%nickname%", data.nickname.replace('&', '§')), false);
        } else {
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameNoNickSelf), false);
        }

        return 1;
    }

    private static int executeSetSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) {
            ctx.getSource().m_81352_(Component.m_237113_("§cConsole must specify a player: /nickname <nickname|off> <player>"));
            return 0;
        }

        if (!Permissions.hasNicknamePermission(ctx.getSource())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to change your nickname!"));
            return 0;
        }

        MinecraftServer server = ctx.getSource().m_81377_();
        String nickArg = StringArgumentType.getString(ctx, "nickname");
        PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());

        // The clear words match in any case, so "OFF" also clears, and no one can set one of these
        // words as a nickname.
        if ("off".equalsIgnoreCase(nickArg) || "clear".equalsIgnoreCase(nickArg) || "reset".equalsIgnoreCase(nickArg)) {
            data.nickname = null;
            PlayerDataManager.save(server, data);
            // The nickname is saved before the display name is refreshed, and the refresh happens
            // before the packet is built, so other players' clients receive the new name.
            player.refreshDisplayName();
            server.m_6846_().m_11268_(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedSelf), false);
        } else {
            // The nickname is stored with its '&' codes intact; only the feedback message converts
            // them.
            data.nickname = nickArg;
            PlayerDataManager.save(server, data);
            player.refreshDisplayName();
            server.m_6846_().m_11268_(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, player));
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetSelf, "%nickname%", nickArg.replace('&', '§')), false);
        }
        return 1;
    }

    /**
     * Runs for the two-argument form. It first detects a caller naming themselves, then handles an
     * online target, then falls back to saved data for an offline name.
     */
    private static int executeSetOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        String nickArg = StringArgumentType.getString(ctx, "nickname");
        String targetName = StringArgumentType.getString(ctx, "player");

        ServerPlayer srcPlayer = ctx.getSource().m_81373_() instanceof ServerPlayer p ? p : null;
        // The target is looked up by name among online players and is null when that player is
        // offline.
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);

        // Check if this is a self-reference (using your name instead of "/nickname <nick>")
        boolean isSelf = (srcPlayer != null && targetPlayer != null && srcPlayer.m_20148_().equals(targetPlayer.m_20148_()))
                      || (srcPlayer != null && targetName.equalsIgnoreCase(srcPlayer.m_7755_().getString()));

        if (isSelf) {
            // Treat as self-nickname: use executeSetSelf instead
            return executeSetSelf(ctx);
        }

        // Otherwise it's setting someone else's nickname
        if (!Permissions.hasNicknameOthersPermission(ctx.getSource())) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to set nicknames for other players!"));
            return 0;
        }

        if (targetPlayer != null) {
            PlayerData data = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
            
            if ("off".equalsIgnoreCase(nickArg) || "clear".equalsIgnoreCase(nickArg) || "reset".equalsIgnoreCase(nickArg)) {
                data.nickname = null;
                PlayerDataManager.save(server, data);
                targetPlayer.refreshDisplayName();
                server.m_6846_().m_11268_(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, targetPlayer));
                // Feedback uses the flag set to true, and the target is sent the same message they
                // would get for changing their own nickname.
                ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedOthers, "%target%", targetPlayer.m_7755_().getString()), true);
                targetPlayer.m_213846_(MessageConfig.format(MessageConfig.COMMON.nicknameClearedSelf));
            } else {
                data.nickname = nickArg;
                PlayerDataManager.save(server, data);
                targetPlayer.refreshDisplayName();
                server.m_6846_().m_11268_(new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.Action.UPDATE_DISPLAY_NAME, targetPlayer));
                ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetOthers, "%target%", targetPlayer.m_7755_().getString(), "%nickname%", nickArg.replace('&', '§')), true);
                targetPlayer.m_213846_(MessageConfig.format(MessageConfig.COMMON.nicknameSetSelf, "%nickname%", nickArg.replace('&', '§')));
            }
        } else {
            // Find offline player data by UUID or name
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data == null) {
                ctx.getSource().m_81352_(Component.m_237113_("§cNo player data found for: " + targetName));
                return 0;
            }

            if ("off".equalsIgnoreCase(nickArg) || "clear".equalsIgnoreCase(nickArg) || "reset".equalsIgnoreCase(nickArg)) {
                data.nickname = null;
                PlayerDataManager.save(server, data);
                // Offline changes are only saved, with no refresh or packet, and the messages use
                // the stored player name rather than the typed one.
                ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameClearedOthers, "%target%", data.playerName), true);
            } else {
                data.nickname = nickArg;
                PlayerDataManager.save(server, data);
                ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.nicknameSetOthers, "%target%", data.playerName, "%nickname%", nickArg.replace('&', '§')), true);
            }
        }
        return 1;
    }
}
