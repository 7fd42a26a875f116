/*
 * Defines the mod's common-side settings using Forge's config spec. A static initializer runs
 * Common's constructor against a ForgeConfigSpec.Builder. While it runs, the builder records each
 * setting's TOML path, default value, allowed range and comment, and the constructor keeps the
 * handle it returns in a final field. The built spec and the filled Common are then published as
 * COMMON_SPEC and COMMON. register() gives the spec to Forge under the COMMON type with a custom
 * file path, and other code then reads current values through COMMON's handles. The settings cover
 * staff broadcasts, switches for standalone root commands, warmup and cooldown timers, join and
 * leave messages, random teleport, chat formatting, warps, homes, marriage features and an update
 * check.
 */
package com.ralrenix.jakesessentials;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static state. The spec and its value handles are created once, when the class is
 * first initialized, and are shared by every caller after that.
 */
public class StaffHelperConfig {
    /**
     * This is the schema Forge loads, validates and writes the TOML file against. It is produced
     * by the same configure call that fills COMMON, so the two always describe the same set of
     * keys.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Holds the value handles, not plain values. Calling get() on a field returns what Forge
     * loaded from the file. Before Forge loads the spec, the handles have no file data behind
     * them.
     */
    public static final Common COMMON;

    static {
        // configure first calls Common::new with the builder, which registers every setting, and
        // then builds the spec from what was registered. The Pair has the constructed Common on
        // the left and the spec on the right. Any define call made outside the constructor would
        // therefore not be part of COMMON_SPEC.
        final Pair<Common, ForgeConfigSpec> commonPair = new ForgeConfigSpec.Builder().configure(Common::new);
        // Both statics are assigned in this one block, so reading either one (for example through
        // register()) triggers the whole construction exactly once.
        COMMON_SPEC = commonPair.getRight();
        COMMON = commonPair.getLeft();
    }

    /**
     * Fields are grouped in the source by section-like comments, but the TOML section of a setting
     * comes from the push and pop calls in the constructor, not from where the field is declared.
     * For example, playBroadcastSound is declared among the command switches but is written under
     * "StaffHelper - Broadcasts".
     */
    public static class Common {
        // Broadcasts
        public final ForgeConfigSpec.BooleanValue broadcastMutes;
        public final ForgeConfigSpec.BooleanValue broadcastWarnings;
        public final ForgeConfigSpec.BooleanValue broadcastFreezes;
        public final ForgeConfigSpec.BooleanValue broadcastKicks;
        public final ForgeConfigSpec.BooleanValue broadcastTempban;
        public final ForgeConfigSpec.BooleanValue broadcastBan;

        // Disabled Root Commands (StaffHelper)
        public final ForgeConfigSpec.BooleanValue muteDisabled;
        public final ForgeConfigSpec.BooleanValue warnDisabled;
        public final ForgeConfigSpec.BooleanValue nearDisabled;
        public final ForgeConfigSpec.BooleanValue vanishDisabled;
        public final ForgeConfigSpec.BooleanValue spectateDisabled;
        public final ForgeConfigSpec.BooleanValue sudoDisabled;
        public final ForgeConfigSpec.BooleanValue broadcastDisabled;
        /**
         * Declared among the command switches, but defined in the constructor inside the
         * "StaffHelper - Broadcasts" table, together with the sound resource, volume and pitch
         * handles that follow.
         */
        public final ForgeConfigSpec.BooleanValue playBroadcastSound;
        public final ForgeConfigSpec.ConfigValue<String> broadcastSoundResource;
        public final ForgeConfigSpec.DoubleValue broadcastSoundVolume;
        public final ForgeConfigSpec.DoubleValue broadcastSoundPitch;
        public final ForgeConfigSpec.BooleanValue enderchestDisabled;
        /**
         * Defined under "StaffHelper - General" with a range of 1 to 365. Because 0 is below the
         * minimum, at least one day of logs is always configured.
         */
        public final ForgeConfigSpec.IntValue logRetentionDays;
        public final ForgeConfigSpec.BooleanValue freezeDisabled;
        public final ForgeConfigSpec.BooleanValue tempbanDisabled;
        public final ForgeConfigSpec.BooleanValue unbanDisabled;
        public final ForgeConfigSpec.BooleanValue banDisabled;
        public final ForgeConfigSpec.BooleanValue kickDisabled;

