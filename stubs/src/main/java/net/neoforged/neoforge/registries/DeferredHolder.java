// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a named registry entry made on first get().
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private Supplier<? extends T> factory;
    private volatile T value;

    public DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = Objects.requireNonNull(id);
        this.factory = Objects.requireNonNull(factory);
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        T current = value;
        if (current != null) return current;
        synchronized (this) {
            if (value == null) {
                value = Objects.requireNonNull(factory.get(), id::toString);
                factory = null;
            }
            return value;
        }
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}
