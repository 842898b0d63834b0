// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: the id of an entry together with the id of its
// registry; keys are interned, so equal keys are the same object.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    /**
     * Interned keys are held strongly here and never dropped; the game keeps its interned keys in
     * a map with weak values, so unused keys can be collected.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + ":" + location, k -> new ResourceKey<>(registryName, location));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        return create(registryKey.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return create(Registry.ROOT_REGISTRY_NAME, location);
    }

    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registryKey) {
        return ResourceLocation.CODEC.xmap(id -> create(registryKey, id), ResourceKey::location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registryName.equals(registryKey.location());
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registryKey) {
        return isFor(registryKey) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }

    public ResourceLocation location() {
        return location;
    }

    public ResourceLocation registry() {
        return registryName;
    }

    @Override
    public int compareTo(ResourceKey<?> other) {
        int byRegistry = registryName.compareTo(other.registryName);
        return byRegistry != 0 ? byRegistry : location.compareTo(other.location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
