package com.jalvinex.productivebeesgenesis.mixin.accessor;

import com.jerry.mekextras.common.tile.factory.TileEntityExtraFactory;

import mekanism.common.inventory.slot.EnergyInventorySlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = TileEntityExtraFactory.class, remap = false)
public interface TileEntityExtraFactoryAccessor {
    /**
     * The factory's energy slot, which the centrifuge factory needs for its side configuration and
     * tier-upgrade data.
     */
    @Accessor("energySlot")
    EnergyInventorySlot productivebeesgenesis$getEnergySlot();

    /** Whether the factory's input sorting is switched on. */
    @Accessor("sorting")
    boolean productivebeesgenesis$getSorting();

    /**
     * Sets the energy shown as used in the last tick, so work done outside the factory's own
     * recipes is counted too.
     */
    @Accessor("lastUsage")
    void productivebeesgenesis$setLastUsage(long lastUsage);
}
