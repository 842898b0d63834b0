// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: entity type tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    /**
     * Just one tag here; Minecraft defines many.
     */
    public static final TagKey<EntityType<?>> BEEHIVE_INHABITORS = create("beehive_inhabitors");

    private EntityTypeTags() {}

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
