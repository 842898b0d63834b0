// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredBlock: the holder of a block registered by DeferredRegister.Blocks.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/**
 * NeoForge's version throws when the block has no item; this stub just returns an empty stack.
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    protected DeferredBlock(ResourceLocation id) {
        super(Registries.BLOCK, id);
    }

    public static <T extends Block> DeferredBlock<T> createBlock(ResourceLocation id) {
        return new DeferredBlock<>(id);
    }

    @Override
    public Item asItem() {
        return get().asItem();
    }

    /**
     * A block without an item gives an empty stack here; NeoForge's version throws instead.
     */
    public ItemStack toStack(int count) {
        return new ItemStack(asItem(), count);
    }

    public ItemStack toStack() {
        return toStack(1);
    }
}
