// Stand-in for FML's ModContainer: one loaded mod, its info from mods.toml and its mod event bus.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class ModContainer {
    private final ModInfo info;
    private final IEventBus eventBus = new EventBus();

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public static class ModInfo {
        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        /**
         * Gives the raw mods.toml version string, where Forge's IModInfo.getVersion gives an
         * ArtifactVersion.
         */
        public String getVersion() {
            return version;
        }
    }
}
