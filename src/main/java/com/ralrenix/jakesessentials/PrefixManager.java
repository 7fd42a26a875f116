package com.ralrenix.jakesessentials;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Chat prefix and suffix from LuckPerms meta data. LuckPerms is reached by reflection, as
 * WarpCommand does for permissions, so it is not needed at compile time; without it, or without
 * a value, both are "".
 */
public class PrefixManager {

    public static String getPrefix(ServerPlayer player) {
        return getMeta(player, "getPrefix");
    }

    public static String getSuffix(ServerPlayer player) {
        return getMeta(player, "getSuffix");
    }

    private static String getMeta(ServerPlayer player, String getter) {
        try {
            Class<?> lpProviderClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object luckPerms = lpProviderClass.getMethod("get").invoke(null);
            Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.m_20148_());
            if (user == null) {
                return "";
            }
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Object metaData = cachedData.getClass().getMethod("getMetaData").invoke(cachedData);
            Object value = metaData.getClass().getMethod(getter).invoke(metaData);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | LinkageError e) {
            return "";
        }
    }
}
