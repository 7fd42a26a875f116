/*
 * Registers the /broadcast and /bc staff commands, both routed to one executor that turns the rest
 * of the line into a server-wide chat announcement. The executor colours the text and fills the
 * configured format. It sends the result to every online player, can play a configured sound to
 * each of them, and then records who sent it. The disabled flag is read only when commands are
 * registered, so changing it takes effect at the next registration.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.JakesEssentials;
import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.logging.AuditLogger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.registries.ForgeRegistries;

public class BroadcastCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (StaffHelperConfig.COMMON.broadcastDisabled.get()) return;
        dispatcher.register(buildNode());
        dispatcher.register(buildBcNode());
    }

    /**
     * The greedy argument takes everything after the command word, spaces included, so "/bc
     * Restart in 5" yields the message "Restart in 5".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        return Commands.m_82127_("broadcast")
                .requires(Permissions::hasBroadcastPermission)
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(BroadcastCommand::executeBroadcast));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildBcNode() {
        return Commands.m_82127_("bc")
                .requires(Permissions::hasBroadcastPermission)
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(BroadcastCommand::executeBroadcast));
    }

    public static int executeBroadcast(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String rawInput = StringArgumentType.getString(ctx, "message");
        // Blank or whitespace-only input returns 0 without sending or logging anything.
        if (rawInput == null || rawInput.trim().isEmpty()) return 0;
        // Translate '&' color codes into section-sign formatting codes
        String coloredMessage = rawInput.replace('&', '§');

        // The %message% placeholder in the configured format receives the coloured text, so "&cHi"
        // arrives as "§cHi".
        Component broadcastComponent = MessageConfig.format(MessageConfig.COMMON.broadcastFormat, "%message%", coloredMessage);

        MinecraftServer server = ctx.getSource().m_81377_();
        server.m_6846_().m_240416_(broadcastComponent, false);

        if (StaffHelperConfig.COMMON.playBroadcastSound.get()) {
            // Sound errors are caught so they never block the announcement already sent; a
            // malformed id makes the ResourceLocation constructor throw and ends up here.
            try {
                String soundId = StaffHelperConfig.COMMON.broadcastSoundResource.get();
                ResourceLocation soundLoc = new ResourceLocation(soundId);
                SoundEvent soundEvent = ForgeRegistries.SOUND_EVENTS.getValue(soundLoc);
                // An id that parses but names no registered sound falls back to a built-in sound
                // instead of skipping playback.
                if (soundEvent == null) soundEvent = SoundEvents.f_12216_.m_203334_();

                float volume = StaffHelperConfig.COMMON.broadcastSoundVolume.get().floatValue();
                float pitch = StaffHelperConfig.COMMON.broadcastSoundPitch.get().floatValue();
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    player.m_6330_(soundEvent, SoundSource.MASTER, volume, pitch);
                }
            } catch (Exception e) {
                JakesEssentials.LOGGER.error("Failed to play broadcast notification sound", e);
            }
        }

        // The audit entry keeps the raw text with its '&' codes; a source that is not a player,
        // such as the console, goes to the mod log instead.
        ServerPlayer staffPlayer = ctx.getSource().m_81373_() instanceof ServerPlayer p ? p : null;
        if (staffPlayer != null) {
            AuditLogger.log(staffPlayer, "Broadcast: " + rawInput);
        } else {
            JakesEssentials.LOGGER.info("[Broadcast] Server Console: " + rawInput);
        }

        return 1;
    }
}
