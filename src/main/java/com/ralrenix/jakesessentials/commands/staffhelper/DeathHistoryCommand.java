/*
 * Builds the /deathhistory command and its /dh alias, which let admins list, inspect and restore a
 * player's recorded deaths and purge old records, all through DeathHistoryManager. The node's
 * requirement checks both the permission and the death-history logging switch, so with logging off
 * the whole tree is unavailable even to admins. list and view take a plain name string, so they
 * also work for offline players. The restore branches take an online player and write straight
 * into that player's inventory or experience. Records are addressed by a player name together with
 * the numeric id that list prints.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.ralrenix.jakesessentials.LoggingConfig;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.deathhistory.DeathHistoryManager;
import com.ralrenix.jakesessentials.deathhistory.DeathHistoryMenuProvider;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class DeathHistoryCommand {

    /**
     * Permission node checked together with admin status for every subcommand of both aliases.
     */
    public static final String PERMISSION = "jakesessentials.deathhistory";

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildNode("deathhistory"));
        // Both aliases are built from the same tree, so any change to buildNode applies to each.
        dispatcher.register(buildNode("dh"));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode(String name) {
        return Commands.m_82127_(name)
                .requires(src -> Permissions.admin(src, PERMISSION) && LoggingConfig.COMMON.deathHistoryLoggingEnabled.get())
                .then(Commands.m_82127_("list")
                        .then(Commands.m_82129_("player", StringArgumentType.string())
                                .executes(ctx -> {
                                    String target = StringArgumentType.getString(ctx, "player");
                                    // The manager is called with the name and a count of 10; an
                                    // empty result is reported as an error message, but the
                                    // command still returns 1.
                                    List<DeathHistoryManager.DeathRecord> records = DeathHistoryManager.getDeathsForPlayer(target, 10);
                                    
                                    if (records.isEmpty()) {
                                        ctx.getSource().m_81352_(Component.m_237113_("§cNo death records found for " + target));
                                        return 1;
                                    }

                                    ctx.getSource().m_288197_(() -> Component.m_237113_("§a--- Recent Deaths for " + target + " ---"), false);
                                    for (DeathHistoryManager.DeathRecord r : records) {
                                        // Each line shows the id needed by view and restore, the
                                        // cause of death and the XP total stored with the record.
                                        ctx.getSource().m_288197_(() -> Component.m_237113_("§8[ID: " + r.id + "] §e" + r.causeOfDeath + " §7(XP: " + r.xpTotal + ")"), false);
                                    }

                                    return 1;
                                })))
                .then(Commands.m_82127_("view")
                        .then(Commands.m_82129_("player", StringArgumentType.string())
                                .then(Commands.m_82129_("death_id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> {
                                            String target = StringArgumentType.getString(ctx, "player");
                                            int id = IntegerArgumentType.getInteger(ctx, "death_id");
                                            // view needs a player source to show the menu; from
                                            // the console this call throws before any lookup.
                                            ServerPlayer source = ctx.getSource().m_81375_();

                                            DeathHistoryManager.DeathRecord record = DeathHistoryManager.getDeathRecord(target, id);
                                            // A missing record returns 0, unlike the empty list
                                            // case, which returns 1.
                                            if (record == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("§cCould not find death record #" + id + " for " + target));
                                                return 0;
                                            }

                                            // The stored inventory tag is passed to the menu
                                            // provider together with the name and id; the provider
                                            // decides what the menu shows.
                                            source.m_5893_(new DeathHistoryMenuProvider(target, id, record.inventoryNbt));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("restore")
                        .then(Commands.m_82127_("items")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("death_id", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    // The target must be online, and its name is used as
                                                    // the record key, so it has to match the name the
                                                    // record was stored under.
                                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                    int id = IntegerArgumentType.getInteger(ctx, "death_id");

                                                    DeathHistoryManager.DeathRecord record = DeathHistoryManager.getDeathRecord(target.m_7755_().getString(), id);
                                                    if (record == null) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("§cCould not find death record #" + id + " for " + target.m_7755_().getString()));
                                                        return 0;
                                                    }

                                                    // A record with no tag or no Inventory list is
                                                    // reported as having no items, and the command still
                                                    // returns 1.
                                                    if (record.inventoryNbt != null && record.inventoryNbt.m_128441_("Inventory")) {
                                                        ListTag list = record.inventoryNbt.m_128437_("Inventory", 10); // 10 is CompoundTag
                                                        int restored = 0;
                                                        for (int i = 0; i < list.size(); i++) {
                                                            CompoundTag itemTag = list.m_128728_(i);
                                                            ItemStack stack = ItemStack.m_41712_(itemTag);
                                                            // Empty entries are skipped and not counted.
                                                            if (!stack.m_41619_()) {
                                                                // The insert leaves in the stack what did not fit, which is dropped
                                                                if (!target.m_150109_().m_36054_(stack) || !stack.m_41619_()) {
                                                                    target.m_9236_().m_7967_(new ItemEntity(target.m_9236_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), stack));
                                                                }
                                                                // The count includes dropped stacks: restoring 3
                                                                // stacks where one only half fits inserts part of
                                                                // it, drops the rest at the player's position and
                                                                // still reports 3.
                                                                restored++;
                                                            }
                                                        }
                                                        // Copied into a final local because the feedback
                                                        // lambda can only capture effectively final
                                                        // variables.
                                                        final int finalRestored = restored;
                                                        // Passing true also forwards this success message to
                                                        // other admins.
                                                        ctx.getSource().m_288197_(() -> Component.m_237113_("§aRestored " + finalRestored + " item stacks to " + target.m_7755_().getString()), true);
                                                    } else {
                                                        ctx.getSource().m_81352_(Component.m_237113_("§cNo items found in this death record."));
                                                    }
                                                    return 1;
                                                }))))
                        .then(Commands.m_82127_("xp")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("death_id", IntegerArgumentType.integer(1))
                                                .executes(ctx -> {
                                                    ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
                                                    int id = IntegerArgumentType.getInteger(ctx, "death_id");

                                                    DeathHistoryManager.DeathRecord record = DeathHistoryManager.getDeathRecord(target.m_7755_().getString(), id);
                                                    if (record == null) {
                                                        ctx.getSource().m_81352_(Component.m_237113_("§cCould not find death record #" + id + " for " + target.m_7755_().getString()));
                                                        return 0;
                                                    }

                                                    // Experience is added on top of the player's current
                                                    // points rather than replacing them, so running this
                                                    // twice for a 120 XP record adds 240 points.
                                                    target.m_6756_(record.xpTotal);
                                                    ctx.getSource().m_288197_(() -> Component.m_237113_("§aRestored " + record.xpTotal + " XP to " + target.m_7755_().getString()), true);
                                                    return 1;
                                                })))))
                .then(Commands.m_82127_("purge")
                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    int days = IntegerArgumentType.getInteger(ctx, "days");
                                    // The reply only confirms the request; the manager decides how
                                    // and when records older than the given number of days are
                                    // removed, and the integer(1) bound rejects 0 or negative
                                    // values.
                                    DeathHistoryManager.purgeOldLogs(days);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("§aStarted background purge of death history logs older than " + days + " days."), true);
                                    return 1;
                                })));
    }
}
