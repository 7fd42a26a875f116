/*
 * Toggles a player between Spectator and the mode they had before, remembering that earlier mode
 * per player UUID in a static map. Entering Spectator stores the current mode, and leaving
 * restores it and removes the entry. Both directions send feedback to the caller and write an
 * audit entry. The same handler serves /spectate and its /spec alias.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.logging.AuditLogger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * /spectate (or /spec) <br/>
 * Toggles the player's game type between their previous game mode and Spectator mode.
 */
public class SpectateCommand {

    /**
     * Concurrent map keyed by player UUID. It is held in memory only, so stored modes are lost
     * when the server restarts.
     */
    private static final Map<UUID, GameType> PREVIOUS_GAMEMODES = new ConcurrentHashMap<>();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        // Returning early here lets this class be registered on its own while still honouring the
        // disabled flag.
        if (StaffHelperConfig.COMMON.spectateDisabled.get()) {
            return;
        }

        dispatcher.register(buildNode());
        dispatcher.register(buildSpecNode());
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {

        return Commands.m_82127_("spectate")
                .requires(Permissions::hasSpectatePermission)
                .executes(SpectateCommand::executeToggle);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildSpecNode() {

        return Commands.m_82127_("spec")
                .requires(Permissions::hasSpectatePermission)
                .executes(SpectateCommand::executeToggle);
    }

    private static int executeToggle(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {

        ServerPlayer player = ctx.getSource().m_81375_();
        GameType currentMode = player.f_8941_.m_9290_();

        if (currentMode == GameType.SPECTATOR) {
            // A player who reached Spectator without this command has no stored mode, so they are
            // put back into Survival.
            GameType restoredMode = PREVIOUS_GAMEMODES.getOrDefault(player.m_20148_(), GameType.SURVIVAL);
            player.m_143403_(restoredMode);
            // The entry is dropped after the restore so a later toggle stores a fresh mode.
            PREVIOUS_GAMEMODES.remove(player.m_20148_());

            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.spectateDisabled,
                    "%mode%", restoredMode.m_46405_().toUpperCase()
            ), false);

            AuditLogger.log(player, "Spectate Mode Disabled (Restored " + restoredMode.m_46405_() + ")");
        } else {
            // The mode is stored before switching, since after the switch the current mode is
            // already Spectator.
            PREVIOUS_GAMEMODES.put(player.m_20148_(), currentMode);
            player.m_143403_(GameType.SPECTATOR);

            ctx.getSource().m_288197_(() -> MessageConfig.format(
                    MessageConfig.COMMON.spectateEnabled
            ), false);

            AuditLogger.log(player, "Spectate Mode Enabled");
        }

        return 1;
    }
}
