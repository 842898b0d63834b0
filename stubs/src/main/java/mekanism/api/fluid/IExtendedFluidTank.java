// Stand-in for Mekanism's mekanism.api.fluid.IExtendedFluidTank: a fluid tank with Action/AutomationType semantics, only the members this mod calls.
package mekanism.api.fluid;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.IFluidTank;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Default fluid tank logic on top of NeoForge's IFluidTank: insert and extract clamp to free space
 * or contents and change the tank only on EXECUTE, amount changes go through setStackSize, and
 * fill and drain wrap them as an outside requester.
 */
public interface IExtendedFluidTank extends IFluidTank, IContentsListener {

    /** Replaces the contents and notifies the listener. */
    void setStack(FluidStack stack);

    /** Replaces the contents without notifying anyone. */
    void setStackUnchecked(FluidStack stack);

    /**
     * Offers a stack; returns what was not accepted.
     */
    default FluidStack insert(FluidStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isFluidValid(stack)) {
            return stack;
        }
        int needed = getNeeded();
        if (needed <= 0) {
            return stack;
        }
        boolean sameType = false;
        if (isEmpty() || (sameType = FluidStack.isSameFluidSameComponents(getFluid(), stack))) {
            int toAdd = Math.min(stack.getAmount(), needed);
            if (action.execute()) {
                if (sameType) {
                    growStack(toAdd, action);
                } else {
                    setStack(stack.copyWithAmount(toAdd));
                }
            }
            return stack.copyWithAmount(stack.getAmount() - toAdd);
        }
        return stack;
    }

    /**
     * Takes up to {@code amount}; returns what was taken.
     */
    default FluidStack extract(int amount, Action action, AutomationType automationType) {
        if (isEmpty() || amount < 1) {
            return FluidStack.EMPTY;
        }
        FluidStack ret = getFluid().copyWithAmount(Math.min(getFluidAmount(), amount));
        if (!ret.isEmpty() && action.execute()) {
            shrinkStack(ret.getAmount(), action);
        }
        return ret;
    }

    /**
     * Sets the amount, clamped to 0..capacity; returns the new amount.
     */
    default int setStackSize(int amount, Action action) {
        if (isEmpty()) {
            return 0;
        } else if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
            }
            return 0;
        }
        int maxStackSize = getCapacity();
        if (amount > maxStackSize) {
            amount = maxStackSize;
        }
        if (getFluidAmount() == amount || action.simulate()) {
            return amount;
        }
        setStack(getFluid().copyWithAmount(amount));
        return amount;
    }

    /** Grows the stored amount; returns the amount actually added. */
    default int growStack(int amount, Action action) {
        int current = getFluidAmount();
        if (amount > 0) {
            amount = Math.min(amount, getNeeded());
        }
        int newSize = setStackSize(current + amount, action);
        return newSize - current;
    }

    /** Shrinks the stored amount; returns the amount actually removed. */
    default int shrinkStack(int amount, Action action) {
        return -growStack(-amount, action);
    }

    default boolean isEmpty() {
        return getFluid().isEmpty();
    }

    default void setEmpty() {
        setStack(FluidStack.EMPTY);
    }

    default boolean isFluidEqual(FluidStack other) {
        return FluidStack.isSameFluidSameComponents(getFluid(), other);
    }

    default int getNeeded() {
        return Math.max(0, getCapacity() - getFluidAmount());
    }

    @Override
    default int getFluidAmount() {
        return getFluid().getAmount();
    }

    @Override
    default int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        return resource.getAmount() - insert(resource, Action.get(action.execute()), AutomationType.EXTERNAL).getAmount();
    }

    @Override
    default FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        if (isEmpty() || resource.isEmpty() || !FluidStack.isSameFluidSameComponents(getFluid(), resource)) {
            return FluidStack.EMPTY;
        }
        return extract(resource.getAmount(), Action.get(action.execute()), AutomationType.EXTERNAL);
    }

    @Override
    default FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
        return extract(maxDrain, Action.get(action.execute()), AutomationType.EXTERNAL);
    }

    CompoundTag serializeNBT(HolderLookup.Provider provider);

    void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt);
}
