// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's code-filled registries, kept in
// the registry of registries (REGISTRY) where registerSimple adds the registries of other mods.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;

    public static final DefaultedRegistry<Block> BLOCK = registerDefaulted(Registries.BLOCK, "minecraft:air");
    public static final DefaultedRegistry<Fluid> FLUID = registerDefaulted(Registries.FLUID, "minecraft:empty");
    public static final DefaultedRegistry<Item> ITEM = registerDefaulted(Registries.ITEM, "minecraft:air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = registerDefaulted(Registries.ENTITY_TYPE, "minecraft:pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registerSimple(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = registerSimple(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<MenuType<?>> MENU = registerSimple(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = registerSimple(Registries.RECIPE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = registerSimple(Registries.RECIPE_SERIALIZER);
    public static final Registry<SoundEvent> SOUND_EVENT = registerSimple(Registries.SOUND_EVENT);

    private BuiltInRegistries() {}

    /** Creates an empty registry under the key and adds it to REGISTRY, where every RegistryAccess finds it. */
    public static <T> Registry<T> registerSimple(ResourceKey<? extends Registry<T>> key) {
        // Registries made here start empty and are never frozen, so entries can be added at any
        // time, whereas the game fills its built-in registries from code at bootstrap and then
        // freezes them.
        return add(new MappedRegistry<>(key));
    }

    public static <T> DefaultedRegistry<T> registerDefaulted(ResourceKey<? extends Registry<T>> key, String defaultKey) {
        return add(new DefaultedMappedRegistry<>(defaultKey, key));
    }

    @SuppressWarnings("unchecked")
    private static <R extends Registry<?>> R add(R registry) {
        WRITABLE_REGISTRY.register((ResourceKey<Registry<?>>) (ResourceKey<?>) registry.key(), registry);
        return registry;
    }
}
