// Stand-in for NeoForge's capability name registry (net.neoforged.neoforge.capabilities.CapabilityRegistry): one
// capability object per name and kind, so creating a capability twice gives the same object.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class CapabilityRegistry<C extends BaseCapability<?, ?>> {
    @FunctionalInterface
    public interface Factory<C> {
        C create(ResourceLocation name, Class<?> typeClass, Class<?> contextClass);
    }

    private final Factory<C> factory;
    private final Map<ResourceLocation, C> capabilities = new LinkedHashMap<>();

    public CapabilityRegistry(Factory<C> factory) {
        this.factory = factory;
    }

    /** The capability of that name; a second call with other classes is an error. */
    public synchronized C create(ResourceLocation name, Class<?> typeClass, Class<?> contextClass) {
        C existing = capabilities.get(name);
        if (existing == null) {
            C created = factory.create(name, typeClass, contextClass);
            capabilities.put(name, created);
            return created;
        }
        if (existing.typeClass() != typeClass || existing.contextClass() != contextClass) {
            throw new IllegalArgumentException("Capability " + name + " already exists with type " + existing.typeClass()
                    + " and context " + existing.contextClass());
        }
        return existing;
    }

    public synchronized List<C> getAll() {
        return List.copyOf(new ArrayList<>(capabilities.values()));
    }
}
