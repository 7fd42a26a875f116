/*
 * Keeps frozen players pinned to one spot. isFrozen decides from the stored player record's
 * frozenUntil value. Each call of tickFrozenPlayer either drops the cached position once the
 * freeze has ended, or on the first frozen call records the player's coordinates, rotation and
 * dimension in a static map keyed by UUID. It then pulls the player back whenever they drift from
 * that spot.
 */
package com.ralrenix.jakesessentials;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FreezeManager {

    private static final Map<UUID, FrozenLocation> frozenLocations = new HashMap<>();

    public static boolean isFrozen(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        PlayerData data = PlayerDataManager.loadOrCreate(
                player.m_20194_(),
                player.m_20148_(),
                player.m_7755_().getString());

        // -1 marks a freeze without expiry
        if (data.frozenUntil == -1)
            return true;
        // frozenUntil is compared with epoch milliseconds, so 0 or any past value means not
        // frozen; a value 5000 ms ahead keeps the player frozen for five more seconds.
        if (data.frozenUntil > 0 && data.frozenUntil > System.currentTimeMillis())
            return true;

        return false;
    }

    public static FrozenLocation getOrCreateFrozenPosition(ServerPlayer player) {
        // computeIfAbsent keeps the first captured spot, so later calls return it until
        // clearFrozenPosition removes it.
        return frozenLocations.computeIfAbsent(
                player.m_20148_(),
                uuid -> new FrozenLocation(
                        player.m_20185_(),
                        player.m_20186_(),
                        player.m_20189_(),
                        player.m_146908_(),
                        player.m_146909_(),
                        player.m_9236_().m_46472_()));
    }

    public static void clearFrozenPosition(UUID uuid) {
        frozenLocations.remove(uuid);
    }

    public static void tickFrozenPlayer(ServerPlayer player) {
        if (!isFrozen(player)) {
            clearFrozenPosition(player.m_20148_());
            return;
        }

        FrozenLocation loc = getOrCreateFrozenPosition(player);

        double distSq = player.m_20275_(loc.x, loc.y, loc.z);
        // 0.01 is a squared distance, so drift beyond 0.1 blocks or a dimension change triggers
        // the snap back.
        if (distSq > 0.01 || !player.m_9236_().m_46472_().equals(loc.dimension)) {
            ServerLevel targetLevel = player.m_20194_().m_129880_(loc.dimension);
            // If the recorded dimension's level is not found, no teleport happens, but velocity is
            // still zeroed.
            if (targetLevel != null) {
                player.m_8999_(targetLevel, loc.x, loc.y, loc.z, loc.yaw, loc.pitch);
            }
            player.m_20334_(0.0, 0.0, 0.0);
            player.f_19864_ = true;
        }

        // Only when f_19797_ is a multiple of 40 is the freeze message sent again.
        if (player.f_19797_ % 40 == 0) {
            player.m_240418_(MessageConfig.format(MessageConfig.COMMON.freezeTitleBar), true);
        }
    }
}
