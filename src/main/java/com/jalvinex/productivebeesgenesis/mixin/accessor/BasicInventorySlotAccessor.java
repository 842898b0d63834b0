/*
 * Gives a Mekanism BasicInventorySlot's private stack limit, current ItemStack and obeyStackLimit
 * flag read access, and the flag write access, through Mixin accessors on the slot cast to this
 * interface.
 */
package com.jalvinex.productivebeesgenesis.mixin.accessor;

import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = BasicInventorySlot.class, remap = false)
public interface BasicInventorySlotAccessor {
    @Accessor("obeyStackLimit")
    void productivebeesgenesis$setObeyStackLimit(boolean obeyStackLimit);

    @Accessor("obeyStackLimit")
    boolean productivebeesgenesis$getObeyStackLimit();

    @Accessor("limit")
    int productivebeesgenesis$getLimit();

    @Accessor("current")
    ItemStack productivebeesgenesis$getCurrent();
}
