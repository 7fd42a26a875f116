/*
 * Builds a staff command that takes one player name and prints that player's status report to the
 * command source as a series of separate chat lines. It resolves the player by exact online name
 * first, and otherwise through the stored-data lookup. Most fields come from the stored PlayerData
 * record. The exceptions are online status, the live part of playtime, and the ban state, which is
 * read from the server's own user ban list. The report ends with a clickable button that runs the
 * punishment-history command for the same name. It returns 1 when a record was found and 0
 * otherwise.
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

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

public class PlayerInfoCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // Only sources that pass the admin permission check see this node. The argument is a
        // single word, so names containing spaces cannot be entered.
        return Commands.m_82127_("player-info")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.player-info"))
            .then(Commands.m_82129_("player", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    List<String> suggestions = new ArrayList<>();
                    // Online names go in first and offline names from the data manager are
                    // appended after them. Both lists are passed together to the standard
                    // suggestion filter, which matches them against what has been typed so far.
                    suggestions.addAll(ctx.getSource().m_5982_());
                    suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                    return SharedSuggestionProvider.m_82970_(suggestions, builder);
                })
                .executes(PlayerInfoCommand::execute));
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = StringArgumentType.getString(ctx, "player");

        // An online match supplies its live UUID and current name to loadOrCreate. An offline name
        // falls through to loadByUuidOrName, which may return null.
        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        PlayerData targetData;
        if (targetPlayer != null) {
            targetData = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
        } else {
            targetData = PlayerDataManager.loadByUuidOrName(server, targetName);
        }

        // A null record means nothing is stored under that name or UUID. The error is sent and 0
        // is returned, so the command counts as failed and no report lines are printed.
        if (targetData == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo data found for player: " + targetName));
            return 0;
        }

        // Every report line is sent through a supplier lambda. Values used inside a lambda must be
        // effectively final, which is why later strings are copied into final locals before they
        // are sent.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6=== Player Info: §e" + targetData.playerName + " §6==="), false);

        // IGN & UUID
        Component ignLine = Component.m_237113_("§6IGN: §e").m_7220_(
            Component.m_237113_(targetData.playerName).m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, targetData.playerName))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to copy IGN")))
            )
        );
        // Clicking the name copies the plain IGN to the clipboard, without the colour codes used
        // in the label.
        ctx.getSource().m_288197_(() -> ignLine, false);

        Component uuidLine = Component.m_237113_("§6UUID: §e").m_7220_(
            Component.m_237113_(targetData.uuid).m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, targetData.uuid))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to copy UUID")))
            )
        );
        ctx.getSource().m_288197_(() -> uuidLine, false);

        // Online status
        boolean isOnline = (targetPlayer != null);
        if (isOnline) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6IsOnline: §aTrue"), false);
        } else {
            // "Never" is kept whenever lastOnline is 0 or negative. Such a value is treated as
            // never recorded.
            String lastOnlineStr = "Never";
            if (targetData.lastOnline > 0) {
                // Elapsed time since the last online timestamp. For example, a lastOnline of 90
                // minutes ago gives 5,400,000 ms, which is then handed to the time formatter.
                long agoMs = System.currentTimeMillis() - targetData.lastOnline;
                lastOnlineStr = TimeHelper.formatRemainingTime(agoMs) + " ago";
            }
            final String finalLastOnlineStr = lastOnlineStr;
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6IsOnline: §cFalse §7(§eLast Online: " + finalLastOnlineStr + "§7)"), false);
        }

        // First Joined
        String firstJoinedStr = "N/A";
        // The epoch-millisecond value is rendered in the server's default time zone as yyyy-MM-dd
        // HH:mm:ss, followed by the elapsed time. A value of 0 or less leaves "N/A".
        if (targetData.firstJoined > 0) {
            String formattedDate = Instant.ofEpochMilli(targetData.firstJoined)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            long agoMs = System.currentTimeMillis() - targetData.firstJoined;
            firstJoinedStr = formattedDate + " §7(§e" + TimeHelper.formatRemainingTime(agoMs) + " ago§7)";
        }
        final String finalFirstJoinedStr = firstJoinedStr;
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6First Joined: §e" + finalFirstJoinedStr), false);

        // Playtime
        long currentPlaytime = targetData.playTime;
        // While the player is online, time since lastLoginTime is added to the stored total. For
        // example, a stored 3,600,000 ms plus a login 600,000 ms ago shows 4,200,000 ms. An
        // offline player shows the stored value alone.
        if (isOnline && targetData.lastLoginTime > 0) {
            currentPlaytime += (System.currentTimeMillis() - targetData.lastLoginTime);
        }
        String playtimeStr = TimeHelper.formatRemainingTime(currentPlaytime);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6Playtime: §e" + playtimeStr), false);

        // Vanish
        boolean isVanished = targetData.vanished;
        // Vanish and fly come from the stored flags, not from any live player state.
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6IsVanished: " + (isVanished ? "§aTrue" : "§cFalse")), false);

        // Fly
        boolean isFlyEnabled = targetData.flyEnabled;
        ctx.getSource().m_288197_(() -> Component.m_237113_("§6/fly enabled: " + (isFlyEnabled ? "§aTrue" : "§cFalse")), false);

        // Banned check
        GameProfile profile = new GameProfile(UUID.fromString(targetData.uuid), targetData.playerName);
        UserBanList banList = server.m_6846_().m_11295_();
        if (banList.m_11406_(profile)) {
            UserBanListEntry entry = banList.m_11388_(profile);
            // A ban entry with no expiry date is reported as permanent. An expiry date that has
            // already passed, while the entry is still listed, is shown as "No (Expired)".
            if (entry != null && entry.m_10961_() != null) {
                long remaining = entry.m_10961_().getTime() - System.currentTimeMillis();
                if (remaining > 0) {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§6Banned: §cYes §7(§e" + TimeHelper.formatRemainingTime(remaining) + " remaining§7)"), false);
                } else {
                    ctx.getSource().m_288197_(() -> Component.m_237113_("§6Banned: §aNo §7(§eExpired§7)"), false);
                }
            } else {
                ctx.getSource().m_288197_(() -> Component.m_237113_("§6Banned: §cYes §7(§ePermanent§7)"), false);
            }
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Banned: §aNo"), false);
        }

        // Muted check
        if (targetData.isMuted()) {
            // Both the mute check and the remaining time are delegated to PlayerData.
            long remaining = targetData.getMuteTimeRemaining();
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Muted: §cYes §7(§e" + TimeHelper.formatRemainingTime(remaining) + " remaining§7)"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Muted: §aNo"), false);
        }

        // Frozen check
        if (targetData.frozenUntil == -1L) {
            // A frozenUntil of -1 is treated as an infinite freeze. A future timestamp is a timed
            // freeze. Any other value, including 0 or a time in the past, counts as not frozen.
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Frozen: §cYes §7(§eInfinite§7)"), false);
        } else if (targetData.frozenUntil > System.currentTimeMillis()) {
            long remaining = targetData.frozenUntil - System.currentTimeMillis();
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Frozen: §cYes §7(§e" + TimeHelper.formatRemainingTime(remaining) + " remaining§7)"), false);
        } else {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Frozen: §aNo"), false);
        }

        // Warnings Check
        long warnDurationMs = StaffHelperConfig.COMMON.warningDurationHours.get() * 60L * 60L * 1000L;
        List<PlayerData.PunishmentEntry> activeWarns = new ArrayList<>();
        long cutoff = System.currentTimeMillis() - warnDurationMs;
        for (PlayerData.PunishmentEntry entry : targetData.getPunishmentHistory()) {
            if ("Warn".equalsIgnoreCase(entry.action) && entry.timestamp > cutoff) {
                activeWarns.add(entry);
            }
        }

        if (!activeWarns.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§6Active Warnings:"), false);
            for (PlayerData.PunishmentEntry entry : activeWarns) {
                long ageMs = System.currentTimeMillis() - entry.timestamp;
                // Time left is the window minus the entry's age. For example, a 24-hour window and
                // a warning 6 hours old leave 18 hours. The line shows the entry's duration field
                // and its staff member, not its reason.
                long remainingMs = warnDurationMs - ageMs;
                String remainingStr = TimeHelper.formatRemainingTime(remainingMs);
                ctx.getSource().m_288197_(() -> Component.m_237113_("§7 - §c" + entry.duration + " §7(by §e" + entry.staffMember + "§7, expires in §e" + remainingStr + "§7)"), false);
            }
        }

        // Punishments interactive button
        Component historyBtn = Component.m_237113_("§6Punishments: ").m_7220_(
            Component.m_237113_("§b[Punishment History]").m_130938_(style -> style
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials staffhelper punishment-history " + targetData.playerName))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§eClick to view punishment history")))
            )
        );
        // The button runs the punishment-history command with the stored player name as the
        // sender.
        ctx.getSource().m_288197_(() -> historyBtn, false);

        // 1 signals success once every report line has been sent.
        return 1;
    }
}
