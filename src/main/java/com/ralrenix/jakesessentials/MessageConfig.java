/*
 * Declares the mod's chat message templates as Forge common-config entries and turns them into
 * chat Components at runtime. A static initializer builds one ForgeConfigSpec together with a
 * Common instance, whose constructor defines every template in named sections. register() hands
 * that spec to Forge under a fixed file name. Callers pass one of Common's ConfigValue fields to
 * format or formatWithComponent. Those methods read the current string, substitute %name%
 * placeholders from token/value pairs, translate '&' color codes to '§' and build the Component.
 * The static COMMON and COMMON_SPEC pair is the only shared state.
 */
package com.ralrenix.jakesessentials;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Has only static members and one nested holder class. The spec and its holder are created once,
 * when the class is first initialized. This always happens before register() runs its body,
 * because register() reads COMMON_SPEC.
 */
@SuppressWarnings("null")
public class MessageConfig {
    /**
     * Spec describing every entry that Common defines. register() passes this object to Forge, and
     * the Common field handles were built against this same spec.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Holder of the typed ConfigValue handles. Callers pass its fields, such as
     * MessageConfig.COMMON.homeSet, to format and formatWithComponent.
     */
    public static final Common COMMON;

    static {
        // configure runs the Common constructor with a fresh Builder, then builds the spec from
        // what that constructor defined and returns both as one Pair. This keeps the handles in
        // COMMON and the entries in COMMON_SPEC describing the same keys.
        final Pair<Common, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder().configure(Common::new);
        // The right side of the Pair is the built spec and the left side is the Common instance,
        // as the Pair<Common, ForgeConfigSpec> type fixes.
        COMMON_SPEC = specPair.getRight();
        COMMON = specPair.getLeft();
    }

    /**
     * Registers the spec as a COMMON-type config through the current mod loading context. Reading
     * COMMON_SPEC here forces the static initializer to run first if it has not run yet.
     */
    public static void register() {
        // The file name includes a subfolder, so the messages file sits under a JakesEssentials
        // folder instead of directly beside other config files.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "JakesEssentials/messages.toml");
    }

    /**
     * Defines all message entries in its constructor. Each public final field is the handle for
     * one entry, and Java requires every final field to be assigned exactly once there. Adding a
     * message means adding a field here and a define call in the matching section of the
     * constructor.
     */
    public static class Common {
        // Flight Messages
        public final ForgeConfigSpec.ConfigValue<String> flyEnabled;
        public final ForgeConfigSpec.ConfigValue<String> flyDisabled;
        public final ForgeConfigSpec.ConfigValue<String> flyEnabledStaff;
        public final ForgeConfigSpec.ConfigValue<String> flyDisabledStaff;
        /**
         * Takes two placeholders, %target% and %state%. A caller must pass both pairs, because
         * format only replaces the tokens it is given, and an unmatched token stays in the chat
         * text as typed.
         */
        public final ForgeConfigSpec.ConfigValue<String> flyToggledOthers;
        public final ForgeConfigSpec.ConfigValue<String> flyNoPermission;

        // Feed / Heal Messages
        public final ForgeConfigSpec.ConfigValue<String> feedSelf;
        public final ForgeConfigSpec.ConfigValue<String> feedOthers;
        /**
         * %count% is inserted as a string the caller supplies. For example, the pair ("%count%",
         * "3") turns the default into "&aFed 3 players." before color translation.
         */
        public final ForgeConfigSpec.ConfigValue<String> feedSuccess;
        public final ForgeConfigSpec.ConfigValue<String> healSelf;
        public final ForgeConfigSpec.ConfigValue<String> healOthers;
        public final ForgeConfigSpec.ConfigValue<String> healSuccess;

        // Spawn Messages
        public final ForgeConfigSpec.ConfigValue<String> spawnTeleport;
        public final ForgeConfigSpec.ConfigValue<String> spawnTeleportOthers;
        public final ForgeConfigSpec.ConfigValue<String> spawnSuccessOthers;
        public final ForgeConfigSpec.ConfigValue<String> spawnNotSet;
        public final ForgeConfigSpec.ConfigValue<String> setSpawnSuccess;

        // Home Messages
        public final ForgeConfigSpec.ConfigValue<String> homeDefaultSet;
        public final ForgeConfigSpec.ConfigValue<String> homeSet;
        public final ForgeConfigSpec.ConfigValue<String> homeTeleportDefault;
        public final ForgeConfigSpec.ConfigValue<String> homeTeleport;
        public final ForgeConfigSpec.ConfigValue<String> homeNotFound;
        public final ForgeConfigSpec.ConfigValue<String> homeNoDefaultSet;
        public final ForgeConfigSpec.ConfigValue<String> homeNoHomesSet;
        /**
         * The default text uses %max% twice. String.replace changes every occurrence, so the pairs
         * ("%max%", "5") and ("%count%", "5") yield "limit of 5! (5/5)".
         */
        public final ForgeConfigSpec.ConfigValue<String> homeMaxLimitReached;
        public final ForgeConfigSpec.ConfigValue<String> homeDeleted;
        public final ForgeConfigSpec.ConfigValue<String> homeDefaultDeleted;

        // Warp Messages
        public final ForgeConfigSpec.ConfigValue<String> warpTeleport;
        public final ForgeConfigSpec.ConfigValue<String> warpSet;
        public final ForgeConfigSpec.ConfigValue<String> warpDeleted;
        public final ForgeConfigSpec.ConfigValue<String> warpNotFound;

