// Stand-in for Forge's IForgeRegistry: Forge's view of a game registry.
package net.minecraftforge.registries;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

/**
 * Here this is a class over a vanilla Registry, whereas Forge's is an interface.
 */
public class IForgeRegistry<T> {
    private final Registry<T> registry;

    IForgeRegistry(Registry<T> registry) {
        this.registry = registry;
    }

    public ResourceLocation getKey(T value) {
        return registry.m_7981_(value);
    }

    public T getValue(ResourceLocation id) {
        return registry.m_7745_(id);
    }

    public boolean containsKey(ResourceLocation id) {
        return registry.m_7804_(id);
    }

    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }
}
