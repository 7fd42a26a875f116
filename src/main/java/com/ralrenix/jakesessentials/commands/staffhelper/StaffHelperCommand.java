/*
 * Registers the staff helper commands with the dispatcher, each top-level command guarded by its
 * config flag. It then adds the /staffhelper root, which holds the same commands as subcommands,
 * and a /sh alias that redirects to it. Where this mod supplies its own /ban, /unban or /kick, the
 * existing root node of that name is first removed through reflection on Brigadier's CommandNode
 * maps, so the new node replaces it instead of merging into it. The /staffhelper root is open to
 * any source holding at least one of the staff permissions it checks.
 */
package com.ralrenix.jakesessentials.commands.staffhelper;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import com.ralrenix.jakesessentials.Permissions;
import com.ralrenix.jakesessentials.StaffHelperConfig;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Registers the enabled staff helper commands and the /staffhelper (or /sh) root command,<br/>
 * replacing the vanilla /ban, /unban and /kick when those are enabled.
 */
public class StaffHelperCommand {

    /**
     * Player info, punishment history, invsee, endersee, xray and sequence are registered with no
     * config check. At the end, order matters: /staffhelper must be on the root before /sh looks
     * it up by name.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

        if (!StaffHelperConfig.COMMON.muteDisabled.get()) {
            dispatcher.register(MuteCommand.buildNode());
            dispatcher.register(UnmuteCommand.buildNode());
        }

        dispatcher.register(PlayerInfoCommand.buildNode());
        dispatcher.register(PunishmentHistoryCommand.buildNode());
        if (!StaffHelperConfig.COMMON.warnDisabled.get()) {
            dispatcher.register(WarnCommand.buildNode());
        }
        dispatcher.register(InvseeCommand.buildNode());
        dispatcher.register(EnderseeCommand.buildNode());
        if (!StaffHelperConfig.COMMON.nearDisabled.get()) {
            dispatcher.register(NearCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.vanishDisabled.get()) {
            dispatcher.register(VanishCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.freezeDisabled.get()) {
            dispatcher.register(FreezeCommand.buildFreezeNode());
            dispatcher.register(FreezeCommand.buildUnfreezeNode());
        }
        if (!StaffHelperConfig.COMMON.tempbanDisabled.get()) {
            dispatcher.register(TempbanCommand.buildTempbanNode());
        }
        if (!StaffHelperConfig.COMMON.unbanDisabled.get()) {
            // The vanilla node is removed before registering, because Brigadier's register adds
            // into an existing child of the same name rather than swapping it out.
            unregisterCommand(dispatcher, "unban");
            dispatcher.register(TempbanCommand.buildUnbanNode());
        }
        if (!StaffHelperConfig.COMMON.banDisabled.get()) {
            unregisterCommand(dispatcher, "ban");
            dispatcher.register(TempbanCommand.buildBanNode());
        }
        if (!StaffHelperConfig.COMMON.spawnDisabled.get()) {
            dispatcher.register(SpawnCommand.buildSpawnNode());
            dispatcher.register(SpawnCommand.buildSetSpawnNode());
        }
        if (!StaffHelperConfig.COMMON.kickDisabled.get()) {
            unregisterCommand(dispatcher, "kick");
            dispatcher.register(KickCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.feedDisabled.get()) {
            dispatcher.register(FeedCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.healDisabled.get()) {
            dispatcher.register(HealCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.flyDisabled.get()) {
            dispatcher.register(FlyCommand.buildNode());
        }
        if (!StaffHelperConfig.COMMON.tpaDisabled.get()) {
            dispatcher.register(TpaCommand.buildTpaNode());
            dispatcher.register(TpaCommand.buildTpAcceptNode());
            dispatcher.register(TpaCommand.buildTpRejectNode());
        }
        if (!StaffHelperConfig.COMMON.tpahereDisabled.get()) {
            dispatcher.register(TpaCommand.buildTpaHereNode());
        }
        if (!StaffHelperConfig.COMMON.rtpDisabled.get()) {
            dispatcher.register(RtpCommand.buildNode());
        }
        // SpectateCommand and SudoCommand also check their disabled flag inside their own
        // register, so the outer check and theirs agree.
        if (!StaffHelperConfig.COMMON.spectateDisabled.get()) {
            SpectateCommand.register(dispatcher);
        }
        if (!StaffHelperConfig.COMMON.sudoDisabled.get()) {
            SudoCommand.register(dispatcher);
        }
        if (!StaffHelperConfig.COMMON.enderchestDisabled.get()) {
            EnderchestCommand.register(dispatcher);
        }
        if (!StaffHelperConfig.COMMON.broadcastDisabled.get()) {
            BroadcastCommand.register(dispatcher);
        }
        XRayCommand.register(dispatcher);
        SequenceCommand.register(dispatcher);

        // This must come before the /sh node, which looks up the registered staffhelper child to
        // redirect to.
        dispatcher.register(buildStaffHelperNode());

        // /sh takes the requirement predicate from a freshly built /staffhelper node and redirects
        // to the registered one, so "/sh mute ..." parses as "/staffhelper mute ...".
        dispatcher.register(Commands.m_82127_("sh")
                .requires(buildStaffHelperNode().getRequirement())
                .redirect(dispatcher.getRoot().getChild("staffhelper")));
    }

    /**
     * Brigadier offers no public way to remove a node, so the root's private children, literals
     * and arguments maps are edited directly. The name is removed from all three because they are
     * read separately for lookup and parsing. Any reflection failure is swallowed, which leaves
     * the vanilla node in place for the following register to merge into.
     */
    @SuppressWarnings("unchecked")
    private static void unregisterCommand(CommandDispatcher<CommandSourceStack> dispatcher, String name) {
        try {
            RootCommandNode<CommandSourceStack> root = dispatcher.getRoot();

            Field childrenField = CommandNode.class.getDeclaredField("children");
            childrenField.setAccessible(true);
            Map<String, ?> children = (Map<String, ?>) childrenField.get(root);
            children.remove(name);

            Field literalsField = CommandNode.class.getDeclaredField("literals");
            literalsField.setAccessible(true);
            Map<String, ?> literals = (Map<String, ?>) literalsField.get(root);
            literals.remove(name);

            Field argumentsField = CommandNode.class.getDeclaredField("arguments");
            argumentsField.setAccessible(true);
            Map<String, ?> arguments = (Map<String, ?>) argumentsField.get(root);
            arguments.remove(name);
        } catch (Exception ignored) {
            // Silently fail if reflection is blocked
        }
    }