        // Player Warp Messages
        public final ForgeConfigSpec.ConfigValue<String> pwSetSuccess;
        public final ForgeConfigSpec.ConfigValue<String> pwDelSuccess;
        public final ForgeConfigSpec.ConfigValue<String> pwTpSuccess;
        /**
         * Takes %warp% and %seconds%. The seconds value is inserted exactly as passed, so the
         * caller decides how it is rounded or formatted.
         */
        public final ForgeConfigSpec.ConfigValue<String> pwWarmupNotice;
        public final ForgeConfigSpec.ConfigValue<String> pwWarmupCancelled;
        public final ForgeConfigSpec.ConfigValue<String> pwCooldownNotice;
        public final ForgeConfigSpec.ConfigValue<String> pwMaxLimitReached;
        public final ForgeConfigSpec.ConfigValue<String> pwTrustAdded;
        public final ForgeConfigSpec.ConfigValue<String> pwTrustRemoved;

        // TPA and Msg Messages
        public final ForgeConfigSpec.ConfigValue<String> tpaSent;
        public final ForgeConfigSpec.ConfigValue<String> tpaAccepted;
        public final ForgeConfigSpec.ConfigValue<String> tpaRejected;
        /**
         * %time% is inserted verbatim, so the remaining-time text looks however the caller builds
         * that string.
         */
        public final ForgeConfigSpec.ConfigValue<String> msgMuted;

        // Nickname Messages
        public final ForgeConfigSpec.ConfigValue<String> nicknameSetSelf;
        public final ForgeConfigSpec.ConfigValue<String> nicknameSetOthers;
        public final ForgeConfigSpec.ConfigValue<String> nicknameClearedSelf;
        public final ForgeConfigSpec.ConfigValue<String> nicknameClearedOthers;
        public final ForgeConfigSpec.ConfigValue<String> nicknameCurrentSelf;
        public final ForgeConfigSpec.ConfigValue<String> nicknameNoNickSelf;

        // Party Chat Messages
        public final ForgeConfigSpec.ConfigValue<String> partyChatEnabled;
        public final ForgeConfigSpec.ConfigValue<String> partyChatDisabled;
        public final ForgeConfigSpec.ConfigValue<String> partyNotInParty;
        public final ForgeConfigSpec.ConfigValue<String> partyAlreadyInParty;
        public final ForgeConfigSpec.ConfigValue<String> partyCreated;
        public final ForgeConfigSpec.ConfigValue<String> partyNameExists;
        public final ForgeConfigSpec.ConfigValue<String> partyNotLeader;
        public final ForgeConfigSpec.ConfigValue<String> partyAlreadyMember;
        public final ForgeConfigSpec.ConfigValue<String> partyTargetInParty;
        public final ForgeConfigSpec.ConfigValue<String> partyInviteSent;
        public final ForgeConfigSpec.ConfigValue<String> partyInviteReceived;
        public final ForgeConfigSpec.ConfigValue<String> partyNoInvites;
        public final ForgeConfigSpec.ConfigValue<String> partyJoined;
        public final ForgeConfigSpec.ConfigValue<String> partyMemberJoined;
        public final ForgeConfigSpec.ConfigValue<String> partyInviteDenied;
        public final ForgeConfigSpec.ConfigValue<String> partyLeft;
        public final ForgeConfigSpec.ConfigValue<String> partyLeadershipTransferred;
        public final ForgeConfigSpec.ConfigValue<String> partyMemberLeft;
        public final ForgeConfigSpec.ConfigValue<String> partyKickedNotice;
        public final ForgeConfigSpec.ConfigValue<String> partyKickedBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> partyDisbandedNotice;
        /**
         * Chat-line format with %party%, %player% and %message%. format applies pairs in order,
         * and later pairs search text inserted by earlier ones. Passing the %message% pair last
         * therefore keeps message text from being read as a placeholder.
         */
        public final ForgeConfigSpec.ConfigValue<String> partyChatMessageFormat;

        // Freeze Messages
        public final ForgeConfigSpec.ConfigValue<String> freezeTitleBar;
        public final ForgeConfigSpec.ConfigValue<String> freezeBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> freezeNotice;
        public final ForgeConfigSpec.ConfigValue<String> unfreezeBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> unfreezeNotice;

        // Vanish Messages
        public final ForgeConfigSpec.ConfigValue<String> vanishEnabled;
        public final ForgeConfigSpec.ConfigValue<String> vanishDisabled;
        public final ForgeConfigSpec.ConfigValue<String> vanishActionBar;

        // Staff Moderation Messages
        public final ForgeConfigSpec.ConfigValue<String> muteBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> unmuteBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> warnBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> kickBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> banBroadcast;
        /**
         * Uses the same %target%, %staff%, %duration% and %reason% tokens as muteBroadcast, so one
         * set of pairs fills either template.
         */
        public final ForgeConfigSpec.ConfigValue<String> tempbanBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> unbanBroadcast;

        // Warmup & Cooldown Messages
        public final ForgeConfigSpec.ConfigValue<String> warmupNotice;
        public final ForgeConfigSpec.ConfigValue<String> warmupCancelledMove;
        public final ForgeConfigSpec.ConfigValue<String> warmupCancelledDamage;
        /**
         * Generic cooldown text. The player-warp section defines its own cooldown entry,
         * pwCooldownNotice, with the same %seconds% token.
         */
        public final ForgeConfigSpec.ConfigValue<String> cooldownNotice;

        // Enderchest Messages
        public final ForgeConfigSpec.ConfigValue<String> enderchestOpen;
        public final ForgeConfigSpec.ConfigValue<String> enderchestOthers;

        // Spectate Messages
        public final ForgeConfigSpec.ConfigValue<String> spectateEnabled;
        public final ForgeConfigSpec.ConfigValue<String> spectateDisabled;