        // General Settings
        public final ForgeConfigSpec.IntValue warningDurationHours;
        /**
         * Its range starts at -1 instead of 0 or 1, which lets the -1 sentinel pass validation.
         * The upper bound of 87600 hours is 3650 days.
         */
        public final ForgeConfigSpec.IntValue defaultFreezeDurationHours;
        public final ForgeConfigSpec.IntValue spawnWarmupSeconds;
        public final ForgeConfigSpec.IntValue spawnCooldownSeconds;
        public final ForgeConfigSpec.IntValue defaultWarpWarmupSeconds;
        public final ForgeConfigSpec.IntValue homeWarmupSeconds;
        public final ForgeConfigSpec.IntValue homeCooldownSeconds;
        public final ForgeConfigSpec.IntValue tpaWarmupSeconds;
        public final ForgeConfigSpec.IntValue tpaCooldownSeconds;
        public final ForgeConfigSpec.IntValue rtpWarmupSeconds;

        // Instant-Use Cooldowns
        public final ForgeConfigSpec.IntValue feedCooldownSeconds;
        public final ForgeConfigSpec.IntValue healCooldownSeconds;
        public final ForgeConfigSpec.IntValue enderchestCooldownSeconds;

        // Disabled Root Commands (General)
        public final ForgeConfigSpec.BooleanValue rulesDisabled;
        public final ForgeConfigSpec.BooleanValue spawnDisabled;
        public final ForgeConfigSpec.BooleanValue feedDisabled;
        public final ForgeConfigSpec.BooleanValue healDisabled;
        public final ForgeConfigSpec.BooleanValue flyDisabled;
        public final ForgeConfigSpec.BooleanValue tpaDisabled;
        public final ForgeConfigSpec.BooleanValue tpahereDisabled;
        public final ForgeConfigSpec.BooleanValue rtpDisabled;
        
        // Features
        public final ForgeConfigSpec.BooleanValue disableFlyOnJoinWithoutPermission;
        public final ForgeConfigSpec.BooleanValue spawnNewPlayersAtSpawn;
        
        public final ForgeConfigSpec.BooleanValue enableFirstJoinMessage;
        public final ForgeConfigSpec.ConfigValue<String> firstJoinMessage;
        public final ForgeConfigSpec.BooleanValue enableJoinMessage;
        public final ForgeConfigSpec.ConfigValue<String> joinMessage;
        public final ForgeConfigSpec.BooleanValue enableLeaveMessage;
        public final ForgeConfigSpec.ConfigValue<String> leaveMessage;
        
        /**
         * The wildcard element type comes from defineList. Callers receive the list as loaded from
         * the file and read its entries as strings.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> rtpAllowedDimensions;
        public final ForgeConfigSpec.BooleanValue rtpUseSpawnRange;
        public final ForgeConfigSpec.IntValue rtpSpawnRange;
        public final ForgeConfigSpec.IntValue rtpCooldownSeconds;
        
        // Chat and Messaging
        public final ForgeConfigSpec.BooleanValue msgDisabled;
        public final ForgeConfigSpec.BooleanValue partyChatDisabled;
        public final ForgeConfigSpec.BooleanValue chatFormatDisabled;
        public final ForgeConfigSpec.BooleanValue nicknameDisabled;
        public final ForgeConfigSpec.ConfigValue<String> chatFormat;
        public final ForgeConfigSpec.BooleanValue enableTimestamp;
        public final ForgeConfigSpec.ConfigValue<String> timestampFormat;
        public final ForgeConfigSpec.BooleanValue allowReplyWhileMuted;

        // Disabled Root Commands (Player)
        public final ForgeConfigSpec.BooleanValue warpDisabled;
        public final ForgeConfigSpec.BooleanValue setwarpDisabled;
        public final ForgeConfigSpec.BooleanValue delwarpDisabled;
        public final ForgeConfigSpec.BooleanValue warpsDisabled;
        public final ForgeConfigSpec.BooleanValue listwarpsDisabled;
        /**
         * Although declared with the player warp and home switches, this cooldown is defined in
         * the top-level "General" table.
         */
        public final ForgeConfigSpec.IntValue defaultWarpCooldownSeconds;
        public final ForgeConfigSpec.BooleanValue homeDisabled;
        public final ForgeConfigSpec.BooleanValue sethomeDisabled;
        public final ForgeConfigSpec.BooleanValue delhomeDisabled;
        public final ForgeConfigSpec.BooleanValue homesDisabled;
        public final ForgeConfigSpec.BooleanValue listhomesDisabled;
        public final ForgeConfigSpec.BooleanValue playerWarpDisabled;
        public final ForgeConfigSpec.BooleanValue sequenceDisabled;
        public final ForgeConfigSpec.IntValue playerWarpWarmupSeconds;
        public final ForgeConfigSpec.IntValue playerWarpCooldownSeconds;

