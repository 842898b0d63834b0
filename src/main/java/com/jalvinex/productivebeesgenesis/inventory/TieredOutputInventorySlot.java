package com.jalvinex.productivebeesgenesis.inventory;

import java.util.function.IntSupplier;

import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.slot.ContainerSlotType;
import mekanism.common.inventory.slot.BasicInventorySlot;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An output slot owned by this mod: only the machine inserts, anyone may extract, and it holds the
 * item's stack size times a tier multiplier.
 */
public class TieredOutputInventorySlot extends BasicInventorySlot {
    private final IntSupplier multiplier;

    protected TieredOutputInventorySlot(IntSupplier multiplier, @Nullable IContentsListener listener, int x, int y) {
        super(BasicInventorySlot.alwaysTrueBi, BasicInventorySlot.internalOnly, BasicInventorySlot.alwaysTrue, listener, x, y);
        this.multiplier = multiplier;
        setSlotType(ContainerSlotType.OUTPUT);
    }

    public static TieredOutputInventorySlot at(IntSupplier multiplier, @Nullable IContentsListener listener, int x, int y) {
        return new TieredOutputInventorySlot(multiplier, listener, x, y);
    }

    /** The base limit times the multiplier (at least 1), saturating at Integer.MAX_VALUE. */
    @Override
    public int getLimit(ItemStack stack) {
        long limit = (long) super.getLimit(stack) * Math.max(1, multiplier.getAsInt());
        return (int) Math.min(Integer.MAX_VALUE, limit);
    }

    /** Output slots never take items from automation or players. */
    @Override
    public boolean isItemValidForInsertion(ItemStack stack, AutomationType automationType) {
        return automationType == AutomationType.INTERNAL && super.isItemValidForInsertion(stack, automationType);
    }
}