        // Sudo Messages
        public final ForgeConfigSpec.ConfigValue<String> sudoExecuted;

        // Broadcast Messages
        public final ForgeConfigSpec.ConfigValue<String> broadcastFormat;

        // Sequence Messages
        public final ForgeConfigSpec.ConfigValue<String> sequenceStarted;
        public final ForgeConfigSpec.ConfigValue<String> sequenceStopped;
        public final ForgeConfigSpec.ConfigValue<String> sequenceStoppedAll;
        public final ForgeConfigSpec.ConfigValue<String> sequenceDeleted;
        public final ForgeConfigSpec.ConfigValue<String> sequenceNotFound;
        public final ForgeConfigSpec.ConfigValue<String> sequenceAlreadyRunning;
        public final ForgeConfigSpec.ConfigValue<String> sequenceNotRunning;
        public final ForgeConfigSpec.ConfigValue<String> sequenceReloaded;
        /**
         * Needs three pairs, %id%, %sequence% and %cron%, for the text to be complete. The cron
         * value is inserted as given.
         */
        public final ForgeConfigSpec.ConfigValue<String> scheduleCreated;
        public final ForgeConfigSpec.ConfigValue<String> schedulePaused;
        public final ForgeConfigSpec.ConfigValue<String> schedulePausedAll;
        public final ForgeConfigSpec.ConfigValue<String> scheduleResumed;
        public final ForgeConfigSpec.ConfigValue<String> scheduleResumedAll;
        public final ForgeConfigSpec.ConfigValue<String> scheduleRemoved;
        public final ForgeConfigSpec.ConfigValue<String> scheduleNotFound;

        // Marriage Messages
        public final ForgeConfigSpec.ConfigValue<String> marriageDisabled;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposeSent;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposeReceived;
        public final ForgeConfigSpec.ConfigValue<String> marriageAlreadyEngaged;
        public final ForgeConfigSpec.ConfigValue<String> marriageAlreadyMarried;
        public final ForgeConfigSpec.ConfigValue<String> marriageTargetEngaged;
        public final ForgeConfigSpec.ConfigValue<String> marriageTargetMarried;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposalAccepted;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposalRejected;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposalsDisabled;
        public final ForgeConfigSpec.ConfigValue<String> marriageProposalsToggled;
        public final ForgeConfigSpec.ConfigValue<String> marriageEngagementCancelled;
        public final ForgeConfigSpec.ConfigValue<String> marriageCeremonyStarted;
        public final ForgeConfigSpec.ConfigValue<String> marriageCeremonyVowsPrompt;
        public final ForgeConfigSpec.ConfigValue<String> marriageCeremonyVowAccepted;
        public final ForgeConfigSpec.ConfigValue<String> marriageCeremonyVowRejected;
        /**
         * %p1% and %p2% have no color code in front of them here, so the names keep the preceding
         * &a color. marriageCeremonyStarted, by contrast, colors them &e.
         */
        public final ForgeConfigSpec.ConfigValue<String> marriageCeremonyCompleted;
        public final ForgeConfigSpec.ConfigValue<String> marriageNotNearCouple;
        public final ForgeConfigSpec.ConfigValue<String> marriageKissSelf;
        public final ForgeConfigSpec.ConfigValue<String> marriageKissPartner;
        public final ForgeConfigSpec.ConfigValue<String> marriageHugSelf;
        public final ForgeConfigSpec.ConfigValue<String> marriageHugPartner;
        public final ForgeConfigSpec.ConfigValue<String> marriageNotNearPartner;
        public final ForgeConfigSpec.ConfigValue<String> marriageGiftSent;
        public final ForgeConfigSpec.ConfigValue<String> marriageGiftReceived;
        public final ForgeConfigSpec.ConfigValue<String> marriageGiftNoItem;
        public final ForgeConfigSpec.ConfigValue<String> marriageGiftInventoryFull;
        public final ForgeConfigSpec.ConfigValue<String> marriageChestOpened;
        public final ForgeConfigSpec.ConfigValue<String> marriageChestCooldown;
        public final ForgeConfigSpec.ConfigValue<String> marriageChestNotEmptyDivorce;
        public final ForgeConfigSpec.ConfigValue<String> marriageHomeSet;
        public final ForgeConfigSpec.ConfigValue<String> marriageHomeTeleport;
        public final ForgeConfigSpec.ConfigValue<String> marriageHomeNotSet;
        public final ForgeConfigSpec.ConfigValue<String> marriageTpRequested;
        public final ForgeConfigSpec.ConfigValue<String> marriageTpReceived;
        public final ForgeConfigSpec.ConfigValue<String> marriageChatFormat;
        public final ForgeConfigSpec.ConfigValue<String> marriageDivorcedNotice;
        public final ForgeConfigSpec.ConfigValue<String> marriageDivorcedBroadcast;
        public final ForgeConfigSpec.ConfigValue<String> marriageDivorceOfflineNotice;
        public final ForgeConfigSpec.ConfigValue<String> marriageDivorceConfirmPrompt;
        public final ForgeConfigSpec.ConfigValue<String> marriageAdminForceMarried;
        public final ForgeConfigSpec.ConfigValue<String> marriageAdminForceDivorced;
        /**
         * The only multi-line default: its Java literal contains \n separators. The formatted text
         * therefore carries line breaks between five labeled fields, each with its own
         * placeholder.
         */
        public final ForgeConfigSpec.ConfigValue<String> marriageAdminCheckFormat;
        public final ForgeConfigSpec.ConfigValue<String> marriageAdminChestseeOpened;

