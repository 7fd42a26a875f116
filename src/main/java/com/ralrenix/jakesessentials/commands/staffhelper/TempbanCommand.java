/*
 * Registers the staff ban, tempban and unban commands as brigadier nodes and carries out each one
 * against the server's user ban list and the mod's stored player data. A typed player string is
 * turned into a game profile by resolveProfile, which every handler calls first. For ban and
 * tempban, a player sender first gets a clickable prompt, and clicking it re-runs the command
 * through the confirm-reason branch. A non-player sender skips the prompt. Both paths end in one
 * shared "Directly" method that adds the ban entry, logs the punishment, saves the data, kicks the
 * target if online and may broadcast.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.StoredUserEntry;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

/**
 * Holds no state; every method is static, and the handlers return 1 on success and 0 after
 * reporting an error to the sender.
 */
public class TempbanCommand {

    /**
     * Builds "ban <player> <reason>", which prompts, beside "ban <player> confirm-reason
     * <reason>", which bans at once; the permission check on the root hides both branches from
     * senders who lack it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildBanNode() {
        return Commands.m_82127_("ban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.ban"))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            // Offers online player names plus offline names from stored player
                            // data, so targets who are not connected can still be completed.
                            List<String> suggestions = new ArrayList<>();
                            suggestions.addAll(ctx.getSource().m_5982_());
                            suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                            return SharedSuggestionProvider.m_82970_(suggestions, builder);
                        })
                        .then(Commands.m_82127_("confirm-reason")
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executeBanConfirm(ctx, StringArgumentType.getString(ctx, "reason")))))
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                .executes(ctx -> executeBanPrompt(ctx, StringArgumentType.getString(ctx, "reason")))));
    }

    /**
     * Same shape as the ban node but with a time argument before the reason;
     * StringArgumentType.string() takes one word or a quoted string, so "4d" fits without quotes.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildTempbanNode() {
        return Commands.m_82127_("tempban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.tempban"))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            suggestions.addAll(ctx.getSource().m_5982_());
                            suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                            return SharedSuggestionProvider.m_82970_(suggestions, builder);
                        })
                        .then(Commands.m_82129_("time", StringArgumentType.string())
                                .then(Commands.m_82127_("confirm-reason")
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(ctx -> executeTempbanConfirm(ctx, StringArgumentType.getString(ctx, "reason")))))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(ctx -> executeTempbanPrompt(ctx, StringArgumentType.getString(ctx, "reason"))))));
    }

    /**
     * Unban has no prompt step, and the reason is required because the only executing node sits
     * under it.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildUnbanNode() {
        return Commands.m_82127_("unban")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.unban"))
                .then(Commands.m_82129_("player", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            List<String> suggestions = new ArrayList<>();
                            var server = ctx.getSource().m_81377_();
                            if (server != null) {
                                try {
                                    // Fetches the getUser method of StoredUserEntry by name and
                                    // makes it accessible so each ban entry's profile can be read;
                                    // any failure here is swallowed and only the ban-list names
                                    // are lost.
                                    Method getUserMethod = StoredUserEntry.class.getDeclaredMethod("getUser");
                                    getUserMethod.setAccessible(true);
                                    for (UserBanListEntry entry : server.m_6846_().m_11295_().m_11395_()) {
                                        GameProfile profile = (GameProfile) getUserMethod.invoke(entry);
                                        if (profile != null && profile.getName() != null) {
                                            suggestions.add(profile.getName());
                                        }
                                    }
                                } catch (Exception e) {
                                    // Ignore reflection errors
                                }
                            }
                            // Offline names are added whether or not the ban-list lookup worked,
                            // so suggestions never come back empty just because reflection failed.
                            suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                            return SharedSuggestionProvider.m_82970_(suggestions, builder);
                        })
                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                .executes(TempbanCommand::executeUnban)));
    }

    /**
     * Tries sources in a fixed order and returns the first hit: an online player by name, then
     * stored player data by UUID or name, then the input parsed as a UUID, then a stored profile
     * looked up by name. It returns null only when the input is not a UUID and no source knows the
     * name.
     */
    private static GameProfile resolveProfile(MinecraftServer server, String input) {
        ServerPlayer onlinePlayer = server.m_6846_().m_11255_(input);
        if (onlinePlayer != null) {
            return onlinePlayer.m_36316_();
        }
        // A data record whose uuid field does not parse as a UUID is skipped, and the lookup falls
        // through to the later steps instead of failing.
        PlayerData data = PlayerDataManager.loadByUuidOrName(server, input);
        if (data != null) {
            try {
                UUID uuid = UUID.fromString(data.uuid);
                return new GameProfile(uuid, data.playerName);
            } catch (Exception e) {
                // Ignore and fallback
            }
        }
        // UUID.fromString throws IllegalArgumentException for non-UUID input, and the catch block
        // turns that into the by-name lookup.
        try {
            UUID uuid = UUID.fromString(input);
            GameProfile profile = server.m_129927_().m_11002_(uuid).orElse(null);
            if (profile != null) {
                return profile;
            }
            // An unknown but well-formed UUID still yields a profile, named "Unknown", so a player
            // who never joined can be banned by UUID; that name then appears in messages and in
            // the created data record.
            return new GameProfile(uuid, "Unknown");
        } catch (IllegalArgumentException ignored) {
            GameProfile profile = server.m_129927_().m_10996_(input).orElse(null);
            if (profile != null) {
                return profile;
            }
            return null;
        }
    }

