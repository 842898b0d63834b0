/*
 * Reads the private stored energy field of Mekanism's BasicEnergyContainer as a long, through a
 * Mixin accessor that the container is cast to.
 */
package com.jalvinex.productivebeesgenesis.mixin.accessor;

import mekanism.common.capabilities.energy.BasicEnergyContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BasicEnergyContainer.class, remap = false)
public interface BasicEnergyContainerAccessor {
    @Accessor("stored")
    long productivebeesgenesis$getStored();
}
