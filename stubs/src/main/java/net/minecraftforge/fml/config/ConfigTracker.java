// Stand-in for FML's ConfigTracker: all registered configs, loaded per type from a folder.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /** Loads every config of this type from configDir/fileName, writing defaults when the file is missing. */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.getSpec().load(configDir.resolve(config.getFileName()));
            }
        }
    }
}
