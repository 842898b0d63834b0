// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem: the holder of an item registered by DeferredRegister.Items.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceLocation id) {
        super(Registries.ITEM, id);
    }

    public static <T extends Item> DeferredItem<T> createItem(ResourceLocation id) {
        return new DeferredItem<>(id);
    }

    @Override
    public Item asItem() {
        return get();
    }

    /**
     * Uses new ItemStack rather than NeoForge's getDefaultInstance, and never throws on an empty
     * stack.
     */
    public ItemStack toStack(int count) {
        return new ItemStack(asItem(), count);
    }

    public ItemStack toStack() {
        return toStack(1);
    }
}