        // Marriage and Partnership Settings
        public final ForgeConfigSpec.BooleanValue marriageDisabled;
        public final ForgeConfigSpec.BooleanValue marriageChestDisabled;
        public final ForgeConfigSpec.BooleanValue marriageHomeDisabled;
        public final ForgeConfigSpec.BooleanValue marriageTpDisabled;
        public final ForgeConfigSpec.BooleanValue marriageTpRequireAcceptance;
        public final ForgeConfigSpec.IntValue marryHomeWarmupSeconds;
        public final ForgeConfigSpec.IntValue marryHomeCooldownSeconds;
        public final ForgeConfigSpec.IntValue marryTpWarmupSeconds;
        public final ForgeConfigSpec.IntValue marryTpCooldownSeconds;
        public final ForgeConfigSpec.IntValue marryChestCooldownSeconds;
        /**
         * Stored as an IntValue limited to 9 through 54 slots, with 27 as the default.
         */
        public final ForgeConfigSpec.IntValue marriageChestSize;
        public final ForgeConfigSpec.DoubleValue interactionDistance;
        public final ForgeConfigSpec.DoubleValue priestCeremonyDistance;
        public final ForgeConfigSpec.ConfigValue<String> kissSound;
        public final ForgeConfigSpec.ConfigValue<String> hugSound;

        // Update Checker Settings
        public final ForgeConfigSpec.BooleanValue enableUpdateChecker;
        public final ForgeConfigSpec.ConfigValue<String> updateCheckerUrl;

