/*
 * Tracks teleport requests between players and carries them out once the receiving player accepts.
 * Pending requests live in one static map, keyed by the target's UUID, with each target's list
 * kept in the order requests were sent. /tpa and /tpahere store a request and send the target
 * clickable accept and reject buttons. /tpaccept and /tpreject then find either the newest request
 * or the one from a named player, check the config switches, and either discard the request or
 * hand the teleport to WarmupCooldownManager. Expired requests are removed lazily, only when a
 * target's list is read or added to; nothing sweeps the map on a timer.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;
import com.ralrenix.jakesessentials.TimeHelper;
import com.ralrenix.jakesessentials.VanishManager;
import com.ralrenix.jakesessentials.util.WarmupCooldownManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class TpaCommand {
    /**
     * TPA moves the sender to the target, and TPA_HERE moves the target to the sender, as
     * processAccept maps the two roles.
     */
    public enum RequestType {
        TPA,
        TPA_HERE
    }

    public static class TpaRequest {
        private final UUID senderId;
        private final String senderName;
        private final UUID targetId;
        private final String targetName;
        private final RequestType type;
        /**
         * An absolute wall-clock time in milliseconds, fixed when the request is built, so later
         * changes to the timeout do not affect requests already pending.
         */
        private final long expiryTime;

        public TpaRequest(UUID senderId, String senderName, UUID targetId, String targetName, RequestType type, long durationMs) {
            this.senderId = senderId;
            this.senderName = senderName;
            this.targetId = targetId;
            this.targetName = targetName;
            this.type = type;
            this.expiryTime = System.currentTimeMillis() + durationMs;
        }

        public UUID getSenderId() { return senderId; }
        public String getSenderName() { return senderName; }
        public UUID getTargetId() { return targetId; }
        public String getTargetName() { return targetName; }
        public RequestType getType() { return type; }
        /**
         * The comparison is strict, so a request is still valid at exactly its expiry time: one
         * created at t=1000 with 120000 ms expires at 121000, and it counts as expired only from
         * 121001.
         */
        public boolean isExpired() { return System.currentTimeMillis() > expiryTime; }
    }

    // Key: Target UUID, Value: List of TPA Requests
    private static final Map<UUID, List<TpaRequest>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Applied to every request in addRequest, so each one stays open for two minutes from its
     * latest send.
     */
    private static final long TIMEOUT_MS = 120_000L; // 2 minutes

    /**
     * Removes a target's list from the map once it is empty, so callers can treat a missing entry
     * and a list with no live requests the same way.
     */
    private static void cleanExpiredRequests(UUID targetId) {
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list != null) {
            list.removeIf(TpaRequest::isExpired);
            if (list.isEmpty()) {
                pendingRequests.remove(targetId);
            }
        }
    }

    /**
     * Each sender keeps at most one request per target, and sending again moves it to the end with
     * a fresh timer and the new type. For example, if A sends tpa and then B sends one, and A then
     * sends tpahere, the list becomes B followed by A's tpahere.
     */
    private static void addRequest(UUID senderId, String senderName, UUID targetId, String targetName, RequestType type) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.computeIfAbsent(targetId, k -> new ArrayList<>());
        // Remove any previous request from the same sender
        list.removeIf(req -> req.getSenderId().equals(senderId));
        list.add(new TpaRequest(senderId, senderName, targetId, targetName, type, TIMEOUT_MS));
    }

    /**
     * Because addRequest appends and re-sends move to the end, the last element is the most
     * recently sent request that has not expired.
     */
    private static TpaRequest getLatestRequest(UUID targetId) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list == null || list.isEmpty()) return null;
        // Return the most recently added request
        return list.get(list.size() - 1);
    }

    /**
     * A linear scan over the target's list; the first match is the only one, because addRequest
     * drops duplicates from the same sender.
     */
    private static TpaRequest getRequestFrom(UUID targetId, UUID senderId) {
        cleanExpiredRequests(targetId);
        List<TpaRequest> list = pendingRequests.get(targetId);
        if (list == null) return null;
        for (TpaRequest req : list) {
            if (req.getSenderId().equals(senderId)) {
                return req;
            }
        }
        return null;
    }

    /**
     * TpaRequest does not override equals, so this removes that exact object. Expired requests are
     * not pruned here.
     */
    private static void removeRequest(TpaRequest req) {
        List<TpaRequest> list = pendingRequests.get(req.getTargetId());
        if (list != null) {
            list.remove(req);
            if (list.isEmpty()) {
                pendingRequests.remove(req.getTargetId());
            }
        }
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpaNode() {
        return Commands.m_82127_("tpa")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> executeTpa(ctx, RequestType.TPA)));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpaHereNode() {
        return Commands.m_82127_("tpahere")
                .requires(src -> Permissions.player(src, "jakesessentials.tpahere"))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> executeTpa(ctx, RequestType.TPA_HERE)));
    }

    /**
     * Either permission is enough to answer a request. The bare command acts on the newest
     * request, and the player argument picks one sender's request.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildTpAcceptNode() {
        return Commands.m_82127_("tpaccept")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa") || Permissions.player(src, "jakesessentials.tpahere"))
                .executes(TpaCommand::executeAcceptLatest)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(TpaCommand::executeAcceptPlayer));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> buildTpRejectNode() {
        return Commands.m_82127_("tpreject")
                .requires(src -> Permissions.player(src, "jakesessentials.tpa") || Permissions.player(src, "jakesessentials.tpahere"))
                .executes(TpaCommand::executeRejectLatest)
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(TpaCommand::executeRejectPlayer));
    }

    /**
     * Returns 1 after storing the request and messaging both players. It returns 0 for a request
     * to oneself or for a vanished target the source may not see.
     */
    private static int executeTpa(CommandContext<CommandSourceStack> ctx, RequestType type) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sender = src.m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");

        if (sender.m_20148_().equals(target.m_20148_())) {
            src.m_81352_(Component.m_237113_("§cYou cannot teleport to yourself!"));
            return 0;
        }

        // A vanished target gets the same reply as an unknown player, unless the source passes the
        // cansee permission check.
        if (VanishManager.isVanished(target.m_20148_()) && 
            !Permissions.check(src, "jakesessentials.staffhelper.vanish.cansee", 2)) {
            src.m_81352_(Component.m_237113_("§cPlayer not found."));
            return 0;
        }

        String senderName = sender.m_7755_().getString();
        String targetName = target.m_7755_().getString();

        addRequest(sender.m_20148_(), senderName, target.m_20148_(), targetName, type);

        // Each button runs the namespaced accept or reject command with the sender's name, so the
        // player argument resolves that name when clicked; the hover text shows the same command.
        Component acceptBtn = Component.m_237113_("§6§l[Accept]")
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general tpaccept " + senderName))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e/jakesessentials general tpaccept " + senderName))));

        Component rejectBtn = Component.m_237113_("§c§l[Reject]")
                .m_130938_(style -> style
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jakesessentials general tpreject " + senderName))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_("§e/jakesessentials general tpreject " + senderName))));

        if (type == RequestType.TPA) {
            sender.m_213846_(Component.m_237113_("§aTeleport request sent to §e" + targetName + "§a."));
            target.m_213846_(Component.m_237113_("§e" + senderName + " §ahas requested to teleport to you. ")
                    .m_7220_(acceptBtn).m_130946_(" ").m_7220_(rejectBtn));
        } else {
            sender.m_213846_(Component.m_237113_("§aTeleport here request sent to §e" + targetName + "§a."));
            target.m_213846_(Component.m_237113_("§e" + senderName + " §ahas requested that you teleport to them. ")
                    .m_7220_(acceptBtn).m_130946_(" ").m_7220_(rejectBtn));
        }

        return 1;
    }

    private static int executeAcceptLatest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().m_81375_();
        TpaRequest req = getLatestRequest(target.m_20148_());
        if (req == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have any pending teleport requests."));
            return 0;
        }
        return processAccept(ctx, req, target);
    }

    private static int executeAcceptPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().m_81375_();
        ServerPlayer sender = EntityArgument.m_91474_(ctx, "player");
        
        TpaRequest req = getRequestFrom(target.m_20148_(), sender.m_20148_());
        if (req == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have a pending teleport request from §e" + sender.m_7755_().getString() + "§c."));
            return 0;
        }
        return processAccept(ctx, req, target);
    }

    /**
     * Returns 0 without teleporting if the feature is disabled, the sender is offline, or the
     * mover is on cooldown. Only the cooldown case keeps the request, so it can still be accepted
     * before it expires.
     */
    private static int processAccept(CommandContext<CommandSourceStack> ctx, TpaRequest req, ServerPlayer target) {
        // Feature disabled checks
        if (req.getType() == RequestType.TPA && StaffHelperConfig.COMMON.tpaDisabled.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe /tpa command is currently disabled!"));
            removeRequest(req);
            return 0;
        }
        if (req.getType() == RequestType.TPA_HERE && StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe /tpahere command is currently disabled!"));
            removeRequest(req);
            return 0;
        }

        // The sender is looked up again by UUID, because the request stores only IDs and names,
        // not player objects.
        ServerPlayer sender = ctx.getSource().m_81377_().m_6846_().m_11259_(req.getSenderId());
        if (sender == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThat player is no longer online!"));
            removeRequest(req);
            return 0;
        }

        // Example: Alice sends /tpa to Bob and Bob accepts, so Alice moves to Bob. If Alice had
        // sent /tpahere, Bob would move to Alice.
        ServerPlayer teleportingPlayer = req.getType() == RequestType.TPA ? sender : target;
        ServerPlayer destinationPlayer = req.getType() == RequestType.TPA ? target : sender;

        int warmupSec = StaffHelperConfig.COMMON.tpaWarmupSeconds.get();
        int cooldownSec = StaffHelperConfig.COMMON.tpaCooldownSeconds.get();

        // The cooldown belongs to the player who moves, not to whoever runs tpaccept. The
        // remaining time is in seconds, so it is multiplied by 1000 before formatting.
        int cooldownLeft = WarmupCooldownManager.checkCooldown(teleportingPlayer, WarmupCooldownManager.FeatureType.TPA, "jakesessentials.tpa.bypasscooldown", cooldownSec);
        if (cooldownLeft > 0) {
            ctx.getSource().m_81352_(Component.m_237113_("§c" + teleportingPlayer.m_7755_().getString() + " must wait " + TimeHelper.formatRemainingTime(cooldownLeft * 1000L) + " before teleporting again!"));
            return 0;
        }

        // The request is removed before the warmup starts, so a second accept during the warmup
        // cannot start another teleport.
        removeRequest(req);
        destinationPlayer.m_213846_(Component.m_237113_("§aTeleport request accepted."));

        WarmupCooldownManager.startWarmup(
            teleportingPlayer,
            WarmupCooldownManager.FeatureType.TPA,
            warmupSec,
            cooldownSec,
            "jakesessentials.tpa.bypasswarmup",
            () -> {
                // The destination's level, position and rotation are read when this callback runs,
                // not at acceptance, so the mover arrives where the destination player is after
                // the warmup.
                if (teleportingPlayer.m_6084_() && destinationPlayer.m_6084_()) {
                    teleportingPlayer.m_8999_((ServerLevel) destinationPlayer.m_9236_(), destinationPlayer.m_20185_(), destinationPlayer.m_20186_(), destinationPlayer.m_20189_(), destinationPlayer.m_146908_(), destinationPlayer.m_146909_());
                    teleportingPlayer.m_20334_(0.0, 0.0, 0.0);
                    teleportingPlayer.m_213846_(Component.m_237113_("§aTeleported to §e" + destinationPlayer.m_7755_().getString() + "§a."));
                }
            }
        );

        return 1;
    }

    private static int executeRejectLatest(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().m_81375_();
        TpaRequest req = getLatestRequest(target.m_20148_());
        if (req == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have any pending teleport requests."));
            return 0;
        }
        return processReject(ctx, req, target);
    }

    private static int executeRejectPlayer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer target = ctx.getSource().m_81375_();
        ServerPlayer sender = EntityArgument.m_91474_(ctx, "player");
        
        TpaRequest req = getRequestFrom(target.m_20148_(), sender.m_20148_());
        if (req == null) {
            ctx.getSource().m_81352_(Component.m_237113_("§cYou do not have a pending teleport request from §e" + sender.m_7755_().getString() + "§c."));
            return 0;
        }
        return processReject(ctx, req, target);
    }

    /**
     * Follows the same disable checks as processAccept. Unlike accepting, rejecting still works
     * when the sender is offline: the stored sender name is used for the target's message, and the
     * sender is told only if they can be found.
     */
    private static int processReject(CommandContext<CommandSourceStack> ctx, TpaRequest req, ServerPlayer target) {
        // Feature disabled checks
        if (req.getType() == RequestType.TPA && StaffHelperConfig.COMMON.tpaDisabled.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe /tpa command is currently disabled!"));
            removeRequest(req);
            return 0;
        }
        if (req.getType() == RequestType.TPA_HERE && StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("§cThe /tpahere command is currently disabled!"));
            removeRequest(req);
            return 0;
        }

        removeRequest(req);
        target.m_213846_(Component.m_237113_("§aTeleport request from §e" + req.getSenderName() + " §arejected."));
        
        ServerPlayer sender = ctx.getSource().m_81377_().m_6846_().m_11259_(req.getSenderId());
        if (sender != null) {
            sender.m_213846_(Component.m_237113_("§cYour teleport request to §e" + target.m_7755_().getString() + " §chas been rejected."));
        }

        return 1;
    }
}
