/*
 * Declares the common-side Forge config for two logging features, interaction logging and death
 * history, each with an on/off switch and a retention period in days. The static block builds the
 * spec once when the class loads. register() hands that spec to Forge so the values are read from
 * a TOML file.
 */
package com.ralrenix.jakesessentials;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.apache.commons.lang3.tuple.Pair;

public class LoggingConfig {

        /**
         * COMMON and COMMON_SPEC come from the same configure call, so COMMON's values are backed
         * by COMMON_SPEC. They hold file contents only after Forge has loaded the file registered
         * through register().
         */
        public static final Common COMMON;
        public static final ForgeConfigSpec COMMON_SPEC;

        static {
                final Pair<Common, ForgeConfigSpec> specPair = new ForgeConfigSpec.Builder()
                                .configure(Common::new);

                COMMON_SPEC = specPair.getRight();
                COMMON = specPair.getLeft();
        }

        public static void register() {
                // The file name carries a subfolder, so the TOML is placed in a JakesEssentials
                // folder inside Forge's config directory.
                ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, COMMON_SPEC,
                                "JakesEssentials/logging_config.toml");
        }

        public static class Common {

                public final ForgeConfigSpec.BooleanValue interactionLoggingEnabled;
                public final ForgeConfigSpec.IntValue interactionLogRetentionDays;

                public final ForgeConfigSpec.BooleanValue deathHistoryLoggingEnabled;
                public final ForgeConfigSpec.IntValue deathHistoryRetentionDays;

                Common(ForgeConfigSpec.Builder builder) {
                        builder.comment(
                                        "=======================================================",
                                        "  Jakes Essentials - Advanced Logging Config",
                                        "=======================================================");

                        // push opens a named TOML section, and every key defined before the
                        // matching pop is nested under it.
                        builder.push("Interaction Logging");

                        interactionLoggingEnabled = builder
                                        .comment("Master toggle for the Interaction Logging system. Default: true")
                                        .define("interactionLoggingEnabled", true);

                        // The accepted range is -1 to 365. -1 is the documented off value, and 0
                        // also falls inside the range. An out-of-range value in the file, such as
                        // 400, is corrected by Forge to the default of 30.
                        interactionLogRetentionDays = builder
                                        .comment("Number of days interaction logs (blocks/containers) are kept in the database. "
                                                        +
                                                        "Set to -1 to disable auto-clearing. Default: 30")
                                        .defineInRange("interactionLogRetentionDays", 30, -1, 365);

                        builder.pop();

                        builder.push("Death History Logging");

                        deathHistoryLoggingEnabled = builder
                                        .comment("Master toggle for the Death History System. Default: true")
                                        .define("deathHistoryLoggingEnabled", true);

                        // This has the same range and default as the interaction retention, but it
                        // is a separate value, so the two logs can expire on different schedules.
                        deathHistoryRetentionDays = builder
                                        .comment("Number of days death history snapshots are kept in the database. "
                                                        +
                                                        "Set to -1 to disable auto-clearing. Default: 30")
                                        .defineInRange("deathHistoryRetentionDays", 30, -1, 365);

                        builder.pop();
                }
        }
}
