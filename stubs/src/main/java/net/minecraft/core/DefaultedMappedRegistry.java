// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry: a MappedRegistry with a default entry that
// get(unknown id) and getKey(unregistered value) fall back to once it is registered.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    private @Nullable T defaultValue() {
        return super.get(defaultKey);
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public @Nullable ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        // Gives null while the default entry is unregistered; Minecraft's version always returns
        // the default key, and its getId falls back to the default's id where this stub gives -1.
        return id != null ? id : defaultValue() != null ? defaultKey : null;
    }

    @Override
    public @Nullable T get(@Nullable ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : defaultValue();
    }

    @Override
    public @Nullable T get(@Nullable ResourceKey<T> entryKey) {
        T value = super.get(entryKey);
        return value != null ? value : defaultValue();
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(super.get(id));
    }

    @Override
    public Optional<T> getOptional(@Nullable ResourceKey<T> entryKey) {
        return Optional.ofNullable(super.get(entryKey));
    }

    @Override
    public @Nullable T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : defaultValue();
    }
}
