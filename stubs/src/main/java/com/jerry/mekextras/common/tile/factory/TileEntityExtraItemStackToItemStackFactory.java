// Stand-in for Mekanism Extras' com.jerry.mekextras.common.tile.factory.TileEntityExtraItemStackToItemStackFactory: an Extras-tier factory of item-to-item recipes, only the members this mod calls.
package com.jerry.mekextras.common.tile.factory;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.common.recipe.lookup.ISingleRecipeLookupHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The subclass adds the slots and handlers per process and supplies the recipe lookups (this mod's factory does all of them). */
public abstract class TileEntityExtraItemStackToItemStackFactory extends TileEntityExtraFactory<ItemStackToItemStackRecipe>
        implements ISingleRecipeLookupHandler.ItemRecipeLookupHandler<ItemStackToItemStackRecipe> {

    protected IInputHandler<ItemStack>[] inputHandlers;
    protected IOutputHandler<ItemStack>[] outputHandlers;

    protected TileEntityExtraItemStackToItemStackFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
    }
}