        /**
         * Builder calls run strictly in order. Each push opens a named section, each define inside
         * it becomes a key of that section, and the matching pop closes it. The first define
         * argument is the key looked up in the file and the second is the default used when that
         * key is absent. Renaming a key string therefore stops the file's existing entry from
         * mapping to the field.
         */
        Common(ForgeConfigSpec.Builder builder) {
            // The builder attaches these comment lines to the next item it defines, which here is
            // the Flight Messages section opened just below.
            builder.comment("=======================================================",
                            "  Jakes Essentials Messages Config",
                            "  Supports color codes using '&' (e.g. &a, &c, &6, &l)",
                            "=======================================================");

            // Section names contain spaces and are used exactly as given for the table names in
            // the TOML file. Each push in this constructor is closed by a pop before the next
            // section starts.
            builder.push("Flight Messages");
            // Defaults keep the '&' codes as typed. Translation to '§' happens only inside format
            // and formatWithComponent, so the file can be edited with plain '&'.
            flyEnabled = builder.define("flyEnabled", "&aFlight mode: &aEnabled");
            flyDisabled = builder.define("flyDisabled", "&aFlight mode: &cDisabled");
            flyEnabledStaff = builder.define("flyEnabledStaff", "&aFlight mode: &aEnabled &aby staff member!");
            flyDisabledStaff = builder.define("flyDisabledStaff", "&aFlight mode: &cDisabled &aby staff member!");
            flyToggledOthers = builder.define("flyToggledOthers", "&aToggled flight mode for %target% to: %state%");
            flyNoPermission = builder.define("flyNoPermission", "&cYour flight has been disabled as you no longer have permission!");
            // Every pop must match a push. Without this pop, all later sections would nest inside
            // Flight Messages, changing the path of every later key.
            builder.pop();

            // Of these six entries, only the two success lines take a placeholder, %count%.
            builder.push("Feed and Heal Messages");
            feedSelf = builder.define("feedSelf", "&aYou have been fed!");
            feedOthers = builder.define("feedOthers", "&aYou have been fed by a staff member!");
            feedSuccess = builder.define("feedSuccess", "&aFed %count% players.");
            healSelf = builder.define("healSelf", "&aYou have been healed!");
            healOthers = builder.define("healOthers", "&aYou have been healed by a staff member!");
            healSuccess = builder.define("healSuccess", "&aHealed %count% players.");
            builder.pop();

            builder.push("Spawn Messages");
            spawnTeleport = builder.define("spawnTeleport", "&aTeleported to spawn!");
            spawnTeleportOthers = builder.define("spawnTeleportOthers", "&aYou have been teleported to spawn by a staff member!");
            spawnSuccessOthers = builder.define("spawnSuccessOthers", "&aTeleported %count% players to spawn!");
            // The command shown in this default is plain text and is not checked against any
            // registered command.
            spawnNotSet = builder.define("spawnNotSet", "&cNo spawn point has been set yet! Use /jakesessentials general setspawn to set one.");
            setSpawnSuccess = builder.define("setSpawnSuccess", "&aSpawn point set at your current location!");
            builder.pop();

            // Home entries come in default-home and named-home variants. Only the named ones take
            // %home%, and the limit text takes %max% and %count%.
            builder.push("Home Messages");
            homeDefaultSet = builder.define("homeDefaultSet", "&aDefault home set at your current location!");
            homeSet = builder.define("homeSet", "&aHome '%home%' set at your current location!");
            homeTeleportDefault = builder.define("homeTeleportDefault", "&aTeleported to your default home!");
            homeTeleport = builder.define("homeTeleport", "&aTeleported to home '%home%'!");
            homeNotFound = builder.define("homeNotFound", "&cHome '%home%' not found! Use /homes to view your homes.");
            homeNoDefaultSet = builder.define("homeNoDefaultSet", "&cNo default home set! Specify a home name: /home <name>.");
            homeNoHomesSet = builder.define("homeNoHomesSet", "&cYou have not set any homes yet! Use /sethome to set your default home.");
            homeMaxLimitReached = builder.define("homeMaxLimitReached", "&cYou have reached your maximum home limit of %max%! (%count%/%max%)");
            homeDeleted = builder.define("homeDeleted", "&aHome '%home%' has been deleted.");
            homeDefaultDeleted = builder.define("homeDefaultDeleted", "&aDefault home has been deleted.");
            builder.pop();

            // All four warp entries use the single placeholder %warp%.
            builder.push("Warp Messages");
            warpTeleport = builder.define("warpTeleport", "&aTeleported to warp '%warp%'!");
            warpSet = builder.define("warpSet", "&aWarp '%warp%' created at your current location.");
            warpDeleted = builder.define("warpDeleted", "&aWarp '%warp%' deleted successfully.");
            warpNotFound = builder.define("warpNotFound", "&cWarp '%warp%' does not exist.");
            builder.pop();

            // Player-warp entries take %warp%, plus %seconds% for warmup and cooldown, %max% and
            // %count% for the limit, and %target% for the trust messages.
            builder.push("Player Warp Messages");
            pwSetSuccess = builder.define("pwSetSuccess", "&aPlayer warp &e%warp% &ahas been set at your location!");
            pwDelSuccess = builder.define("pwDelSuccess", "&aPlayer warp &e%warp% &ahas been deleted.");
            pwTpSuccess = builder.define("pwTpSuccess", "&aTeleported to player warp: &e%warp%");
            pwWarmupNotice = builder.define("pwWarmupNotice", "&aTeleporting to warp &e%warp% &ain &e%seconds%s&a. Don't move!");
            pwWarmupCancelled = builder.define("pwWarmupCancelled", "&cTeleportation cancelled due to movement or damage!");
            pwCooldownNotice = builder.define("pwCooldownNotice", "&cYou must wait &e%seconds%s &cbefore using player warps again!");
            pwMaxLimitReached = builder.define("pwMaxLimitReached", "&cYou have reached your maximum player warp limit of %max%! (%count%/%max%)");
            pwTrustAdded = builder.define("pwTrustAdded", "&aGranted &e%target% &atrust access to warp &e%warp%");
            pwTrustRemoved = builder.define("pwTrustRemoved", "&aRemoved &e%target% &afrom trust list for warp &e%warp%");
            builder.pop();

            // Only tpaSent and msgMuted carry placeholders, %target% and %time% respectively. The
            // two reply lines are fixed text.
            builder.push("TPA and Messaging Messages");
            tpaSent = builder.define("tpaSent", "&aTeleport request sent to %target%.");
            tpaAccepted = builder.define("tpaAccepted", "&aTeleport request accepted.");
            tpaRejected = builder.define("tpaRejected", "&cTeleport request rejected.");
            msgMuted = builder.define("msgMuted", "&cYou are muted! Time remaining: %time%");
            builder.pop();

            // %nickname% is inserted before color translation, so any '&' codes inside a nickname
            // value also become '§' codes during format.
            builder.push("Nickname Messages");
            nicknameSetSelf = builder.define("nicknameSetSelf", "&aYour nickname has been set to: %nickname%");
            nicknameSetOthers = builder.define("nicknameSetOthers", "&aSet nickname for &e%target% &ato: %nickname%");
            nicknameClearedSelf = builder.define("nicknameClearedSelf", "&aYour nickname has been cleared.");
            nicknameClearedOthers = builder.define("nicknameClearedOthers", "&aCleared nickname for &e%target%&a.");
            nicknameCurrentSelf = builder.define("nicknameCurrentSelf", "&aYour nickname is currently: %nickname%");
            nicknameNoNickSelf = builder.define("nicknameNoNickSelf", "&cYou do not have a nickname set. Use &e/nickname <name>&c to set one.");
            builder.pop();

            builder.push("Party Chat Messages");
            partyChatEnabled = builder.define("partyChatEnabled", "&aParty chat mode: &aEnabled. Messages sent will now be sent to your party.");
            partyChatDisabled = builder.define("partyChatDisabled", "&cParty chat mode: &cDisabled. Messages sent will now be sent to public chat.");

            // Membership texts name people with different tokens, %player%, %inviter%, %staff% and
            // %leader%, and parties with %party% or %name%. Each caller must pass the exact token
            // its template uses.
            partyNotInParty = builder.define("partyNotInParty", "&cYou are not currently in a party.");
            partyAlreadyInParty = builder.define("partyAlreadyInParty", "&cYou are already in a party! Leave or disband your current party first.");
            partyCreated = builder.define("partyCreated", "&aParty &e%name% &acreated successfully!");
            partyNameExists = builder.define("partyNameExists", "&cA party with the name '%name%' already exists.");
            partyNotLeader = builder.define("partyNotLeader", "&cOnly the party leader can perform this action.");
            partyAlreadyMember = builder.define("partyAlreadyMember", "&e%player% &cis already in your party.");
            partyTargetInParty = builder.define("partyTargetInParty", "&e%player% &cis already in another party.");
            partyInviteSent = builder.define("partyInviteSent", "&aInvited &e%player% &ato your party.");
            partyInviteReceived = builder.define("partyInviteReceived", "&e%inviter% &ainvited you to join party &e%party%&a!");
            partyNoInvites = builder.define("partyNoInvites", "&cYou have no pending party invitations.");
            partyJoined = builder.define("partyJoined", "&aJoined party &e%party%&a!");
            partyMemberJoined = builder.define("partyMemberJoined", "&e%player% &ajoined the party!");
            partyInviteDenied = builder.define("partyInviteDenied", "&cDenied party invitation for &e%party%&c.");
            partyLeft = builder.define("partyLeft", "&aYou left the party &e%party%&a.");
            // Takes %oldleader% and %newleader%. Neither contains %player% as a substring, so
            // replacing one token never alters the other.
            partyLeadershipTransferred = builder.define("partyLeadershipTransferred", "&e%oldleader% &7left the party. &e%newleader% &7is now the party leader.");
            partyMemberLeft = builder.define("partyMemberLeft", "&e%player% &7left the party.");
            partyKickedNotice = builder.define("partyKickedNotice", "&cYou were kicked from the party by &e%staff%&c.");
            partyKickedBroadcast = builder.define("partyKickedBroadcast", "&e%player% &7was kicked from the party by &e%staff%&7.");
            partyDisbandedNotice = builder.define("partyDisbandedNotice", "&cThe party &e%party% &cwas disbanded by &e%leader%&c.");
            partyChatMessageFormat = builder.define("partyChatMessageFormat", "&b[Party: %party%] &e%player%&f: %message%");
            builder.pop();

            // The freeze broadcast and the personal notice both take %time% and %reason%; the
            // broadcast also needs %target%.
            builder.push("Freeze Messages");
            freezeTitleBar = builder.define("freezeTitleBar", "&cYou are currently frozen by a staff member!");
            freezeBroadcast = builder.define("freezeBroadcast", "&c[StaffHelper] &e%target% &chas been frozen for &e%time% &cfor: &e%reason%");
            freezeNotice = builder.define("freezeNotice", "&cYou have been frozen for %time% for: &e%reason%");
            unfreezeBroadcast = builder.define("unfreezeBroadcast", "&a[StaffHelper] &e%target% &ahas been unfrozen");
            unfreezeNotice = builder.define("unfreezeNotice", "&aYou have been unfrozen!");
            builder.pop();

            builder.push("Vanish Messages");
            vanishEnabled = builder.define("vanishEnabled", "&aVanish enabled. You are now invisible.");
            vanishDisabled = builder.define("vanishDisabled", "&cVanish disabled. You are now visible.");
            vanishActionBar = builder.define("vanishActionBar", "&aYou are currently vanished.");
            builder.pop();

            // Every moderation broadcast takes %target% and %staff%. Mute and tempban add
            // %duration%, and mute, warn, kick, ban and tempban add %reason%.
            builder.push("Staff Moderation Messages");
            muteBroadcast = builder.define("muteBroadcast", "&c%target% has been muted by %staff% for %duration%! Reason: %reason%");
            unmuteBroadcast = builder.define("unmuteBroadcast", "&a%target% has been unmuted by %staff%.");
            warnBroadcast = builder.define("warnBroadcast", "&e%target% has been warned by %staff%! Reason: %reason%");
            kickBroadcast = builder.define("kickBroadcast", "&c%target% was kicked by %staff%! Reason: %reason%");
            banBroadcast = builder.define("banBroadcast", "&c%target% was permanently banned by %staff%! Reason: %reason%");
            tempbanBroadcast = builder.define("tempbanBroadcast", "&c%target% was tempbanned by %staff% for %duration%! Reason: %reason%");
            unbanBroadcast = builder.define("unbanBroadcast", "&a%target% was unbanned by %staff%.");
            builder.pop();

            // General warmup texts keep movement and damage cancellation as separate entries,
            // while the player-warp section uses one combined cancellation entry.
            builder.push("Warmup and Cooldown Messages");
            warmupNotice = builder.define("warmupNotice", "&eTeleporting in %seconds% seconds... Don't move!");
            warmupCancelledMove = builder.define("warmupCancelledMove", "&cTeleportation cancelled! You moved.");
            warmupCancelledDamage = builder.define("warmupCancelledDamage", "&cTeleportation cancelled! You took damage.");
            cooldownNotice = builder.define("cooldownNotice", "&cYou must wait %seconds%s before using this command again!");
            builder.pop();

            // Only enderchestOthers has a placeholder, %target%, naming whose chest was opened.
            builder.push("Enderchest Messages");
            enderchestOpen = builder.define("enderchestOpen", "&aOpened Ender Chest.");
            enderchestOthers = builder.define("enderchestOthers", "&aOpened Ender Chest of &e%target%&a.");
            builder.pop();

            // spectateDisabled takes %mode%, inserted as given, for the restored game mode shown
            // after the &e code.
            builder.push("Spectate Messages");
            spectateEnabled = builder.define("spectateEnabled", "&aEntered spectator mode.");
            spectateDisabled = builder.define("spectateDisabled", "&aRestored previous gamemode: &e%mode%&a.");
            builder.pop();

            // Takes %target% and %command%. The command text follows &f, so it shows in white
            // unless the inserted value carries its own '&' codes.
            builder.push("Sudo Messages");
            sudoExecuted = builder.define("sudoExecuted", "&aExecuted action as &e%target%&a: &f%command%");
            builder.pop();

            // A fixed prefix followed by %message%, so the caller's whole broadcast text goes in
            // one pair.
            builder.push("Broadcast Messages");
            broadcastFormat = builder.define("broadcastFormat", "&d[Broadcast] &f%message%");
            builder.pop();

            // Sequence and schedule entries share %id%. The ALL variants report %count%, and
            // scheduleCreated also takes %sequence% and %cron%.
            builder.push("Sequence Messages");
            sequenceStarted = builder.define("sequenceStarted", "&a[Sequence] Started sequence: &e%id%");
            sequenceStopped = builder.define("sequenceStopped", "&c[Sequence] Stopped sequence: &e%id%");
            sequenceStoppedAll = builder.define("sequenceStoppedAll", "&c[Sequence] Stopped ALL running sequences (%count% stopped).");
            sequenceDeleted = builder.define("sequenceDeleted", "&a[Sequence] Deleted sequence definition: &e%id%");
            sequenceNotFound = builder.define("sequenceNotFound", "&c[Sequence] Sequence not found: &e%id%");
            sequenceAlreadyRunning = builder.define("sequenceAlreadyRunning", "&c[Sequence] Sequence &e%id% &cis already running!");
            sequenceNotRunning = builder.define("sequenceNotRunning", "&c[Sequence] Sequence &e%id% &cis not running!");
            sequenceReloaded = builder.define("sequenceReloaded", "&a[Sequence] Sequence definitions reloaded. Loaded &e%count% &asequences.");
            scheduleCreated = builder.define("scheduleCreated", "&a[Sequence] Created schedule &e%id% &afor sequence &e%sequence% &a(&f%cron%&a)");
            schedulePaused = builder.define("schedulePaused", "&e[Sequence] Paused schedule: &e%id%");
            schedulePausedAll = builder.define("schedulePausedAll", "&e[Sequence] Paused ALL schedules (%count% updated).");
            scheduleResumed = builder.define("scheduleResumed", "&a[Sequence] Resumed schedule: &e%id%");
            scheduleResumedAll = builder.define("scheduleResumedAll", "&a[Sequence] Resumed ALL schedules (%count% updated).");
            scheduleRemoved = builder.define("scheduleRemoved", "&c[Sequence] Removed schedule: &e%id%");
            scheduleNotFound = builder.define("scheduleNotFound", "&c[Sequence] Schedule not found: &e%id%");
            builder.pop();

            // The largest section. Its tokens include %player%, %target%, %partner%, %p1%, %p2%,
            // %item%, %seconds% and %state%, so each call has to match the tokens of the template
            // it formats.
            builder.push("Marriage Messages");
            marriageDisabled = builder.define("marriageDisabled", "&cMarriage features are currently disabled on this server.");
            marriageProposeSent = builder.define("marriageProposeSent", "&aMarriage proposal sent to &e%target%&a!");
            marriageProposeReceived = builder.define("marriageProposeReceived", "&e%player% &ahas sent you a marriage proposal!");
            marriageAlreadyEngaged = builder.define("marriageAlreadyEngaged", "&cYou are already engaged! Cancel your engagement first.");
            marriageAlreadyMarried = builder.define("marriageAlreadyMarried", "&cYou are already married!");
            marriageTargetEngaged = builder.define("marriageTargetEngaged", "&e%target% &cis already engaged to someone else.");
            marriageTargetMarried = builder.define("marriageTargetMarried", "&e%target% &cis already married.");
            marriageProposalAccepted = builder.define("marriageProposalAccepted", "&aCongratulations! &e%player% &aaccepted your proposal. You are now engaged!");
            marriageProposalRejected = builder.define("marriageProposalRejected", "&c%player% &crejected your marriage proposal.");
            marriageProposalsDisabled = builder.define("marriageProposalsDisabled", "&e%target% &chas marriage proposals disabled.");
            marriageProposalsToggled = builder.define("marriageProposalsToggled", "&aMarriage proposals toggled to: &e%state%");
            marriageEngagementCancelled = builder.define("marriageEngagementCancelled", "&cEngagement with &e%partner% &chas been cancelled.");
            // %p1% and %p2% name the two partners here and in the completion, divorce broadcast
            // and admin texts.
            marriageCeremonyStarted = builder.define("marriageCeremonyStarted", "&d[Wedding] &aA wedding ceremony has begun between &e%p1% &aand &e%p2%&a!");
            marriageCeremonyVowsPrompt = builder.define("marriageCeremonyVowsPrompt", "&d[Wedding] &eDo you take %partner% to be your lawfully wedded partner?");
            marriageCeremonyVowAccepted = builder.define("marriageCeremonyVowAccepted", "&d[Wedding] &e%player% &asaid &lI DO&a!");
            marriageCeremonyVowRejected = builder.define("marriageCeremonyVowRejected", "&d[Wedding] &e%player% &csaid &lI DO NOT&c.");
            marriageCeremonyCompleted = builder.define("marriageCeremonyCompleted", "&d[Wedding] &a%p1% and %p2% are now officially MARRIED!");
            marriageNotNearCouple = builder.define("marriageNotNearCouple", "&cYou must be near both players to perform the wedding ceremony.");
            // These four defaults end with a character written as Java unicode escapes. It passes
            // through format unchanged, because only '&' is translated.
            marriageKissSelf = builder.define("marriageKissSelf", "&dYou kissed &e%partner%&d! \uD83D\uDC95");
            marriageKissPartner = builder.define("marriageKissPartner", "&d%partner% kissed you! \uD83D\uDC95");
            marriageHugSelf = builder.define("marriageHugSelf", "&dYou gave &e%partner% &da warm hug! \uD83D\uDC95");
            marriageHugPartner = builder.define("marriageHugPartner", "&d%partner% gave you a warm hug! \uD83D\uDC95");
            marriageNotNearPartner = builder.define("marriageNotNearPartner", "&cYou must be close to your partner to do that!");
            marriageGiftSent = builder.define("marriageGiftSent", "&aSent &e%item% &ato %partner%!");
            marriageGiftReceived = builder.define("marriageGiftReceived", "&aReceived &e%item% &afrom %partner%!");
            marriageGiftNoItem = builder.define("marriageGiftNoItem", "&cYou must be holding an item in your hand to gift!");
            marriageGiftInventoryFull = builder.define("marriageGiftInventoryFull", "&c%partner%'s inventory is full!");
            marriageChestOpened = builder.define("marriageChestOpened", "&aOpened shared marriage chest.");
            marriageChestCooldown = builder.define("marriageChestCooldown", "&cYou must wait %seconds%s before opening the shared chest again!");
            marriageChestNotEmptyDivorce = builder.define("marriageChestNotEmptyDivorce", "&cYour shared marriage chest must be completely empty before divorcing!");
            marriageHomeSet = builder.define("marriageHomeSet", "&aShared marriage home set at your current location!");
            marriageHomeTeleport = builder.define("marriageHomeTeleport", "&aTeleported to your shared marriage home!");
            marriageHomeNotSet = builder.define("marriageHomeNotSet", "&cNo shared marriage home set! Use /marriage sethome to set one.");
            marriageTpRequested = builder.define("marriageTpRequested", "&aTeleport request sent to %partner%.");
            marriageTpReceived = builder.define("marriageTpReceived", "&e%partner% &awants to teleport to you!");
            marriageChatFormat = builder.define("marriageChatFormat", "&d[Marriage] &e%player%&f: %message%");
            marriageDivorcedNotice = builder.define("marriageDivorcedNotice", "&cYou have divorced &e%partner%&c.");
            marriageDivorcedBroadcast = builder.define("marriageDivorcedBroadcast", "&e%p1% &cand &e%p2% &chave ended their marriage.");
            marriageDivorceOfflineNotice = builder.define("marriageDivorceOfflineNotice", "&c[Notice] While you were offline, your marriage with &e%partner% &cwas ended.");
            marriageDivorceConfirmPrompt = builder.define("marriageDivorceConfirmPrompt", "&cAre you sure you want to divorce &e%partner%&c? This action cannot be undone.");
            marriageAdminForceMarried = builder.define("marriageAdminForceMarried", "&a[Admin] Force-married &e%p1% &aand &e%p2%&a.");
            marriageAdminForceDivorced = builder.define("marriageAdminForceDivorced", "&a[Admin] Force-divorced &e%p1% &aand &e%p2%&a.");
            // Five placeholders: %player%, %status%, %partner%, %priest% and %date%. Values go in
            // as given, so the date text is whatever string the caller formats.
            marriageAdminCheckFormat = builder.define("marriageAdminCheckFormat", "&6=== Relationship Status for %player% ===\n&aStatus: &e%status%\n&aPartner: &e%partner%\n&aPriest: &e%priest%\n&aMarried Date: &e%date%");
            marriageAdminChestseeOpened = builder.define("marriageAdminChestseeOpened", "&a[Admin] Opened shared chest for couple &e%p1% &aand &e%p2%&a.");
            // Closes the marriage section, so the constructor finishes with no section left open.
            builder.pop();
        }
    }

