// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a named registry entry. Made either from a
// factory on first get(), or (DeferredRegister, create) bound to a registry and filled when the entry is registered.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    @Nullable private final ResourceKey<? extends Registry<R>> registryKey;
    private Supplier<? extends T> factory;
    private volatile T value;

    public DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = Objects.requireNonNull(id);
        this.registryKey = null;
        this.factory = Objects.requireNonNull(factory);
    }

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.id = Objects.requireNonNull(id);
        this.registryKey = Objects.requireNonNull(registryKey);
        this.factory = null;
    }

    /** A holder for the entry id of the registry, resolved from the registry on get(). */
    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    public ResourceLocation getId() {
        return id;
    }

    @Nullable
    public ResourceKey<R> getKey() {
        return registryKey == null ? null : ResourceKey.create(registryKey, id);
    }

    /** Whether the value is there (made, registered or findable in its registry). */
    public boolean isBound() {
        return value != null || factory != null || lookup() != null;
    }

    @Override
    public T get() {
        T current = value;
        if (current != null) return current;
        synchronized (this) {
            if (value == null) {
                if (factory != null) {
                    value = Objects.requireNonNull(factory.get(), id::toString);
                    factory = null;
                } else {
                    T found = lookup();
                    if (found == null) throw new NullPointerException("Trying to access unbound value: " + getKey());
                    value = found;
                }
            }
            return value;
        }
    }

    public T value() {
        return get();
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private T lookup() {
        if (registryKey == null) return null;
        Registry<R> registry = GameData.findRegistry(registryKey);
        return registry == null || !registry.containsKey(id) ? null : (T) registry.get(id);
    }

    /** Called by DeferredRegister with the value it has just registered under this id. */
    void bind(T registered) {
        synchronized (this) {
            value = Objects.requireNonNull(registered);
        }
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + (registryKey == null ? "" : registryKey.location() + " / ") + id + "}";
    }
}
