package com.ralrenix.jakesessentials;

import com.ralrenix.jakesessentials.sequence.SequenceDefinition;
import com.ralrenix.jakesessentials.sequence.SequenceManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Permission checks for every command. Nodes are registered with Forge's PermissionAPI, so a
 * permission mod can grant or deny them; without one, each node's default is its operator level.
 * Nodes that were never registered fall back to the operator level the caller passes, and the
 * console always passes.
 */
public class Permissions {

    /**
     * Default operator level of each registered node: 0 for player features, 2 for staff ones.
     */
    private static final Map<String, Integer> DEFAULT_LEVELS = new LinkedHashMap<>();
    private static final Map<String, PermissionNode<Boolean>> NODES = new LinkedHashMap<>();
    private static final Map<String, PermissionNode<Boolean>> REGISTERED = new LinkedHashMap<>();

    static {
        for (String node : List.of("rules", "spawn", "home", "sethome", "playerwarp", "tpa", "tpahere", "rtp", "msg",
                "warp", "warps", "listwarps", "partychat", "nickname", "marriage.use")) {
            DEFAULT_LEVELS.put("jakesessentials." + node, 0);
        }
        for (String node : List.of("reload", "debug", "others", "chatcolor", "fly", "fly.others", "fly.others.offline",
                "feed", "feed.others", "feed.bypasscooldown", "heal", "heal.others", "heal.bypasscooldown",
                "setspawn", "spawn.others", "spawn.bypasscooldown", "spawn.bypasswarmup", "setwarp", "delwarp",
                "warp.bypasscooldown", "warp.bypasswarmup", "home.bypasscooldown", "home.bypasswarmup",
                "tpa.bypasscooldown", "tpa.bypasswarmup", "rtp.others", "rtp.into", "rtp.bypasscooldown",
                "rtp.bypasswarmup", "enderchest.bypasscooldown", "nickname.others", "playerwarp.admin",
                "playerwarp.del.others", "playerwarp.tp.others", "playerwarp.bypasscooldown",
                "playerwarp.bypasswarmup", "deathhistory", "interactionlogs", "marriage.priest", "marriage.admin",
                "marriage.chest.bypasscooldown", "marriage.home.bypasscooldown", "marriage.home.bypasswarmup",
                "marriage.tp.bypasscooldown", "marriage.tp.bypasswarmup", "sequence.run", "sequence.stop",
                "sequence.setup", "sequence.delete", "sequence.list", "sequence.reload", "sequence.schedule",
                "xray", "xray.toggle", "xray.check", "xray.admin", "staffhelper.mute", "staffhelper.unmute",
                "staffhelper.warn", "staffhelper.kick", "staffhelper.ban", "staffhelper.tempban",
                "staffhelper.unban", "staffhelper.player-info", "staffhelper.punishment-history",
                "staffhelper.punishment-history.clear", "staffhelper.invsee", "staffhelper.invsee.edit",
                "staffhelper.endersee", "staffhelper.endersee.edit", "enderchest", "staffhelper.near",
                "staffhelper.vanish", "staffhelper.vanish.cansee", "staffhelper.freeze", "staffhelper.spectate",
                "staffhelper.sudo", "staffhelper.broadcast", "staffhelper.messagespy")) {
            DEFAULT_LEVELS.put("jakesessentials." + node, 2);
        }
        DEFAULT_LEVELS.forEach(Permissions::getOrCreateNode);
    }

    /**
     * Listener for PermissionGatherEvent.Nodes: registers every node above, plus one node per
     * RTP dimension listed in the config.
     */
    public static void registerNodes(PermissionGatherEvent.Nodes event) {
        for (String dimension : StaffHelperConfig.COMMON.rtpAllowedDimensions.get()) {
            getOrCreateDynamicNode("jakesessentials.rtp.dimension." + dimension.replace(':', '.'), true);
        }
        NODES.values().forEach(event::addNodes);
        REGISTERED.putAll(NODES);
    }

    /**
     * Returns the node of that name, creating it with the given default when it does not exist
     * yet. A node created after registration is not known to PermissionAPI, so checks on it use
     * the level fallback.
     */
    public static PermissionNode<Boolean> getOrCreateDynamicNode(String node, boolean defaultAllowed) {
        return getOrCreateNode(node, defaultAllowed ? 0 : 2);
    }

    private static PermissionNode<Boolean> getOrCreateNode(String node, int level) {
        return NODES.computeIfAbsent(node, name -> new PermissionNode<>(JakesEssentials.MODID,
                name.substring(JakesEssentials.MODID.length() + 1), PermissionTypes.BOOLEAN,
                (player, uuid, context) -> player != null && player.m_20310_(level)));
    }

