// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: posted on each mod bus once per registry
// (see GameData); register(...) adds entries only when the event is for the named registry.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** Adds the supplied value under name when this event is for registryKey; otherwise does nothing. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (this.registryKey.equals(registryKey)) {
            Registry.register(cast(), name, valueSupplier.get());
        }
    }

    /** Lets the consumer add any number of values when this event is for registryKey. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        if (this.registryKey.equals(registryKey)) {
            Registry<T> target = cast();
            consumer.accept((name, value) -> Registry.register(target, name, value));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Registry<T> cast() {
        return (Registry<T>) registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** The registry when this event is for key, else null. */
    @Nullable
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return registryKey.equals(key) ? cast() : null;
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(ResourceKey<T> key, T value) {
            register(key.location(), value);
        }
    }
}
