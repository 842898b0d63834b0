// Stand-in for NeoForge's registry bootstrap (net.neoforged.neoforge.registries.GameData): finds registries by key
// and posts a RegisterEvent per registry on the mod buses, blocks, fluids and items first, then the rest of the
// game's registries, then NeoForge's own.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import org.jetbrains.annotations.Nullable;

public final class GameData {
    private GameData() {}

    /** Every registry the host knows: the game's built-in ones and NeoForge's. */
    public static List<Registry<?>> registries() {
        Map<ResourceLocation, Registry<?>> byName = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> first : List.of(Registries.BLOCK, Registries.FLUID, Registries.ITEM)) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(first.location());
            if (registry != null) byName.put(first.location(), registry);
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) byName.putIfAbsent(registry.key().location(), registry);
        for (Registry<?> registry : NeoForgeRegistries.all()) byName.putIfAbsent(registry.key().location(), registry);
        return new ArrayList<>(byName.values());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> findRegistry(ResourceKey<? extends Registry<T>> key) {
        NeoForgeRegistries.all();
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    /** Posts one RegisterEvent per registry, each on every mod bus in turn. */
    public static void postRegisterEvents(List<IEventBus> modBuses) {
        for (Registry<?> registry : registries()) {
            for (IEventBus bus : modBuses) bus.post(new RegisterEvent(registry.key(), registry));
        }
    }
}