        /**
         * Registers every setting on the shared builder in a fixed order. comment() attaches text
         * to the next push or define, push() opens a nested TOML table, and pop() closes the most
         * recent one. Java requires each final field to be assigned exactly once here. The key
         * strings given to define are what users' files contain, so renaming a key makes an
         * existing saved value be ignored and the default be used instead.
         */
        Common(final ForgeConfigSpec.Builder builder) {
            // === Jakes Essentials Config ===
            builder.comment(
                    "=======================================================",
                    "  Jakes Essentials Config",
                    "Wiki: https://mods.example/",
                    "======================================================="
                    );
            // The header comment above is still pending when this push runs, so it becomes the
            // comment of this first table. Each key defined below is stored under this table; for
            // example, broadcastMutes lives at "StaffHelper - Broadcasts" then "broadcastMutes".
            builder.push("StaffHelper - Broadcasts");
            broadcastMutes = builder
                .comment("If true, muting a player will broadcast a message to the entire server. Default: true")
                .define("broadcastMutes", true);
            broadcastWarnings = builder
                .comment("If true, warning a player will broadcast a message to the entire server. Default: false")
                .define("broadcastWarnings", true);
            broadcastFreezes = builder
                .comment("If true, freezing/unfreezing a player will broadcast a message to the entire server. Default: true")
                .define("broadcastFreezes", false);
            broadcastKicks = builder
                .comment("If true, kicking a player will broadcast a message to the entire server. Default: true")
                .define("broadcastKicks", true);
            // Sound settings are placed in the broadcasts table, even though the fields are
            // declared elsewhere in the class.
            playBroadcastSound = builder
                .comment("If true, broadcasting a message via /broadcast will play a notification sound to all online players. Default: true")
                .define("playBroadcastSound", true);
            broadcastSoundResource = builder
                .comment("The sound resource ID to play on broadcast. Default: minecraft:block.note_block.pling")
                .define("broadcastSoundResource", "minecraft:block.note_block.pling");
            // defineInRange with double arguments yields a DoubleValue. Volume accepts 0.0 to
            // 10.0, and pitch below accepts 0.0 to 2.0, so a pitch of 2.5 in the file is outside
            // the accepted range and is not taken as written.
            broadcastSoundVolume = builder
                .comment("Sound volume for broadcast notification. Default: 1.0")
                .defineInRange("broadcastSoundVolume", 1.0, 0.0, 10.0);
            broadcastSoundPitch = builder
                .comment("Sound pitch for broadcast notification. Default: 1.0")
                .defineInRange("broadcastSoundPitch", 1.0, 0.0, 2.0);
            // Closes the broadcasts table, so the next push opens a sibling table at the top level
            // rather than a nested one.
            builder.pop();

            // The tempban and ban broadcast toggles get their own table, so their paths differ
            // from the other broadcast toggles even though they do the same kind of job.
            builder.push("StaffHelper - Bans");
            broadcastTempban = builder
                .comment("If true, tempbanning a player will broadcast a message to the entire server. Default: true")
                .define("broadcastTempban", true);
            broadcastBan = builder
                .comment("If true, permanently banning a player will broadcast a message to the entire server. Default: true")
                .define("broadcastBan", true);
            builder.pop();

            builder.push("StaffHelper - General");
            // The minimum of 1 means a warning counts as recent for at least an hour. The maximum
            // of 87600 hours equals 3650 days.
            warningDurationHours = builder
                .comment("How long warning records are considered active/recent in hours. Default: 24")
                .defineInRange("warningDurationHours", 24, 1, 87600);
            // Any value from -1 to 87600 is accepted, including 0.
            defaultFreezeDurationHours = builder
                .comment("The default duration for freezes in hours if no duration is specified. Use -1 for infinite. Default: -1")
                .defineInRange("defaultFreezeDurationHours", -1, -1, 87600);

            // The range of 1 to 365 days keeps the retention at one day or more.
            logRetentionDays = builder
                .comment("Number of days audit logs are kept in serverconfig/JakesEssentials/Logs/. Default: 2")
                .defineInRange("logRetentionDays", 2, 1, 365);
            // The warmup and cooldown settings in this table share the range 0 to 86400 seconds.
            // 86400 seconds is exactly one day, so no configured wait can exceed 24 hours.
            spawnWarmupSeconds = builder
                .comment("Warmup duration in seconds before /spawn teleportation. Default: 5")
                .defineInRange("spawnWarmupSeconds", 5, 0, 86400);
            spawnCooldownSeconds = builder
                .comment("Cooldown duration in seconds after successful /spawn teleportation. Default: 0")
                .defineInRange("spawnCooldownSeconds", 0, 0, 86400);
            defaultWarpWarmupSeconds = builder
                .comment("Warmup duration in seconds before /warp teleportation. Default: 5")
                .defineInRange("defaultWarpWarmupSeconds", 5, 0, 86400);
            homeWarmupSeconds = builder
                .comment("Warmup duration in seconds before /home teleportation. Default: 5")
                .defineInRange("homeWarmupSeconds", 5, 0, 86400);
            homeCooldownSeconds = builder
                .comment("Cooldown duration in seconds after successful /home teleportation. Default: 0")
                .defineInRange("homeCooldownSeconds", 0, 0, 86400);
            tpaWarmupSeconds = builder
                .comment("Warmup duration in seconds before /tpa teleportation. Default: 5")
                .defineInRange("tpaWarmupSeconds", 5, 0, 86400);
            tpaCooldownSeconds = builder
                .comment("Cooldown duration in seconds after successful /tpa teleportation. Default: 0")
                .defineInRange("tpaCooldownSeconds", 0, 0, 86400);
            rtpWarmupSeconds = builder
                .comment("Warmup duration in seconds before /rtp teleportation. Default: 5")
                .defineInRange("rtpWarmupSeconds", 5, 0, 86400);
            // The instant-use cooldowns for feed, heal and enderchest are defined in this same
            // table, with the same 0 to 86400 second range as the teleport timers.
            feedCooldownSeconds = builder
                .comment("Cooldown duration in seconds after using /feed. Default: 0")
                .defineInRange("feedCooldownSeconds", 0, 0, 86400);
            healCooldownSeconds = builder
                .comment("Cooldown duration in seconds after using /heal. Default: 0")
                .defineInRange("healCooldownSeconds", 0, 0, 86400);
            enderchestCooldownSeconds = builder
                .comment("Cooldown duration in seconds after using /enderchest. Default: 0")
                .defineInRange("enderchestCooldownSeconds", 0, 0, 86400);
            // Closes "StaffHelper - General"; the trailing comment names the table being closed,
            // not the one opened next.
            builder.pop(); // General

            // Opens the staff command switch table. Every switch in it defaults to false, so a
            // missing or fresh file leaves each standalone root command enabled.
            builder.push("StaffHelper - DisabledCommands");
            builder.comment(
                    "=========================================================================================================",
                    " NOTE: Disabling a command here only disables its standalone root command (e.g. /mute, /kick).",
                    " The command can still be accessed via /staffhelper or /jakesessentials staffhelper if the player has permission.",
                    " Setting the permission node to false (or revoking it) is required to fully remove access.",
                    "========================================================================================================="
                );
            // The file key is the bare command name ("mute"), while the field adds a Disabled
            // suffix. The other staff switches below follow the same pattern, so look up the key
            // string rather than the field name when matching a file entry.
            muteDisabled = builder
                .comment("If true, the root /mute command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("mute", false);
            warnDisabled = builder
                .comment("If true, the root /warn command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("warn", false);
            nearDisabled = builder
                .comment("If true, the root /near command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("near", false);
            vanishDisabled = builder
                .comment("If true, the root /vanish command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("vanish", false);
            spectateDisabled = builder
                .comment("If true, the root /spectate command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("spectate", false);
            sudoDisabled = builder
                .comment("If true, the root /sudo command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("sudo", false);
            enderchestDisabled = builder
                .comment("If true, the root /enderchest command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("enderchest", false);
            broadcastDisabled = builder
                .comment("If true, the root /broadcast and /bc commands will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("broadcast", false);
            // One boolean covers both the freeze and unfreeze root commands; they cannot be
            // switched separately.
            freezeDisabled = builder
                .comment("If true, the root /freeze and /unfreeze commands will be disabled. (Note: Only disables root commands; setting permission to false is required to fully remove access). Default: false")
                .define("freeze", false);
            tempbanDisabled = builder
                .comment("If true, the root /tempban command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("tempban", false);
            unbanDisabled = builder
                .comment("If true, the root /unban command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("unban", false);
            banDisabled = builder
                .comment("If true, the root /ban command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("ban", false);
            kickDisabled = builder
                .comment("If true, the root /kick command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("kick", false);
            // Closes the staff command switch table before the general feature options begin.
            builder.pop(); // StaffHelper - DisabledCommands

            // The top-level "General" table mixes several features: new-player spawning, random
            // teleport, fly-on-join, join and leave messages, reply-while-muted and the default
            // warp cooldown.
            builder.push("General");
            spawnNewPlayersAtSpawn = builder
                    .comment("If true, new players will spawn at the setspawn point. Default: true")
                    .define("spawnNewPlayersAtSpawn", true);

            // The default is an immutable List.of of three dimension ids. The validator only
            // checks that each element is a String, so a misspelled or unknown dimension id still
            // passes here.
            rtpAllowedDimensions = builder
                    .comment("List of dimensions allowed for RTP by default. Default: minecraft:overworld, minecraft:the_nether, minecraft:the_end")
                    .defineList("rtpAllowedDimensions", List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"),
                            obj -> obj instanceof String);
            // Default true; decides whether the range below applies.
            rtpUseSpawnRange = builder
                    .comment("If true, RTP will search for a safe location within a specified range from spawn instead of the world border. Default: true")
                    .define("rtpUseSpawnRange", true);
            // Accepts 10 to 10,000,000 blocks, with 50,000 as the default.
            rtpSpawnRange = builder
                    .comment("The maximum distance in blocks from the spawn point for RTP. Default: 50000")
                    .defineInRange("rtpSpawnRange", 50000, 10, 10000000);
            // Unlike rtpWarmupSeconds, which sits in "StaffHelper - General", the random teleport
            // cooldown lives in this "General" table.
            rtpCooldownSeconds = builder
                    .comment("RTP cooldown in seconds. Use 0 to disable. Default: 30")
                    .defineInRange("rtpCooldownSeconds", 30, 0, 86400);
            disableFlyOnJoinWithoutPermission = builder
                    .comment("If true, players with fly enabled who rejoin without permission will have their flight disabled. Default: false")
                    .define("disableFlyOnJoinWithoutPermission", false);
            enableFirstJoinMessage = builder
                    .comment("If true, a message will be broadcast when a player joins the server for the first time. Default: true")
                    .define("enableFirstJoinMessage", true);
            // Defined with a String default, so the file value must be a string. Nothing here
            // checks that the text contains the placeholder or valid color codes.
            firstJoinMessage = builder
                    .comment("The message to broadcast when a player joins for the first time. Use %player% for the player's name. Color codes supported via &. Default: &aWelcome &e%player% &ato the server!")
                    .define("firstJoinMessage", "&aWelcome &e%player% &ato the server!");
            enableJoinMessage = builder
                    .comment("If true, a custom message will be broadcast when a player joins the server. Default: true")
                    .define("enableJoinMessage", true);
            joinMessage = builder
                    .comment("The message to broadcast when a player joins. Use %player% for the player's name. Color codes supported via &. Default: &e%player% &ajoined the game")
                    .define("joinMessage", "&e%player% &ajoined the game");
            enableLeaveMessage = builder
                    .comment("If true, a custom message will be broadcast when a player leaves the server. Default: true")
                    .define("enableLeaveMessage", true);
            leaveMessage = builder
                    .comment("The message to broadcast when a player leaves. Use %player% for the player's name. Color codes supported via &. Default: &e%player% &cleft the game")
                    .define("leaveMessage", "&e%player% &cleft the game");
            // This mute-related option sits in "General" rather than with the staff settings or
            // the chat options.
            allowReplyWhileMuted = builder
                    .comment("If true, muted players will still be allowed to use /reply or /r. Default: true")
                    .define("allowReplyWhileMuted", true);
            // Has the same 0 to 86400 second range as the other cooldowns. It is defined here
            // although the field is declared with the warp switches.
            defaultWarpCooldownSeconds = builder
                    .comment("Default warp cooldown in seconds. Use 0 to disable. Default: 0")
                    .defineInRange("defaultWarpCooldownSeconds", 0, 0, 86400);
            // Closes "General" so the next push opens another top-level table.
            builder.pop(); // General

            // This table is never closed before the Marriage and Update Checker pushes, so both
            // become subtables of it, and the final pop at the end of the constructor closes it.
            // Besides command switches, it also holds the chat format, timestamp and player warp
            // timer settings. Moving a pop would change the TOML paths of every setting that
            // follows it.
            builder.push("General - DisabledCommands");
            builder.comment(
                    "=========================================================================================================",
                    " NOTE: Disabling a command here only disables its standalone root command (e.g. /spawn, /home, /pw).",
                    " The command can still be accessed via /jakesessentials general if the player has permission.",
                    " Setting the permission node to false (or revoking it) is required to fully remove access.",
                    "========================================================================================================="
                );
            // As in the staff table, each key here is the bare command name, and each default of
            // false leaves the root command enabled.
            rulesDisabled = builder
                .comment("If true, the root /rules command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("rules", false);
            spawnDisabled = builder
                .comment("If true, the root /spawn command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("spawn", false);
            feedDisabled = builder
                .comment("If true, the root /feed command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("feed", false);
            healDisabled = builder
                .comment("If true, the root /heal command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("heal", false);
            flyDisabled = builder
                .comment("If true, the root /fly command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("fly", false);
            tpaDisabled = builder
                .comment("If true, the root /tpa command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("tpa", false);
            tpahereDisabled = builder
                .comment("If true, the root /tpahere command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("tpahere", false);
            rtpDisabled = builder
                .comment("If true, the root /rtp command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("rtp", false);
            
            // A single switch covers msg as well as reply and its short alias.
            msgDisabled = builder
                .comment("If true, the root /msg and /reply / /r commands will be disabled. (Note: Only disables root commands; setting permission to false is required to fully remove access). Default: false")
                .define("msg", false);
            // The key "partychat" differs from the field name partyChatDisabled, while one switch
            // covers both the pc and partychat root commands.
            partyChatDisabled = builder
                .comment("If true, the root /pc and /partychat commands will be disabled. (Note: Only disables root commands; setting permission to false is required to fully remove access). Default: false")
                .define("partychat", false);
            // Unlike its neighbors, this key keeps the Disabled suffix ("chatFormatDisabled"),
            // while the nickname switch below uses a bare key.
            chatFormatDisabled = builder
                .comment("If true, JakesEssentials custom chat formatting system will be disabled, allowing third-party chat mods to handle formatting. Default: false")
                .define("chatFormatDisabled", false);
            nicknameDisabled = builder
                .comment("If true, the root /nickname and /nick commands and custom nickname functionality will be fully disabled. Default: false")
                .define("nickname", false);
            // The default string is written with escaped quotes in the comment, so the file shows
            // the format inside quotes. Any string is accepted; the placeholders are not checked
            // here.
            chatFormat = builder
                .comment("The format used for chat messages. Placeholders: {Time}, {Prefix}, {Name}, {Suffix}, {Message}. Default: \"{Time}{Prefix}{Name}{Suffix}: {Message}\"")
                .define("chatFormat", "{Time}{Prefix}{Name}{Suffix}: {Message}");
            // Default false, so the default chat format's {Time} placeholder is left unfilled
            // unless this is turned on.
            enableTimestamp = builder
                    .comment("If true, the {Time} placeholder in chat format will be populated with the current time. Default: false")
                    .define("enableTimestamp", false);
            // The default ends with a trailing space, which keeps the timestamp separated from the
            // prefix when the two are joined in the format above.
            timestampFormat = builder
                    .comment("The format for the {Time} placeholder in chat (e.g. \"[HH:mm:ss] \" or \"[HH:mm] \"). Default: \"[HH:mm:ss] \"")
                    .define("timestampFormat", "[HH:mm:ss] ");

            // The five warp switches and the five home switches below each have their own key, so
            // aliases such as warps and listwarps can be switched independently.
            warpDisabled = builder
                .comment("If true, the root /warp command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("warp", false);
            setwarpDisabled = builder
                .comment("If true, the root /setwarp command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("setwarp", false);
            delwarpDisabled = builder
                .comment("If true, the root /delwarp command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("delwarp", false);
            warpsDisabled = builder
                .comment("If true, the root /warps command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("warps", false);
            listwarpsDisabled = builder
                .comment("If true, the root /listwarps command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("listwarps", false);
            homeDisabled = builder
                .comment("If true, the root /home command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("home", false);
            sethomeDisabled = builder
                .comment("If true, the root /sethome command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("sethome", false);
            delhomeDisabled = builder
                .comment("If true, the root /delhome command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("delhome", false);
            homesDisabled = builder
                .comment("If true, the root /homes command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("homes", false);
            listhomesDisabled = builder
                .comment("If true, the root /listhomes command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("listhomes", false);
            // One key covers all three player warp root aliases. Like sequenceDisabled below, it
            // keeps the Disabled suffix in the file.
            playerWarpDisabled = builder
                .comment("If true, the root /pw, /pwarp, and /playerwarp commands will be disabled. (Note: Only disables root commands; setting permission to false is required to fully remove access). Default: false")
                .define("playerWarpDisabled", false);
            sequenceDisabled = builder
                .comment("If true, the root /sequence command will be disabled. (Note: Only disables root command; setting permission to false is required to fully remove access). Default: false")
                .define("sequenceDisabled", false);
            // The player warp timers allow at most 3600 seconds (one hour), a narrower range than
            // the one-day limit used by the other warmups and cooldowns.
            playerWarpWarmupSeconds = builder
                .comment("Default teleport warmup time in seconds for /pw tp. Default: 5")
                .defineInRange("playerWarpWarmupSeconds", 5, 0, 3600);
            playerWarpCooldownSeconds = builder
                .comment("Default teleport cooldown time in seconds for /pw tp. Default: 0")
                .defineInRange("playerWarpCooldownSeconds", 0, 0, 3600);
            
            // Pushed while "General - DisabledCommands" is still open, so every marriage key is
            // nested one level deeper. For example, marriageDisabled lives at "General -
            // DisabledCommands", then "Marriage", then "marriageDisabled".
            builder.push("Marriage");
            // Each marriage setting is built in a single chained call; the order comment, then
            // define, then assignment is the same as in the multi-line entries.
            marriageDisabled = builder.comment("If true, all marriage system functionality and commands will be disabled. Default: false").define("marriageDisabled", false);
            marriageChestDisabled = builder.comment("If true, shared marriage chest (/marriage chest) will be disabled. Default: false").define("marriageChestDisabled", false);
            marriageHomeDisabled = builder.comment("If true, shared marriage home (/marriage home / sethome) will be disabled. Default: false").define("marriageHomeDisabled", false);
            marriageTpDisabled = builder.comment("If true, partner teleportation (/marriage tp) will be disabled. Default: false").define("marriageTpDisabled", false);
            // Default false; the marriage teleport timers below are separate settings from the tpa
            // warmup and cooldown.
            marriageTpRequireAcceptance = builder.comment("If true, /marriage tp requires the partner to accept a teleport request (TPA-style). If false, /marriage tp teleports directly without requesting. Default: false").define("marriageTpRequireAcceptance", false);
            // The marriage warmups default to 3 seconds and the cooldowns to 60, all within 0 to
            // 86400 seconds.
            marryHomeWarmupSeconds = builder.comment("Warmup duration in seconds before /marriage home teleportation. Default: 3").defineInRange("marryHomeWarmupSeconds", 3, 0, 86400);
            marryHomeCooldownSeconds = builder.comment("Cooldown duration in seconds after using /marriage home. Default: 60").defineInRange("marryHomeCooldownSeconds", 60, 0, 86400);
            marryTpWarmupSeconds = builder.comment("Warmup duration in seconds before /marriage tp teleportation. Default: 3").defineInRange("marryTpWarmupSeconds", 3, 0, 86400);
            marryTpCooldownSeconds = builder.comment("Cooldown duration in seconds after using /marriage tp. Default: 60").defineInRange("marryTpCooldownSeconds", 60, 0, 86400);
            marryChestCooldownSeconds = builder.comment("Cooldown duration in seconds between opening the shared marriage chest. Default: 10").defineInRange("marryChestCooldownSeconds", 10, 0, 86400);
            // The accepted range is 9 to 54 slots, with a default of 27.
            marriageChestSize = builder.comment("Number of inventory slots for shared marriage chest (27 or 54). Default: 27").defineInRange("marriageChestSize", 27, 9, 54);
            // A double range of 1.0 to 64.0 blocks, so the partner distance can never be set to
            // zero.
            interactionDistance = builder.comment("Maximum block distance between partners required for kiss/hug commands. Default: 5.0").defineInRange("interactionDistance", 5.0, 1.0, 64.0);
            // Its range starts at 0.0, which lets the no-check value pass validation, and goes up
            // to 128.0 blocks.
            priestCeremonyDistance = builder.comment("Maximum block distance between priest and couple during ceremony (0 = no distance check). Default: 15.0").defineInRange("priestCeremonyDistance", 15.0, 0.0, 128.0);
            // Sound ids are stored as plain strings. Nothing here checks that the id names a
            // registered sound.
            kissSound = builder.comment("Sound effect resource ID for kissing partner. Default: minecraft:entity.villager.yes").define("kissSound", "minecraft:entity.villager.yes");
            hugSound = builder.comment("Sound effect resource ID for hugging partner. Default: minecraft:entity.cat.purr").define("hugSound", "minecraft:entity.cat.purr");
            builder.pop();
            
            // Nested inside "General - DisabledCommands" like the Marriage table, because that
            // outer table is still open.
            builder.push("Update Checker");
            enableUpdateChecker = builder
                    .comment("If true, the mod will check for updates on startup and notify staff/OPs on join. Default: true")
                    .define("enableUpdateChecker", true);
            // Any string is accepted as the URL; it is not checked for form or reachability here.
            updateCheckerUrl = builder
                    .comment("URL to fetch updates JSON metadata from. Default: https://mods.example/updates.json")
                    .define("updateCheckerUrl", "https://mods.example/updates.json");
            // Closes only the Update Checker table, leaving "General - DisabledCommands" open.
            builder.pop();

            // Balances the push of "General - DisabledCommands", the last table left open, so the
            // builder returns to the top level before configure builds the spec.
            builder.pop();
        }
    }

    /**
     * Must run while the mod is being loaded, because ModLoadingContext.get() returns the context
     * of the mod currently being constructed. Reading COMMON_SPEC here also forces the static
     * initializer to run if it has not already.
     */
    public static void register() {
        // COMMON configs are placed in Forge's config directory. The file name includes a
        // subfolder, so the TOML file ends up inside that folder rather than at the top of the
        // directory.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC, "JakesEssentials/jakesessentials.toml");
    }
}
