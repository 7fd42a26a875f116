// Stand-in for the vanilla commands that jobs drive: stop, save-all, say, me, tp, op, deop,
// gamemode, give, kill.
package net.minecraft.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

final class VanillaCommands {
    /**
     * Takes everything up to a space as the id, without NBT or any check; vanilla validates the
     * item while parsing.
     */
    private static final ArgumentType<String> ITEM_ID = reader -> {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    };

    private VanillaCommands() {
    }

    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("stop").requires(s -> s.m_6761_(4)).executes(ctx -> {
            ctx.getSource().m_288197_(() -> Component.m_237113_("Stopping the server"), true);
            ctx.getSource().m_81377_().m_7570_(false);
            return 1;
        }));
        d.register(Commands.m_82127_("save-all").requires(s -> s.m_6761_(4)).executes(ctx -> {
            // Only player data is saved, with no 'Saving the game' notice first; vanilla also
            // saves every level before reporting.
            ctx.getSource().m_81377_().m_6846_().saveAll();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Saved the game"), true);
            return 1;
        }));
        d.register(Commands.m_82127_("say").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("message", StringArgumentType.greedyString()).executes(ctx -> chat(ctx, "chat.type.announcement"))));
        d.register(Commands.m_82127_("me")
                .then(Commands.m_82129_("action", StringArgumentType.greedyString()).executes(ctx -> chat(ctx, "chat.type.emote"))));
        d.register(Commands.m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                        .executes(ctx -> teleport(ctx, ctx.getSource().m_81375_(), Vec3Argument.m_120844_(ctx, "location"))))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                                .executes(ctx -> {
                                    int moved = 0;
                                    for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) moved += teleport(ctx, p, Vec3Argument.m_120844_(ctx, "location"));
                                    return moved;
                                }))
                        .then(Commands.m_82129_("destination", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    ServerPlayer to = EntityArgument.m_91474_(ctx, "destination");
                                    int moved = 0;
                                    for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) moved += teleport(ctx, p, to.m_20182_());
                                    return moved;
                                }))));
        d.register(Commands.m_82127_("op").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", GameProfileArgument.m_94584_()).executes(ctx -> op(ctx, true))));
        d.register(Commands.m_82127_("deop").requires(s -> s.m_6761_(3))
                .then(Commands.m_82129_("targets", GameProfileArgument.m_94584_()).executes(ctx -> op(ctx, false))));
        var gamemode = Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2));
        for (GameType type : GameType.values()) {
            gamemode.then(Commands.m_82127_(type.m_46405_())
                    .executes(ctx -> gameMode(ctx, ctx.getSource().m_81375_(), type))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                            .executes(ctx -> gameMode(ctx, EntityArgument.m_91474_(ctx, "target"), type))));
        }
        d.register(gamemode);
        d.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ITEM_ID)
                                .executes(ctx -> give(ctx, 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
        d.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(ctx -> kill(ctx.getSource(), ctx.getSource().m_81375_()))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(ctx -> {
                    int killed = 0;
                    // Each player gets its own message; vanilla sends one message with the count
                    // when several are killed.
                    for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) killed += kill(ctx.getSource(), p);
                    return killed;
                })));
    }

    private static int chat(CommandContext<CommandSourceStack> ctx, String key) {
        String text = StringArgumentType.getString(ctx, key.endsWith("emote") ? "action" : "message");
        ctx.getSource().m_81377_().m_6846_().m_240416_(Component.m_237110_(key, ctx.getSource().m_81357_(), text), false);
        return 1;
    }

    /** Forge's EntityTeleportEvent.TeleportCommand comes first and can stop the move. */
    private static int teleport(CommandContext<CommandSourceStack> ctx, ServerPlayer player, Vec3 to) {
        if (MinecraftForge.EVENT_BUS.post(new EntityTeleportEvent.TeleportCommand(player))) return 0;
        // The player stays in its own level; vanilla moves a target into the source's level, or
        // into the destination player's level in the entity form.
        player.m_8999_(player.m_284548_(), to.f_82479_, to.f_82480_, to.f_82481_, player.m_146908_(), player.m_146909_());
        ctx.getSource().m_288197_(() -> Component.m_237113_("Teleported " + player.m_7755_().getString() + " to "
                + String.format("%.1f, %.1f, %.1f", to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return 1;
    }

    private static int op(CommandContext<CommandSourceStack> ctx, boolean op) throws CommandSyntaxException {
        int changed = 0;
        for (GameProfile profile : GameProfileArgument.m_94590_(ctx, "targets")) {
            if (!ctx.getSource().m_81377_().setOp(profile, op)) continue;
            changed++;
            ctx.getSource().m_288197_(() -> Component.m_237113_("Made " + profile.getName() + (op ? " a server operator" : " no longer a server operator")), true);
        }
        // Vanilla throws when nothing changed, so the whole command fails; here a failure message
        // is sent and 0 returned.
        if (changed == 0) ctx.getSource().m_81352_(Component.m_237113_(op ? "Nothing changed. The player already is an operator" : "Nothing changed. The player is not an operator"));
        return changed;
    }

    private static int gameMode(CommandContext<CommandSourceStack> ctx, ServerPlayer player, GameType type) {
        if (!player.m_143403_(type)) return 0;
        player.m_213846_(Component.m_237113_("Your game mode has been updated to " + type.m_46405_()));
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> ctx, int count) throws CommandSyntaxException {
        String id = ctx.getArgument("item", String.class);
        ResourceLocation location = ResourceLocation.m_135820_(id);
        if (location == null || Items.byId(location) == Items.f_41852_) {
            ctx.getSource().m_81352_(Component.m_237113_("Unknown item '" + id + "'"));
            return 0;
        }
        for (ServerPlayer p : EntityArgument.m_91477_(ctx, "targets")) {
            // Items that don't fit are not dropped and the count has no upper limit; vanilla drops
            // the rest and rejects more than 100 stacks.
            p.m_150109_().m_36054_(new ItemStack(Items.byId(location), count));
            ctx.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + location.m_135815_() + "] to " + p.m_7755_().getString()), true);
        }
        // Returns 1 however many players received items; vanilla returns the number of targets.
        return 1;
    }

    private static int kill(CommandSourceStack source, ServerPlayer player) {
        player.m_6469_(new DamageSource("genericKill", null), Float.MAX_VALUE);
        source.m_288197_(() -> Component.m_237110_("commands.kill.success.single", player.m_5446_()), true);
        return 1;
    }
}
