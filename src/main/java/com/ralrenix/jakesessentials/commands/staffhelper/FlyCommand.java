/*
 * Toggles a player's flight and persists the setting as PlayerData.flyEnabled through
 * PlayerDataManager. The self and online-target paths load the record, flip the stored flag, apply
 * it to the live player through toggleFlight, then save; the offline path only flips and saves the
 * stored flag, since there is no player object to update. Tab completion merges online names with
 * stored offline names, and the permission for each kind of target is checked at run time rather
 * than on the argument node.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers /fly — toggle flight.
 * Can target self (if permission) or other online/offline players (if permission).
 *
 * Permission nodes:
 *   jakesessentials.fly              — toggle own flight
 *   jakesessentials.fly.others       — toggle flight for other online players
 *   jakesessentials.fly.others.offline — toggle flight for offline players
 */
public class FlyCommand {

    /**
     * The player argument has no requires of its own, so anyone passing the root check reaches
     * executeOthers, which decides per target whether the online or offline node is needed.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("fly")
                .requires(src -> Permissions.admin(src, "jakesessentials.fly")
                        || Permissions.admin(src, "jakesessentials.fly.others")
                        || Permissions.admin(src, "jakesessentials.fly.others.offline")
                        || Permissions.admin(src, "jakesessentials.others"))
                .executes(ctx -> executeSelf(ctx))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            suggestions.addAll(ctx.getSource().m_5982_()); // Online players
                            suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_())); // Offline players
                            return SharedSuggestionProvider.m_82970_(suggestions, builder);
                        })
                        .executes(ctx -> executeOthers(ctx)));
    }

    /**
     * The new state is the inverse of the stored flag, not of the player's current abilities, so
     * the record decides: stored false yields true. Non-player sources get an error and 0.
     */
    private static int executeSelf(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            MinecraftServer server = ctx.getSource().m_81377_();
            PlayerData data = PlayerDataManager.loadOrCreate(server, player.m_20148_(), player.m_7755_().getString());
            
            boolean newState = !data.flyEnabled;
            toggleFlight(player, data, newState);
            // Saved after toggleFlight so the written record carries the updated flag.
            PlayerDataManager.save(server, data);

            ctx.getSource().m_288197_(() -> MessageConfig.format(newState ? MessageConfig.COMMON.flyEnabled : MessageConfig.COMMON.flyDisabled), false);
            return 1;
        } else {
            ctx.getSource().m_81352_(Component.m_237113_("§cThis command can only be executed by a player!"));
            return 0;
        }
    }

    /**
     * The name is looked up among online players first; a null result is treated as offline and
     * falls through to stored data by name or UUID.
     */
    private static int executeOthers(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = StringArgumentType.getString(ctx, "player");
        
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        // Reference comparison with the source's entity; naming yourself routes to executeSelf, so
        // no others permission is needed and the self message is sent.
        boolean isSelf = targetPlayer != null && targetPlayer == ctx.getSource().m_81373_();

        if (isSelf) {
            return executeSelf(ctx);
        }

        if (targetPlayer != null) {
            // Target is online
            boolean canFlyOthers = Permissions.admin(ctx.getSource(), "jakesessentials.fly.others")
                                || Permissions.admin(ctx.getSource(), "jakesessentials.others");
            if (!canFlyOthers) {
                ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to toggle flight for online players!"));
                return 0;
            }

            PlayerData data = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
            boolean newState = !data.flyEnabled;
            toggleFlight(targetPlayer, data, newState);
            PlayerDataManager.save(server, data);

            targetPlayer.m_213846_(MessageConfig.format(newState ? MessageConfig.COMMON.flyEnabledStaff : MessageConfig.COMMON.flyDisabledStaff));
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.flyToggledOthers,
                    "%target%", targetPlayer.m_7755_().getString(), "%state%", newState ? "Enabled" : "Disabled"), true);
        } else {
            // Target is offline
            boolean canFlyOffline = Permissions.admin(ctx.getSource(), "jakesessentials.fly.others.offline")
                                 || Permissions.admin(ctx.getSource(), "jakesessentials.others");
            if (!canFlyOffline) {
                ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have permission to toggle flight for offline players!"));
                return 0;
            }

            // May return null when nothing is stored under that name or UUID, which is reported as
            // an error.
            PlayerData data = PlayerDataManager.loadByUuidOrName(server, targetName);
            if (data == null) {
                ctx.getSource().m_81352_(Component.m_237113_("§cNo data found for player: " + targetName));
                return 0;
            }

            boolean newState = !data.flyEnabled;
            // Only the stored flag changes here; toggleFlight is skipped because there is no
            // online player to apply abilities to.
            data.flyEnabled = newState;
            PlayerDataManager.save(server, data);

            // Uses the stored playerName rather than the typed argument, so the message shows the
            // recorded name.
            ctx.getSource().m_288197_(() -> MessageConfig.format(MessageConfig.COMMON.flyToggledOthers,
                    "%target%", data.playerName, "%state%", newState ? "Enabled" : "Disabled"), true);
        }

        return 1;
    }

    /**
     * Writes the flag to the record and to the live player's abilities, then pushes the change;
     * callers must still save the record themselves.
     */
    private static void toggleFlight(ServerPlayer player, PlayerData data, boolean state) {
        data.flyEnabled = state;
        // Set local ability fields directly in vanilla
        player.m_150110_().f_35936_ = state;
        if (!state) {
            player.m_150110_().f_35935_ = false; // stop flying if disabled
        }
        player.m_6885_(); // sync client
    }
}
