// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the registries a server (or a client) knows, as
// registries and as holder lookups.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<RegistryEntry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
        return registries().map(RegistryEntry::key);
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }

    /**
     * Returns a live view that forwards every call to this access, so later changes show through;
     * Minecraft's freeze instead copies the registries into a new immutable access and freezes
     * each registry.
     */
    default Frozen freeze() {
        RegistryAccess self = this;
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return self.registry(key);
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return self.registries();
            }
        };
    }

    /** The built-in registries (found through the registry of registries, so later ones are seen too). */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.get(key.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return registries.stream().map(RegistryEntry::fromRegistry);
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> fromRegistry(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    /** A fixed set of registries, optionally in front of a parent access. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();
        private final RegistryAccess parent;

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this(registries, null);
        }

        /**
         * Minecraft's ImmutableRegistryAccess has no parent. Here a registry missing from the own
         * map is looked up in the parent, and registries() lists the own ones first, then the
         * parent's whose location is not already held here.
         */
        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries, RegistryAccess parent) {
            registries.forEach((key, registry) -> this.registries.put(key.location(), registry));
            this.parent = parent;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<E> own = (Registry<E>) registries.get(key.location());
            if (own != null || parent == null) return Optional.ofNullable(own);
            return parent.registry(key);
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            Stream<RegistryEntry<?>> own = registries.values().stream().map(RegistryEntry::fromRegistry);
            return parent == null ? own : Stream.concat(own, parent.registries().filter(e -> !registries.containsKey(e.key().location())));
        }
    }
}
