// Stand-in for Mekanism Extras' com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory: Mekanism's factory machine with Mekanism Extras' higher tiers, only the members this mod calls.
package com.jerry.mekextras.common.tile.factory;

import com.jerry.mekextras.common.tier.ExtraFactoryTier;

import mekanism.api.IContentsListener;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.capabilities.holder.slot.IInventorySlotHolder;
import mekanism.common.inventory.slot.EnergyInventorySlot;
import mekanism.common.tier.FactoryTier;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mekanism's factory run with the tier from the block's {@code AttributeTier<ExtraFactoryTier>}
 * (ABSOLUTE without one); Mekanism's own tier field holds ULTIMATE, the tier the Extras tiers build
 * on. The energy slot, the sorting switch and the last tick's usage are fields of this class.
 */
public abstract class TileEntityExtraFactory<RECIPE extends MekanismRecipe<?>> extends TileEntityFactory<RECIPE> {

    // These fields are set while the super constructor runs, so none of them may have an initializer.
    public ExtraFactoryTier tier;
    private EnergyInventorySlot energySlot;
    private boolean sorting;
    private long lastUsage;

    protected TileEntityExtraFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
    }

    @Override
    protected int presetTier() {
        ExtraFactoryTier blockTier = Attribute.getTier(getBlockType(), ExtraFactoryTier.class);
        tier = blockTier == null ? ExtraFactoryTier.ABSOLUTE : blockTier;
        super.tier = FactoryTier.ULTIMATE;
        return tier.processes;
    }

    @Override
    protected IInventorySlotHolder getInitialInventory(IContentsListener listener) {
        IInventorySlotHolder slots = super.getInitialInventory(listener);
        energySlot = super.energySlot;
        return slots;
    }

    @Override
    public long getLastUsage() {
        return lastUsage;
    }

    @Override
    protected void setLastUsage(long lastUsage) {
        this.lastUsage = lastUsage;
    }

    @Override
    public boolean isSorting() {
        return sorting;
    }

    @Override
    protected void setSorting(boolean sorting) {
        this.sorting = sorting;
    }
}