    /**
     * Parses a configured message template, replaces placeholders, translates color codes, and returns a Minecraft Component.
     * @param configValue The ForgeConfigSpec ConfigValue containing the template.
     * @param replacements The placeholders to replace in pairs (e.g. "%player%", "Alice").
     * @return Formatted Component.
     */
    public static Component format(ForgeConfigSpec.ConfigValue<String> configValue, String... replacements) {
        // Reads the value on each call; this class caches nothing, so each message uses whatever
        // value the ConfigValue holds at that moment.
        String text = configValue.get();
        // A null value becomes the empty string. The method then returns a Component built from ""
        // instead of failing.
        if (text == null) text = "";

        // A null varargs array means no replacements. Calling format(value) with no extra
        // arguments passes an empty array instead, which the loop also skips because length - 1 is
        // -1.
        if (replacements != null) {
            // Steps through tokens and values in pairs, so a trailing token without a value is
            // ignored. With three arguments only i = 0 runs, because 2 < 2 is false.
            for (int i = 0; i < replacements.length - 1; i += 2) {
                // A pair whose token or value is null is skipped entirely, leaving that
                // placeholder in the text.
                if (replacements[i] != null && replacements[i + 1] != null) {
                    // String.replace substitutes every occurrence. Pairs apply in order, so later
                    // pairs also see text inserted by earlier ones. For example, "&e%player%
                    // joined" with ("%player%", "Alice") becomes "&eAlice joined".
                    text = text.replace(replacements[i], replacements[i + 1]);
                }
            }
        }

        // Translation runs after substitution, so every '&' is converted, including any inside
        // inserted values. Continuing the example, "&eAlice joined" becomes "§eAlice joined".
        text = text.replace('&', '§');
        // The fully translated text goes to Component.m_237113_ as a single string, and the
        // Component it gives back is the result.
        return Component.m_237113_(text);
    }