    /**
     * A player's registered node is answered by PermissionAPI; anything else by the source's
     * operator level. Sources that are not players (the console) always pass.
     */
    public static boolean check(CommandSourceStack src, String node, int level) {
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            return true;
        }
        PermissionNode<Boolean> registered = REGISTERED.get(node);
        return registered != null ? PermissionAPI.getPermission(player, registered) : src.m_6761_(level);
    }

    public static boolean admin(CommandSourceStack src, String node) {
        return check(src, node, 2);
    }

    public static boolean player(CommandSourceStack src, String node) {
        return check(src, node, 0);
    }

    /**
     * Checks a node against its own default level (2 for nodes with no default).
     */
    public static boolean hasPermission(CommandSourceStack src, String node) {
        return check(src, node, DEFAULT_LEVELS.getOrDefault(node, 2));
    }

    public static boolean hasPermission(ServerPlayer player, String node) {
        return hasPermission(player.m_20203_(), node);
    }

    public static boolean hasChatColorPermission(ServerPlayer player) {
        return hasPermission(player, "jakesessentials.chatcolor");
    }

    public static boolean hasNicknamePermission(CommandSourceStack src) {
        return hasPermission(src, "jakesessentials.nickname");
    }

    public static boolean hasNicknameOthersPermission(CommandSourceStack src) {
        return hasPermission(src, "jakesessentials.nickname.others");
    }

    public static boolean hasHomePermission(CommandSourceStack src) {
        return hasPermission(src, "jakesessentials.home");
    }

    public static boolean hasSetHomePermission(CommandSourceStack src) {
        return hasPermission(src, "jakesessentials.sethome");
    }

    public static boolean hasPlayerWarpPermission(CommandSourceStack src) {
        return hasPermission(src, "jakesessentials.playerwarp");
    }

    public static boolean hasSpectatePermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.staffhelper.spectate");
    }

    public static boolean hasSudoPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.staffhelper.sudo");
    }

    public static boolean hasBroadcastPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.staffhelper.broadcast");
    }

    public static boolean hasEnderchestPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.enderchest");
    }

    public static boolean hasXRayPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.xray") || hasXRayTogglePermission(src) || hasXRayCheckPermission(src)
                || hasXRayAdminPermission(src);
    }

    public static boolean hasXRayTogglePermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.xray.toggle");
    }

    public static boolean hasXRayCheckPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.xray.check");
    }

    public static boolean hasXRayAdminPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.xray.admin");
    }

    /**
     * A sequence is run with its own permission node, or jakesessentials.sequence.run when it has
     * none or is not loaded.
     */
    public static boolean hasSequenceRunPermission(CommandSourceStack src, String id) {
        SequenceDefinition def = SequenceManager.getSequence(id);
        String node = def != null && def.getPermission() != null && !def.getPermission().isEmpty()
                ? def.getPermission() : "jakesessentials.sequence.run";
        return admin(src, node);
    }

    public static boolean hasSequenceStopPermission(CommandSourceStack src, String id) {
        return admin(src, "jakesessentials.sequence.stop") || hasSequenceRunPermission(src, id);
    }

    public static boolean hasAnySequenceRunPermission(CommandSourceStack src) {
        return admin(src, "jakesessentials.sequence.run")
                || SequenceManager.getLoadedSequenceIds().stream().anyMatch(id -> hasSequenceRunPermission(src, id));
    }

    public static boolean hasAnySequencePermission(CommandSourceStack src) {
        for (String node : List.of("stop", "setup", "delete", "list", "reload", "schedule")) {
            if (admin(src, "jakesessentials.sequence." + node)) {
                return true;
            }
        }
        return hasAnySequenceRunPermission(src);
    }

    /**
     * The server owner: the console or an operator of level 4.
     */
    public static boolean isDeveloperOrOwner(CommandSourceStack src) {
        return check(src, "jakesessentials.owner", 4);
    }

    /**
     * Staff (operator level 2) have no home limit; everyone else has 3.
     */
    public static int getMaxHomes(ServerPlayer player) {
        return player.m_20310_(2) ? Integer.MAX_VALUE : 3;
    }

    /**
     * Staff (operator level 2) have no player warp limit; everyone else has 3.
     */
    public static int getMaxPlayerWarps(ServerPlayer player) {
        return player.m_20310_(2) ? Integer.MAX_VALUE : 3;
    }
}
