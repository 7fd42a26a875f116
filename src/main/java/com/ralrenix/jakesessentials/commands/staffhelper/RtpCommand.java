/*
 * Registers an /rtp command tree that moves a player to a random safe spot, either the caller or a
 * named player, in the current dimension or a chosen one. Each handler works out a target and a
 * level and passes them to performRtp. performRtp checks the self cooldown and the dimension
 * allow-list, then starts a warmup whose callback begins the search. searchNextCandidate picks
 * random points inside the world border and tests loaded chunks at once. It requests missing
 * chunks and runs the same check on the server thread, spending one of MAX_ATTEMPTS tries per
 * point. A found spot goes to applyTeleport, which moves the player and reports the coordinates.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.CollisionContext;

public class RtpCommand {

    /**
     * Maps a player UUID to System.currentTimeMillis() at the moment a self-initiated RTP teleport
     * lands; entries are only added or replaced, and only in applyTeleport.
     */
    private static final Map<UUID, Long> rtpCooldowns = new ConcurrentHashMap<>();
    /**
     * Shared by candidate placement in searchNextCandidate and by the random start height in
     * findNetherSafe.
     */
    private static final Random RAND = new Random();

    // Max candidate attempts before giving up asynchronously
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Floor blocks that make a spot unsafe: isSafeLocation rejects a candidate whose block below
     * the feet is any member of this set.
     */
    private static final Set<Block> HAZARD_BLOCKS = Set.of(
            Blocks.f_49991_, Blocks.f_50083_, Blocks.f_50084_, Blocks.f_50683_,
            Blocks.f_50684_, Blocks.f_50450_, Blocks.f_50685_,
            Blocks.f_50070_, Blocks.f_50128_, Blocks.f_152499_, Blocks.f_152588_
    );

    // -------------------------------------------------------------------------
    // Node registration
    // -------------------------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> buildNode() {
        // Each branch carries its own requires check, so plain /rtp needs only the base node,
        // while the player and dimension arguments each add an admin node; /rtp <player> <dim>
        // sits under the player branch and inherits its check.
        return Commands.m_82127_("rtp")
                .requires(src -> Permissions.player(src, "jakesessentials.rtp"))
                // /rtp → self, current dim
                .executes(RtpCommand::executeSelfCurrent)
                // /rtp <player> → target, current dim
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(src -> Permissions.admin(src, "jakesessentials.rtp.others"))
                        .executes(RtpCommand::executeOthersCurrent)
                        // /rtp <player> <dim> → target, target dim
                        .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                                .executes(RtpCommand::executeOthersDim)))
                // /rtp <dim> → self, target dim
                .then(Commands.m_82129_("dimension", DimensionArgument.m_88805_())
                        .requires(src -> Permissions.admin(src, "jakesessentials.rtp.into"))
                        .executes(RtpCommand::executeSelfDim));
    }

    // -------------------------------------------------------------------------
    // Command handlers
    // -------------------------------------------------------------------------

    private static int executeSelfCurrent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // Moves the caller within the level it is in now, cast to ServerLevel for the search.
        return performRtp(player, (ServerLevel) player.m_9236_(), ctx.getSource());
    }

    private static int executeSelfDim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The level comes from the parsed dimension argument instead, so the caller can be sent
        // into another dimension.
        return performRtp(player, DimensionArgument.m_88808_(ctx, "dimension"), ctx.getSource());
    }

    private static int executeOthersCurrent(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // When a player issues the command, use their dimension; otherwise (console) the target's current dimension.
        ServerLevel level = ctx.getSource().m_81373_() instanceof ServerPlayer executor
                ? (ServerLevel) executor.m_9236_()
                : (ServerLevel) target.m_9236_();
        // Either way the target is the one moved, and performRtp treats this as a self RTP only
        // when the caller names themselves.
        return performRtp(target, level, ctx.getSource());
    }

    private static int executeOthersDim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // Target and level both come from arguments, so any player can be placed into any
        // dimension that passes the allow-list.
        return performRtp(target, DimensionArgument.m_88808_(ctx, "dimension"), ctx.getSource());
    }

    // -------------------------------------------------------------------------
    // Core RTP entry point — runs on the main thread, returns immediately
    // -------------------------------------------------------------------------

    private static int performRtp(ServerPlayer target, ServerLevel level, CommandSourceStack src) {
        // Self means the source entity is the very player being moved; only then do the cooldown
        // check here and the cooldown record in applyTeleport apply, so moving someone else skips
        // both.
        boolean isSelf = src.m_81373_() instanceof ServerPlayer executor && executor == target;

        if (isSelf) {
            ServerPlayer executor = (ServerPlayer) src.m_81373_();
            
            // Check cooldown first
            int cooldownSec = StaffHelperConfig.COMMON.rtpCooldownSeconds.get();
            // Passing the bypass node lets the manager skip the wait for permitted players; a
            // positive result is seconds left, so 90 becomes 90000 ms before formatting, and the
            // command returns 0 without starting a warmup.
            int cooldownLeft = WarmupCooldownManager.checkCooldown(executor, WarmupCooldownManager.FeatureType.RTP, "jakesessentials.rtp.bypasscooldown", cooldownSec);
            if (cooldownLeft > 0) {
                src.m_81352_(Component.m_237113_("§cYou must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before using RTP again!"));
                return 0;
            }
        }

        // The level's registry key as a string, used both to build the allow-list node and in
        // every message.
        String dimId = level.m_46472_().m_135782_().toString();

        // The allow-list is checked against the target, not the caller, so a target lacking the
        // dimension permission blocks even an admin's request.
        if (!isDimensionAllowed(target, dimId)) {
            src.m_81352_(Component.m_237113_("§cRTP is not allowed in dimension: §e" + dimId));
            return 0;
        }

        // Both values are read fresh on each call, so config changes apply from the next use.
        int warmupSec = StaffHelperConfig.COMMON.rtpWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.rtpCooldownSeconds.get();
        
        // The search lives in the warmup callback, so bounds are built from the border and spawn
        // as they are when the callback runs, not when the command was typed.
        WarmupCooldownManager.startWarmup(target, WarmupCooldownManager.FeatureType.RTP, warmupSec, cooldownSec, "jakesessentials.rtp.bypasswarmup", () -> {
            target.m_213846_(Component.m_237113_("§6Searching for a safe location..."));
            SearchBounds bounds = buildBounds(level);
            // Only the UUID is passed on, so each later step looks the player up again and can
            // notice that they left.
            searchNextCandidate(level, target.m_20148_(), bounds, dimId, isSelf, src, MAX_ATTEMPTS);
        });

        // Reports success once the warmup is scheduled; the search result reaches players only
        // through messages, never through this return value.
        return 1;
    }

    // -------------------------------------------------------------------------
    // Search — loaded chunks are checked immediately; unloaded chunks are
    // generated asynchronously and checked on the server thread afterwards.
    // -------------------------------------------------------------------------

    private static void searchNextCandidate(ServerLevel level, UUID targetUuid,
            SearchBounds bounds, String dimId, boolean isSelf,
            CommandSourceStack src, int attemptsLeft) {

        // Each call tries one random point and, on failure, calls itself with one fewer attempt,
        // so a search covers at most MAX_ATTEMPTS points; loaded chunks recurse straight on the
        // stack, while requested chunks continue from the future's callback.
        if (attemptsLeft <= 0) {
            // Exhausted all attempts — report failure on main thread
            level.m_7654_().execute(() ->
                src.m_81352_(Component.m_237113_("§cCould not find a safe location! Please try again.")));
            return;
        }

        // Generate a candidate position on the main thread
        double angle = RAND.nextDouble() * 2 * Math.PI;
        // The angle is uniform over a full turn and the distance uniform over [0, maxRadius),
        // giving a point inside a disc around the center.
        double dist  = RAND.nextDouble() * bounds.maxRadius;
        // Clamping keeps the point inside the border box from buildBounds; with center 0, radius
        // 2000 and half 490, a raw x of 1500 becomes 490.
        int x = clamp((int) (bounds.centerX + Math.cos(angle) * dist), (int) bounds.borderMinX, (int) bounds.borderMaxX);
        int z = clamp((int) (bounds.centerZ + Math.sin(angle) * dist), (int) bounds.borderMinZ, (int) bounds.borderMaxZ);

        // The arithmetic shift rounds toward negative infinity, so x = -1 lands in chunk -1 and x
        // = 17 in chunk 1.
        int cx = x >> 4;
        int cz = z >> 4;

        // Fast path: chunk is already loaded — evaluate immediately without blocking.
        LevelChunk loaded = level.m_7726_().m_7131_(cx, cz);
        // A non-null chunk from this lookup is checked right away; otherwise the chunk is
        // requested below.
        if (loaded != null) {
            BlockPos found = bounds.isNether
                    ? findNetherSafe(level, x, z)
                    : findOverworldSafe(level, x, z, loaded);

            if (found != null) {
                // The player is looked up again by UUID in the server's player list; if they
                // logged out, nobody is teleported and no message is sent.
                ServerPlayer resolved = level.m_7654_().m_6846_().m_11259_(targetUuid);
                if (resolved != null) applyTeleport(resolved, level, found, dimId, isSelf, src);
            } else {
                // Try the next candidate right away
                searchNextCandidate(level, targetUuid, bounds, dimId, isSelf, src, attemptsLeft - 1);
            }
            // Returning here stops the slow path below from also running for a chunk already
            // handled.
            return;
        }

        // Slow path: chunk needs generation.
        // Warn the player that this region is new/unexplored so they aren't
        // surprised if there is a brief stutter.
        if (attemptsLeft == MAX_ATTEMPTS) {
            // Shown only when the very first point falls in a missing chunk; later missing chunks
            // in the same search give no warning.
            src.m_288197_(() -> Component.m_237113_(
                    "§eThis area is unexplored — chunk generation may cause a brief stutter."), false);
        }

        // Request the chunk and chain our safety check on its completion.
        // The MinecraftServer instance acts as the thread executor for callbacks.
        level.m_7726_()
             .m_8431_(cx, cz, ChunkStatus.f_62319_, true)
             .thenAcceptAsync(either -> either.ifLeft(chunk -> {
                 // Runs on the server thread because the server is passed as the executor to
                 // thenAcceptAsync; the left side holds the chunk, checked as in the fast path,
                 // while a right-side failure just spends the attempt.
                 BlockPos found = bounds.isNether
                         ? findNetherSafe(level, x, z)
                         : findOverworldSafe(level, x, z, chunk);

                 if (found != null) {
                     ServerPlayer resolved = level.m_7654_().m_6846_().m_11259_(targetUuid);
                     if (resolved != null) applyTeleport(resolved, level, found, dimId, isSelf, src);
                 } else {
                     searchNextCandidate(level, targetUuid, bounds, dimId, isSelf, src, attemptsLeft - 1);
                 }
             }).ifRight(failure ->
                     searchNextCandidate(level, targetUuid, bounds, dimId, isSelf, src, attemptsLeft - 1)
             ), level.m_7654_());
    }

    // -------------------------------------------------------------------------
    // Safety helpers (run on server thread)
    // -------------------------------------------------------------------------

    private static BlockPos findOverworldSafe(ServerLevel level, int x, int z, ChunkAccess chunk) {
        // Masking with 15 gives the block's offset within its chunk, for negatives too: x = -1
        // gives 15, matching chunk -1 in the caller.
        int localX = (x & 15);
        int localZ = (z & 15);
        // The height is the absolute Y of the top block, so the feet go one block above it.
        int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ) + 1;
        // Candidates at or below this level-wide lower bound are dropped before any block is read.
        if (y <= level.m_141937_()) return null;
        BlockPos candidate = new BlockPos(x, y, z);
        // Only one height is tried per column; on failure the caller spends an attempt on a new
        // point.
        return isSafeLocation(level, candidate) ? candidate : null;
    }

    private static BlockPos findNetherSafe(ServerLevel level, int x, int z) {
        // Scans up to 90 heights in one column, starting at a random Y in 15..94 so repeated
        // searches don't all begin at the same layer.
        int startY = 15 + RAND.nextInt(80);
        for (int i = 0; i < 90; i++) {
            int y = startY + i;
            // Heights past 122 wrap back near 15 instead of stopping: startY 94 with i = 29 gives
            // 123, which becomes 16, so every tried y stays in 15..122.
            if (y > 122) y = 15 + (y - 122);
            BlockPos candidate = new BlockPos(x, y, z);
            if (isSafeLocation(level, candidate)) return candidate;
        }
        // Null when none of the 90 heights passes, letting the caller move on to a new column.
        return null;
    }

    private static boolean isSafeLocation(ServerLevel level, BlockPos pos) {
        BlockPos floorPos = pos.m_7495_();
        BlockState floor = level.m_8055_(floorPos);
        // The floor must be solid ground. It fails on the first state test, on any fluid, on an
        // empty collision shape, or when it is a hazard block.
        if (floor.m_60795_() || !floor.m_60819_().m_76178_()) return false;
        if (floor.m_60742_(level, floorPos, CollisionContext.m_82749_()).m_83281_()) return false;
        if (HAZARD_BLOCKS.contains(floor.m_60734_())) return false;

        // The feet and head blocks must both have an empty collision shape and no fluid, so the
        // two-block-tall player fits.
        BlockState feet = level.m_8055_(pos);
        if (!feet.m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_()) return false;
        if (!feet.m_60819_().m_76178_()) return false;

        BlockPos head = pos.m_7494_();
        BlockState headState = level.m_8055_(head);
        if (!headState.m_60742_(level, head, CollisionContext.m_82749_()).m_83281_()) return false;
        if (!headState.m_60819_().m_76178_()) return false;

        return true;
    }

    // -------------------------------------------------------------------------
    // Teleport application (runs on server thread)
    // -------------------------------------------------------------------------

    private static void applyTeleport(ServerPlayer target, ServerLevel level, BlockPos pos,
            String dimId, boolean isSelf, CommandSourceStack src) {

        // Apply teleport and stop any momentum
        target.m_8999_(level, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                target.m_146908_(), target.m_146909_());
        target.m_20334_(0, 0, 0);

        if (isSelf) {
            // Recorded only for self RTP, matching the cooldown check in performRtp.
            rtpCooldowns.put(target.m_20148_(), System.currentTimeMillis());
        }

        // The messages show whole block coordinates, not the +0.5 centered ones used for the move.
        String loc = String.format("X: %d, Y: %d, Z: %d", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        target.m_213846_(Component.m_237113_("§aRandomly teleported to: §e" + loc + " §ain §e" + dimId));

        // Compared by identity, so console and other staff get a confirmation flagged for
        // broadcast, while a player moving themselves sees only the message above.
        if (src.m_81373_() != target) {
            src.m_288197_(() -> Component.m_237113_("§aTeleported §e" + target.m_7755_().getString() + " §ato §e" + loc + " §ain §e" + dimId), true);
        }
    }

    // -------------------------------------------------------------------------
    // Dimension allow-list
    // -------------------------------------------------------------------------

    public static boolean isDimensionAllowed(ServerPlayer player, String dimensionId) {
        // Whether a dimension is on by default comes from the config list; a permission node built
        // from its id can still override that per player.
        List<? extends String> configDims = StaffHelperConfig.COMMON.rtpAllowedDimensions.get();
        boolean defaultAllowed = configDims.contains(dimensionId);
        // The colon is replaced to fit the dotted node format: minecraft:the_end becomes
        // jakesessentials.rtp.dimension.minecraft.the_end.
        String node = "jakesessentials.rtp.dimension." + dimensionId.replace(':', '.');
        Permissions.getOrCreateDynamicNode(node, defaultAllowed);
        // The level passed is 0 for listed dimensions and 2 otherwise, so the two get different
        // defaults when no explicit node decides.
        return Permissions.check(player.m_20203_(), node, defaultAllowed ? 0 : 2);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private record SearchBounds(double centerX, double centerZ, double maxRadius,
                                double borderMinX, double borderMaxX,
                                double borderMinZ, double borderMaxZ,
                                boolean isNether) {}

    /**
     * Fills SearchBounds with a disc center and radius for sampling, a box kept 10 blocks inside
     * the border for clamping, and a flag. The flag is true only when the level key equals the one
     * compared constant, which switches the search to the column scan.
     */
    private static SearchBounds buildBounds(ServerLevel level) {
        WorldBorder border = level.m_6857_();
        // Half the border width minus a 10-block margin, never below 0: a border of 1000 gives
        // 490, so points stay within 490 of the border center on each axis.
        double half = Math.max(0, border.m_61959_() / 2.0 - 10.0);
        double cx, cz, radius;
        if (StaffHelperConfig.COMMON.rtpUseSpawnRange.get()) {
            BlockPos spawn = level.m_220360_();
            cx = spawn.m_123341_();
            cz = spawn.m_123343_();
            // In spawn mode the search centers on the level's spawn, with the configured range as
            // radius and 10 as its minimum; the border box still clamps the result.
            radius = Math.max(10.0, (double) StaffHelperConfig.COMMON.rtpSpawnRange.get());
        } else {
            cx = border.m_6347_();
            cz = border.m_6345_();
            // Otherwise sampling runs from the border's own center out to the inner margin, again
            // at least 10 blocks.
            radius = Math.max(10.0, half);
        }
        return new SearchBounds(
                cx, cz, radius,
                border.m_6347_() - half, border.m_6347_() + half,
                border.m_6345_() - half, border.m_6345_() + half,
                level.m_46472_() == Level.f_46429_
        );
    }

    private static int clamp(int v, int min, int max) {
        // Limits v to [min, max], which relies on min ≤ max; that holds because half is never
        // negative.
        return Math.max(min, Math.min(max, v));
    }
}
