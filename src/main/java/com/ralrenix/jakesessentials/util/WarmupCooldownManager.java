/*
 * Runs feature actions after an optional warmup during which the player must stand still, then
 * blocks repeat use for a cooldown, with both tracked in two static concurrent maps. startWarmup
 * either runs the action at once or stores a WarmupTask keyed by the player's UUID. tickWarmups
 * must be called regularly with the server to finish, cancel or re-announce each pending task, and
 * onLivingHurt drops a player's task when they are hurt. Cooldowns are stored as expiry times in
 * milliseconds under a "uuid:FEATURE" key, written by setCooldown after each action and read by
 * checkCooldown.
 */
package com.ralrenix.jakesessentials.util;

import com.ralrenix.jakesessentials.MessageConfig;
import com.ralrenix.jakesessentials.Permissions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class WarmupCooldownManager {
    public enum FeatureType {
        SPAWN, WARP, PLAYERWARP, TPA, HOME, RTP, FEED, HEAL, ENDERCHEST, MARRIAGE_HOME, MARRIAGE_TP
    }

    private static class WarmupTask {
        final UUID playerUuid;
        final FeatureType feature;
        /**
         * Position and dimension at warmup start, compared on every tick to detect movement.
         */
        final double startX, startY, startZ;
        final String dimension;
        /**
         * An absolute wall-clock time in milliseconds, not a tick count.
         */
        final long endTime;
        final int cooldownSec;
        final Runnable actionOnSuccess;

        WarmupTask(UUID playerUuid, FeatureType feature, double x, double y, double z, String dimension, long endTime, int cooldownSec, Runnable actionOnSuccess) {
            this.playerUuid = playerUuid;
            this.feature = feature;
            this.startX = x;
            this.startY = y;
            this.startZ = z;
            this.dimension = dimension;
            this.endTime = endTime;
            this.cooldownSec = cooldownSec;
            this.actionOnSuccess = actionOnSuccess;
        }
    }

    /**
     * One pending warmup per player: starting another one replaces the earlier task without
     * running it.
     */
    private static final Map<UUID, WarmupTask> WARMUPS = new ConcurrentHashMap<>();
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>(); // "uuid:feature" -> expire time

    public static int checkCooldown(ServerPlayer player, FeatureType feature, String bypassCooldownPerm, int cooldownSec) {
        // Returns the remaining seconds, where 0 means usable. A non-positive cooldownSec disables
        // the check whatever is stored.
        if (player == null || cooldownSec <= 0) return 0;
        if (bypassCooldownPerm != null && Permissions.admin(player.m_20203_(), bypassCooldownPerm)) {
            return 0;
        }
        String key = player.m_20148_().toString() + ":" + feature.name();
        Long expireTime = COOLDOWNS.get(key);
        if (expireTime == null) return 0;
        long now = System.currentTimeMillis();
        // Expired entries are pruned lazily when checked.
        if (now >= expireTime) {
            COOLDOWNS.remove(key);
            return 0;
        }
        // Rounded up so partial seconds count: 1200 ms left reports 2, so an active cooldown never
        // reports 0.
        return (int) Math.ceil((expireTime - now) / 1000.0);
    }

    public static void setCooldown(ServerPlayer player, FeatureType feature, int cooldownSec) {
        if (player == null || cooldownSec <= 0) return;
        String key = player.m_20148_().toString() + ":" + feature.name();
        // The long literal keeps the multiplication in long; an int multiply would overflow above
        // 2147483 seconds.
        COOLDOWNS.put(key, System.currentTimeMillis() + cooldownSec * 1000L);
    }

    public static void startWarmup(ServerPlayer player, FeatureType feature, int warmupSec, int cooldownSec, String bypassWarmupPerm, Runnable actionOnSuccess) {
        if (player == null || actionOnSuccess == null) return;

        // A zero or negative warmup, or the bypass permission, skips the wait. The action runs
        // before the cooldown is set, so if the action throws, no cooldown is recorded.
        boolean bypass = (warmupSec <= 0) || (bypassWarmupPerm != null && Permissions.admin(player.m_20203_(), bypassWarmupPerm));
        if (bypass) {
            actionOnSuccess.run();
            setCooldown(player, feature, cooldownSec);
            return;
        }

        long now = System.currentTimeMillis();
        long endTime = now + warmupSec * 1000L;
        WarmupTask task = new WarmupTask(
                player.m_20148_(),
                feature,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                player.m_9236_().m_46472_().m_135782_().toString(),
                endTime,
                cooldownSec,
                actionOnSuccess
        );
        WARMUPS.put(player.m_20148_(), task);
        player.m_240418_(MessageConfig.format(MessageConfig.COMMON.warmupNotice, "%seconds%", String.valueOf(warmupSec)), true);
    }

    public static void cancelWarmup(UUID playerUuid) {
        WARMUPS.remove(playerUuid);
    }

    public static void tickWarmups(MinecraftServer server) {
        if (server == null || WARMUPS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Removing entries from a ConcurrentHashMap while iterating its values view is allowed,
        // because the iterator is weakly consistent.
        for (WarmupTask task : WARMUPS.values()) {
            ServerPlayer player = server.m_6846_().m_11259_(task.playerUuid);
            if (player == null) {
                WARMUPS.remove(task.playerUuid);
                continue;
            }

            // Movement check
            String currentDim = player.m_9236_().m_46472_().m_135782_().toString();
            double distSq = player.m_20275_(task.startX, task.startY, task.startZ);
            // distSq is compared with 0.3 squared, so no square root is needed. Any change of
            // dimension also cancels the warmup.
            if (!currentDim.equals(task.dimension) || distSq > 0.09) { // 0.3 blocks radius tolerance
                WARMUPS.remove(task.playerUuid);
                player.m_240418_(MessageConfig.format(MessageConfig.COMMON.warmupCancelledMove), true);
                continue;
            }

            if (now >= task.endTime) {
                WARMUPS.remove(task.playerUuid);
                // The task is removed before the action runs, so an action that starts a new
                // warmup for the same player keeps it. The cooldown is set only after the action
                // returns.
                task.actionOnSuccess.run();
                setCooldown(player, task.feature, task.cooldownSec);
            } else {
                long remainingMs = task.endTime - now;
                int secondsLeft = (int) Math.ceil(remainingMs / 1000.0);
                // Re-sends the countdown on every call; for example, 2500 ms left shows 3.
                player.m_240418_(MessageConfig.format(MessageConfig.COMMON.warmupNotice, "%seconds%", String.valueOf(secondsLeft)), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Cancelled hurt events leave the warmup alone. Any other hurt event on a ServerPlayer
        // cancels the warmup, because the damage amount is not checked.
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer player) {
            WarmupTask task = WARMUPS.remove(player.m_20148_());
            if (task != null) {
                player.m_240418_(MessageConfig.format(MessageConfig.COMMON.warmupCancelledDamage), true);
            }
        }
    }
}
