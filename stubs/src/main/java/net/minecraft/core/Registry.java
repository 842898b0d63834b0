// Stand-in for Minecraft's net.minecraft.core.Registry: ids (ResourceLocation/ResourceKey) to values, with holders,
// tags and a by-name codec. MappedRegistry is the writable implementation.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    @Nullable ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(@Nullable T value);

    @Nullable T byId(int id);

    @Nullable T get(@Nullable ResourceKey<T> key);

    @Nullable T get(@Nullable ResourceLocation id);

    default Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<ResourceKey<T>> registryKeySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /** The registered holder of the value, or a direct holder when the value is not registered here. */
    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    HolderSet.Named<T> getOrCreateTag(TagKey<T> tag);

    Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags();

    Stream<TagKey<T>> getTagNames();

    /** Replaces all tags of this registry (a datapack reload). */
    void bindTags(Map<TagKey<T>, List<Holder<T>>> tags);

    HolderLookup.RegistryLookup<T> asLookup();

    /** The value written as its id; unknown ids are errors. */
    default Codec<T> byNameCodec() {
        // Encoding a value that is not registered here throws IllegalStateException, while
        // Minecraft builds this codec on reference holders and reports an unregistered value as an
        // error DataResult.
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getOptional(id).map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> {
                    ResourceLocation id = getKey(value);
                    if (id == null) throw new IllegalStateException("Unknown registry element in " + key() + ": " + value);
                    return id;
                });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        // Encoding a holder that has no key throws IllegalStateException here, while Minecraft's
        // holder codec returns an error DataResult for an unregistered holder.
        return ResourceLocation.CODEC.comapFlatMap(
                id -> getHolder(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().map(ResourceKey::location)
                        .orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key() + ": " + holder)));
    }

    static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<Object>) registry).register(ResourceKey.create((ResourceKey<Registry<Object>>) registry.key(), id), value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }
}
