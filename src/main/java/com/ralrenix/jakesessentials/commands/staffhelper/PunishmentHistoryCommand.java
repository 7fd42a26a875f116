/*
 * Registers a staff command that lists a player's stored punishment history and can clear entries,
 * either for one player or for every stored player file. Listing and single-player clearing
 * resolve the target as the player-info command does: exact online name first, then the stored
 * lookup. Clearing runs through clearData, which removes all entries, or only those before or
 * after a cutoff of now minus a parsed duration. The caller is then responsible for saving the
 * changed record. The global clear walks the playerdata folder under the world's
 * serverconfig/JakesEssentials directory and saves only the records that actually changed.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.PlayerData;
import com.ralrenix.jakesessentials.PlayerDataManager;
import com.ralrenix.jakesessentials.TimeHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PunishmentHistoryCommand {

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // The clear branches directly under the literal act on every stored player and pass a null
        // name. The same branches under the player argument act on that player alone. Each clear
        // branch needs an extra permission on top of the one for viewing.
        return Commands.m_82127_("punishment-history")
            .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history"))
            .then(Commands.m_82127_("clear")
                .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history.clear"))
                .then(Commands.m_82127_("all").executes(ctx -> executeClear(ctx, null, "all", null)))
                .then(Commands.m_82129_("time", StringArgumentType.word())
                    .then(Commands.m_82127_("before").executes(ctx -> executeClear(ctx, null, StringArgumentType.getString(ctx, "time"), "before")))
                    .then(Commands.m_82127_("after").executes(ctx -> executeClear(ctx, null, StringArgumentType.getString(ctx, "time"), "after")))))
            .then(Commands.m_82129_("player", StringArgumentType.word())
                .suggests((ctx, builder) -> {
                    List<String> suggestions = new ArrayList<>();
                    suggestions.addAll(ctx.getSource().m_5982_());
                    suggestions.addAll(PlayerDataManager.getOfflinePlayerSuggestions(ctx.getSource().m_81377_()));
                    return SharedSuggestionProvider.m_82970_(suggestions, builder);
                })
                .executes(PunishmentHistoryCommand::execute)
                .then(Commands.m_82127_("clear")
                    .requires(src -> Permissions.admin(src, "jakesessentials.staffhelper.punishment-history.clear"))
                    .then(Commands.m_82127_("all").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), "all", null)))
                    .then(Commands.m_82129_("time", StringArgumentType.word())
                        .then(Commands.m_82127_("before").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "time"), "before")))
                        .then(Commands.m_82127_("after").executes(ctx -> executeClear(ctx, StringArgumentType.getString(ctx, "player"), StringArgumentType.getString(ctx, "time"), "after")))))
            );
    }

    private static int execute(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        MinecraftServer server = ctx.getSource().m_81377_();
        String targetName = StringArgumentType.getString(ctx, "player");

        ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetName);
        PlayerData targetData;
        if (targetPlayer != null) {
            targetData = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
        } else {
            targetData = PlayerDataManager.loadByUuidOrName(server, targetName);
        }

        if (targetData == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cNo data found for player: " + targetName));
            return 0;
        }

        // Entries are printed in the list's own order, one message per entry.
        List<PlayerData.PunishmentEntry> history = targetData.getPunishmentHistory();
        if (history.isEmpty()) {
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aNo punishments recorded for §e" + targetData.playerName), false);
            return 1;
        }

        ctx.getSource().m_288197_(() -> Component.m_237113_("§6=== Punishment History for §e" + targetData.playerName + " §6==="), false);

        for (PlayerData.PunishmentEntry entry : history) {
            StringBuilder sb = new StringBuilder();
            // Each line shows date, action, duration and staff member separated by bars. The
            // reason is appended only when it is neither null nor empty.
            sb.append(String.format("§e%s §7| §c%s §7| §6%s §7| §e%s", entry.dateTime, entry.action, entry.duration, entry.staffMember));
            if (entry.reason != null && !entry.reason.isEmpty()) {
                sb.append(" §7| §d").append(entry.reason);
            }
            
            String line = sb.toString();
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        }

        return 1;
    }

    /**
     * mode is either "all" or a duration string, and relation is "before", "after", or null when
     * mode is "all". A null targetPlayerName selects the global clear.
     */
    private static int executeClear(CommandContext<CommandSourceStack> ctx, String targetPlayerName, String mode, String relation) {
        MinecraftServer server = ctx.getSource().m_81377_();
        
        if (!"all".equalsIgnoreCase(mode)) {
            // The duration is validated here first, so a malformed value fails before any record
            // is loaded or written. A negative result from the parser is treated as invalid.
            long durationMs = TimeHelper.parseTimeToMs(mode);
            if (durationMs < 0) {
                ctx.getSource().m_81352_(Component.m_237113_("§cInvalid duration format. Use e.g. 30d, 12h, 45m."));
                return 0;
            }
        }

        if (targetPlayerName != null) {
            ServerPlayer targetPlayer = server.m_6846_().m_11255_(targetPlayerName);
            PlayerData targetData;
            if (targetPlayer != null) {
                targetData = PlayerDataManager.loadOrCreate(server, targetPlayer.m_20148_(), targetPlayer.m_7755_().getString());
            } else {
                targetData = PlayerDataManager.loadByUuidOrName(server, targetPlayerName);
            }

            if (targetData == null) {
                ctx.getSource().m_81352_(Component.m_237113_("§cNo data found for player: " + targetPlayerName));
                return 0;
            }

            int cleared = clearData(targetData, mode, relation);
            // The record is saved after clearing even when no entries were removed.
            PlayerDataManager.save(server, targetData);
            // Unlike the report lines, this result is sent with the flag set to true.
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aCleared " + cleared + " punishment history entries for §e" + targetData.playerName), true);
            return 1;
        } else {
            int totalCleared = 0;
            int totalPlayersAffected = 0;
            try {
                Path dir = server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve("JakesEssentials").resolve("playerdata");
                if (Files.exists(dir)) {
                    try (Stream<Path> files = Files.list(dir)) {
                        // Only .json files are kept, and they are collected into a list so the
                        // directory stream can be closed by try-with-resources once the loop is
                        // done.
                        List<Path> jsonFiles = files.filter(file -> file.toString().endsWith(".json")).collect(Collectors.toList());
                        for (Path path : jsonFiles) {
                            // The file name with ".json" removed becomes the lookup key. Every
                            // occurrence of ".json" is stripped, not just the trailing one.
                            String uuidStr = path.getFileName().toString().replace(".json", "");
                            PlayerData data = PlayerDataManager.loadByUuidOrName(server, uuidStr);
                            if (data != null) {
                                int cleared = clearData(data, mode, relation);
                                // Records where nothing was removed are not saved and are not
                                // counted among the affected players.
                                if (cleared > 0) {
                                    PlayerDataManager.save(server, data);
                                    totalCleared += cleared;
                                    totalPlayersAffected++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during the walk aborts the clear with its message. Records that
                // were already saved before the failure keep their changes.
                ctx.getSource().m_81352_(Component.m_237113_("§cFailed to clear global punishment history: " + e.getMessage()));
                return 0;
            }
            
            final int finalCleared = totalCleared;
            final int finalAffected = totalPlayersAffected;
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aGlobally cleared " + finalCleared + " punishment history entries across " + finalAffected + " players."), true);
            return 1;
        }
    }

    /**
     * Returns how many entries were removed from the record's history list. The list is changed in
     * place and is not saved here.
     */
    private static int clearData(PlayerData data, String mode, String relation) {
        if ("all".equalsIgnoreCase(mode)) {
            int size = data.getPunishmentHistory().size();
            data.getPunishmentHistory().clear();
            return size;
        }

        long durationMs = TimeHelper.parseTimeToMs(mode);
        // A duration that fails to parse removes nothing and returns 0.
        if (durationMs < 0) return 0;

        long now = System.currentTimeMillis();
        // If mode parses to 2,592,000,000 ms, the cutoff is 30 days before now. "before" removes
        // entries stamped earlier than the cutoff, and "after" removes those at or after it. Any
        // other relation removes nothing.
        long cutoff = now - durationMs;

        int initialSize = data.getPunishmentHistory().size();

        if ("before".equalsIgnoreCase(relation)) {
            data.getPunishmentHistory().removeIf(entry -> entry.timestamp < cutoff);
        } else if ("after".equalsIgnoreCase(relation)) {
            data.getPunishmentHistory().removeIf(entry -> entry.timestamp >= cutoff);
        }

        // The count is the difference between the list sizes before and after removal.
        return initialSize - data.getPunishmentHistory().size();
    }
}