    // ── Ban Prompt & Confirm ──

    private static int executeBanPrompt(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        var server = ctx.getSource().m_81377_();
        GameProfile profile = resolveProfile(server, targetName);

        if (profile == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer not found: " + targetName));
            return 0;
        }

        // Only a player can click the prompt, so any other sender, such as the console, goes
        // straight to the ban.
        if (ctx.getSource().m_81373_() instanceof ServerPlayer) {
            // The confirm command repeats the typed input, not the resolved name, which may be a
            // placeholder. Clicking it resolves the same player again before banning.
            String confirmCmd = "/jakesessentials staffhelper ban " + targetName + " confirm-reason " + reason;
            String rawMsg = "§6[StaffHelper] §aAre you sure you want to permanently ban §e" + profile.getName() + " §afor: §e" + reason + "§a? §e§n[Click to Confirm]";
            Component prompt = Component.m_237113_(rawMsg)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to confirm banning " + profile.getName()))));
            ctx.getSource().m_288197_(() -> prompt, false);
            return 1;
        } else {
            // Console bans apply at once with no confirmation.
            return executeBanDirectly(server, ctx.getSource(), profile, reason);
        }
    }

    /**
     * Resolves the player again from the typed string rather than reusing anything from the
     * prompt, so the result reflects the server's state at click time.
     */
    private static int executeBanConfirm(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");

        var server = ctx.getSource().m_81377_();
        GameProfile profile = resolveProfile(server, targetName);

        if (profile == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer not found: " + targetName));
            return 0;
        }

        return executeBanDirectly(server, ctx.getSource(), profile, reason);
    }

    private static int executeBanDirectly(MinecraftServer server, CommandSourceStack source, GameProfile profile, String reason) {
        UserBanList banList = server.m_6846_().m_11295_();
        Date created = new Date();
        String staffName = source.m_81368_();

        // A null expiry date marks the entry as permanent; the tempban path passes a real date in
        // this slot.
        UserBanListEntry entry = new UserBanListEntry(profile, created, staffName, null, reason);
        banList.m_11381_(entry);

        // The punishment is logged in the mod's own player data after the ban list entry is added,
        // and it is saved immediately; loadOrCreate makes a record for targets that have none.
        PlayerData targetData = PlayerDataManager.loadOrCreate(server, profile.getId(), profile.getName());
        targetData.addPunishment("Ban", "Permanent", reason, staffName);
        PlayerDataManager.save(server, targetData);

        // Only a target who is connected right now is kicked with the ban message; an offline
        // target is refused on their next login through the ban list entry.
        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(profile.getId());
        if (onlinePlayer != null) {
            onlinePlayer.f_8906_.m_9942_(Component.m_237113_("§cYou have been permanently banned!\n\n" + "§7Reason: §e" + reason + "\n\n" + "§7Banned by: §c" + staffName));
        }

        // The broadcast is controlled by a config flag; the ban itself is applied either way.
        if (StaffHelperConfig.COMMON.broadcastBan.get()) {
            server.m_6846_().m_240416_(Component.m_237113_("§c[StaffHelper] §e" + profile.getName() + " §chas been permanently banned for: §e" + reason), false);
        }

        return 1;
    }

    // ── Tempban Prompt & Confirm ──