    /**
     * Parses a configured message template, replaces placeholders (other than the preserved target placeholder),
     * translates color codes, and carefully splits the text around the target placeholder to inject a hover/click
     * Component while preserving colors and formatting of the surrounding segments.
     *
     * @param configValue The configured message string.
     * @param targetPlaceholder The exact placeholder to locate (e.g. "%arg%" or "%log-list-placeholder%").
     * @param replacementComponent The pre-built interactive Minecraft component to inject.
     * @param otherReplacements Other replacement pairs (e.g. "%player%", "Alice") applied to surrounding text.
     * @return Formatted Minecraft Component with the interactive target injected.
     */
    public static Component formatWithComponent(
            ForgeConfigSpec.ConfigValue<String> configValue,
            String targetPlaceholder,
            Component replacementComponent,
            String... otherReplacements) {
        // Same null handling as format: a null template is treated as "".
        String rawText = configValue.get();
        if (rawText == null) rawText = "";

        // Apply other replacements (player names, etc.) first
        if (otherReplacements != null) {
            // Same pair loop as format: a trailing token without a value is ignored, and pairs
            // with a null token or value are skipped. If an inserted value contains
            // targetPlaceholder, that inserted copy can be the occurrence split on below.
            for (int i = 0; i < otherReplacements.length - 1; i += 2) {
                if (otherReplacements[i] != null && otherReplacements[i + 1] != null) {
                    rawText = rawText.replace(otherReplacements[i], otherReplacements[i + 1]);
                }
            }
        }

        // Translate color codes
        rawText = rawText.replace('&', '§');

        // The search runs on the translated text, so a target containing '&' would no longer
        // match. targetPlaceholder must be non-null, since String.indexOf throws
        // NullPointerException for null. Only the first occurrence is found, and an empty target
        // gives index 0.
        int index = rawText.indexOf(targetPlaceholder);
        // When the placeholder is absent, the result equals what format returns for the same
        // pairs, and replacementComponent goes unused.
        if (index < 0) {
            // Placeholder not found in message: return standard component
            return Component.m_237113_(rawText);
        }

        // For the text "§aClick %arg% now" and the target "%arg%", index is 8, so before is
        // "§aClick ".
        String before = rawText.substring(0, index);
        // Skips the placeholder's length. In the example, after is " now". Any later copy of the
        // target stays inside after as literal text.
        String after = rawText.substring(index + targetPlaceholder.length());

        // Builds the result in the order before, replacementComponent, after, by chaining m_7220_
        // on the Component made from before.
        return Component.m_237113_(before)
                .m_7220_(replacementComponent)
                .m_7220_(Component.m_237113_(after));
    }
}
