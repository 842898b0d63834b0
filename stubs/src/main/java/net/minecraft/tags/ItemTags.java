// Stand-in for Minecraft's net.minecraft.tags.ItemTags: item tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Unlike Minecraft's ItemTags, this stub declares none of the vanilla item tag constants.
 */
public final class ItemTags {
    private ItemTags() {}

    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }
}