    private static int executeTempbanPrompt(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");

        long durationMs = TimeHelper.parseTimeToMs(timeStr);
        // Any non-positive parse result is treated as an invalid format, so neither a zero-length
        // nor a negative ban can be created.
        if (durationMs <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0;
        }

        var server = ctx.getSource().m_81377_();
        GameProfile profile = resolveProfile(server, targetName);

        if (profile == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer not found: " + targetName));
            return 0;
        }

        if (ctx.getSource().m_81373_() instanceof ServerPlayer) {
            // The prompt shows the formatted duration, while the confirm command keeps the
            // original time string and the typed player so both are resolved again the same way.
            String timeFormatted = TimeHelper.formatRemainingTime(durationMs);
            String confirmCmd = "/jakesessentials staffhelper tempban " + targetName + " " + timeStr + " confirm-reason " + reason;
            String rawMsg = "§6[StaffHelper] §aAre you sure you want to tempban §e" + profile.getName() + " §afor §e" + timeFormatted + " §afor: §e" + reason + "§a? §e§n[Click to Confirm]";
            
            Component prompt = Component.m_237113_(rawMsg)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCmd))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to confirm tempbanning " + profile.getName()))));
            ctx.getSource().m_288197_(() -> prompt, false);
            return 1;
        } else {
            // The raw time string is passed along so the punishment log records what staff typed,
            // while durationMs drives the actual expiry.
            return executeTempbanDirectly(server, ctx.getSource(), profile, timeStr, durationMs, reason);
        }
    }

    private static int executeTempbanConfirm(CommandContext<CommandSourceStack> ctx, String reason) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        String timeStr = StringArgumentType.getString(ctx, "time");

        // The confirm path parses the time string again from its own arguments, since the prompt
        // passes only text through the clicked command.
        long durationMs = TimeHelper.parseTimeToMs(timeStr);
        if (durationMs <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§cInvalid time format! Use e.g. 1s, 1m, 1h, 4d, 1y"));
            return 0;
        }

        var server = ctx.getSource().m_81377_();
        GameProfile profile = resolveProfile(server, targetName);

        if (profile == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer not found: " + targetName));
            return 0;
        }

        return executeTempbanDirectly(server, ctx.getSource(), profile, timeStr, durationMs, reason);
    }

    private static int executeTempbanDirectly(MinecraftServer server, CommandSourceStack source, GameProfile profile, String timeStr, long durationMs, String reason) {
        UserBanList banList = server.m_6846_().m_11295_();
        Date created = new Date();
        // The expiry is counted from the moment of execution, not from the prompt; for example, a
        // durationMs of 3,600,000 gives an expiry exactly one hour after created.
        Date expires = new Date(created.getTime() + durationMs);
        String staffName = source.m_81368_();

        UserBanListEntry entry = new UserBanListEntry(profile, created, staffName, expires, reason);
        banList.m_11381_(entry);

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, profile.getId(), profile.getName());
        // The log stores the typed string, such as "4d", not the formatted duration shown to
        // players.
        targetData.addPunishment("Tempban", timeStr, reason, staffName);
        PlayerDataManager.save(server, targetData);

        // Formatted once and shared by the kick message and the broadcast, so both show the same
        // length.
        String timeFormatted = TimeHelper.formatRemainingTime(durationMs);

        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(profile.getId());
        if (onlinePlayer != null) {
            onlinePlayer.f_8906_.m_9942_(Component.m_237113_(
                    "§cYou have been temporarily banned!\n\n" +
                    "§7Reason: §e" + reason + "\n" +
                    "§7Expires in: §e" + timeFormatted + "\n\n" +
                    "§7Banned by: §c" + staffName));
        }

        // Uses its own config flag, separate from permanent bans, so the two broadcasts can be
        // switched independently.
        if (StaffHelperConfig.COMMON.broadcastTempban.get()) {
            server.m_6846_().m_240416_(Component.m_237113_(
                    "§c[StaffHelper] §e" + profile.getName() + " §chas been temporarily banned for §e" + timeFormatted + " §cfor: §e" + reason), false);
        }

        return 1;
    }

    private static int executeUnban(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        String targetName = StringArgumentType.getString(ctx, "player");
        String reason = StringArgumentType.getString(ctx, "reason");

        var server = ctx.getSource().m_81377_();
        GameProfile targetProfile = resolveProfile(server, targetName);

        if (targetProfile == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cPlayer not found: " + targetName));
            return 0;
        }

        UserBanList banList = server.m_6846_().m_11295_();
        // Checks membership before removing, so unbanning someone not on the list reports an error
        // and logs nothing.
        if (!banList.m_11406_(targetProfile)) {
            ctx.getSource().m_81352_(Component.m_237113_("§e" + targetProfile.getName() + " §cis not banned!"));
            return 0;
        }

        // Removes the entry matching the resolved profile; the history record is written only
        // after this succeeds.
        banList.m_11393_(targetProfile);

        PlayerData targetData = PlayerDataManager.loadOrCreate(server, targetProfile.getId(), targetProfile.getName());
        String staffName = ctx.getSource().m_81368_();
        // Recorded as an "Unban" entry with "N/A" in the duration slot, which keeps the punishment
        // history in the same four-field shape.
        targetData.addPunishment("Unban", "N/A", reason, staffName);
        PlayerDataManager.save(server, targetData);

        // Unlike bans and tempbans, the unban announcement has no config check and is always
        // broadcast.
        server.m_6846_().m_240416_(
                Component.m_237113_("§a[StaffHelper] §e" + targetProfile.getName() + " §ahas been unbanned by §e" + staffName + " §afor: §e" + reason), false);

        return 1;
    }
}