    /**
     * Builds the /staffhelper literal with every staff subcommand attached, whatever their config
     * flags. The root's requirement passes when any one of the listed permission checks holds, and
     * each child keeps its own requires, so a source can run only the subcommands it is allowed.
     * register calls this twice: once for the registered node and once to take its requirement for
     * /sh.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> buildStaffHelperNode() {

        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.m_82127_("staffhelper")
                .requires(src ->
                        Permissions.admin(src, "jakesessentials.staffhelper.mute")
                                || Permissions.admin(src, "jakesessentials.staffhelper.unmute")
                                || Permissions.admin(src, "jakesessentials.staffhelper.player-info")
                                || Permissions.admin(src, "jakesessentials.staffhelper.punishment-history")
                                || Permissions.admin(src, "jakesessentials.staffhelper.warn")
                                || Permissions.admin(src, "jakesessentials.staffhelper.invsee")
                                || Permissions.admin(src, "jakesessentials.staffhelper.endersee")
                                || Permissions.admin(src, "jakesessentials.staffhelper.near")
                                || Permissions.admin(src, "jakesessentials.staffhelper.vanish")
                                || Permissions.admin(src, "jakesessentials.staffhelper.freeze")
                                || Permissions.admin(src, "jakesessentials.staffhelper.tempban")
                                || Permissions.admin(src, "jakesessentials.staffhelper.unban")
                                || Permissions.admin(src, "jakesessentials.staffhelper.ban")
                                || Permissions.admin(src, "jakesessentials.staffhelper.kick")
                                || Permissions.hasSpectatePermission(src)
                                || Permissions.hasSudoPermission(src)
                                || Permissions.hasBroadcastPermission(src)
                                || Permissions.hasEnderchestPermission(src)
                                || Permissions.hasXRayPermission(src)
                                || Permissions.hasAnySequencePermission(src));

        builder.then(MuteCommand.buildNode());
        builder.then(UnmuteCommand.buildNode());
        builder.then(PlayerInfoCommand.buildNode());
        builder.then(PunishmentHistoryCommand.buildNode());
        builder.then(WarnCommand.buildNode());
        builder.then(InvseeCommand.buildNode());
        builder.then(EnderseeCommand.buildNode());
        builder.then(NearCommand.buildNode());
        builder.then(VanishCommand.buildNode());
        builder.then(FreezeCommand.buildFreezeNode());
        builder.then(FreezeCommand.buildUnfreezeNode());
        builder.then(TempbanCommand.buildTempbanNode());
        builder.then(TempbanCommand.buildUnbanNode());
        builder.then(TempbanCommand.buildBanNode());
        builder.then(KickCommand.buildNode());
        builder.then(SpectateCommand.buildNode());
        builder.then(SudoCommand.buildNode());
        builder.then(BroadcastCommand.buildNode());
        builder.then(EnderchestCommand.buildNode());
        builder.then(XRayCommand.buildNode());
        // The sequence builder takes its literal name as a parameter, given here as "sequence".
        builder.then(SequenceCommand.buildNode("sequence"));

        return builder;
    }
}
