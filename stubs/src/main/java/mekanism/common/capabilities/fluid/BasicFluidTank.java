// Stand-in for Mekanism's mekanism.common.capabilities.fluid.BasicFluidTank: a plain fluid tank with insert/extract rules, only the members this mod calls.
package mekanism.common.capabilities.fluid;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class BasicFluidTank implements IExtendedFluidTank {

    public static final Predicate<FluidStack> alwaysTrue = stack -> true;
    public static final BiPredicate<FluidStack, AutomationType> alwaysTrueBi = (stack, automationType) -> true;
    public static final BiPredicate<FluidStack, AutomationType> internalOnly = (stack, automationType) -> automationType == AutomationType.INTERNAL;
    public static final BiPredicate<FluidStack, AutomationType> notExternal = (stack, automationType) -> automationType != AutomationType.EXTERNAL;

    public static BasicFluidTank create(int capacity, @Nullable IContentsListener listener) {
        return new BasicFluidTank(capacity, alwaysTrueBi, alwaysTrueBi, alwaysTrue, listener);
    }

    /** Anyone may fill it with valid fluids; only the machine may drain it. */
    public static BasicFluidTank input(int capacity, Predicate<FluidStack> validator, @Nullable IContentsListener listener) {
        return new BasicFluidTank(capacity, notExternal, alwaysTrueBi, validator, listener);
    }

    /** Anyone may drain it; only the machine may fill it. */
    public static BasicFluidTank output(int capacity, @Nullable IContentsListener listener) {
        return new BasicFluidTank(capacity, alwaysTrueBi, internalOnly, alwaysTrue, listener);
    }

    private final BiPredicate<FluidStack, AutomationType> canExtract;
    private final BiPredicate<FluidStack, AutomationType> canInsert;
    private final Predicate<FluidStack> validator;
    private final int capacity;
    @Nullable
    private final IContentsListener listener;
    /** The fluid held; never null. */
    protected FluidStack stored = FluidStack.EMPTY;

    protected BasicFluidTank(int capacity, BiPredicate<FluidStack, AutomationType> canExtract, BiPredicate<FluidStack, AutomationType> canInsert,
            Predicate<FluidStack> validator, @Nullable IContentsListener listener) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Capacity must be at least zero");
        }
        this.capacity = capacity;
        this.canExtract = Objects.requireNonNull(canExtract);
        this.canInsert = Objects.requireNonNull(canInsert);
        this.validator = Objects.requireNonNull(validator);
        this.listener = listener;
    }

    @Override
    public FluidStack getFluid() {
        return stored;
    }

    @Override
    public void setStack(FluidStack stack) {
        // Any fluid is stored here, even one the tank's validator rejects, while Mekanism's tank
        // throws for such a fluid instead of storing it.
        setStackUnchecked(stack);
        onContentsChanged();
    }

    @Override
    public void setStackUnchecked(FluidStack stack) {
        stored = stack == null || stack.isEmpty() ? FluidStack.EMPTY : stack.copy();
    }

    @Override
    public int getCapacity() {
        return capacity;
    }

    @Override
    public boolean isFluidValid(FluidStack stack) {
        return validator.test(stack);
    }

    @Override
    public FluidStack insert(FluidStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !canInsert.test(stack, automationType)) {
            return stack;
        }
        return IExtendedFluidTank.super.insert(stack, action, automationType);
    }

    @Override
    public FluidStack extract(int amount, Action action, AutomationType automationType) {
        if (isEmpty() || amount < 1 || !canExtract.test(stored, automationType)) {
            return FluidStack.EMPTY;
        }
        return IExtendedFluidTank.super.extract(amount, action, automationType);
    }

    @Override
    public int setStackSize(int amount, Action action) {
        if (isEmpty()) {
            return 0;
        } else if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
            }
            return 0;
        }
        int max = getCapacity();
        if (amount > max) {
            amount = max;
        }
        if (stored.getAmount() == amount || action.simulate()) {
            return amount;
        }
        stored.setAmount(amount);
        onContentsChanged();
        return amount;
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }

    /** {@code {stored: <fluid stack>}}; empty for an empty tank. */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        if (!isEmpty()) {
            nbt.put("stored", stored.save(provider));
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        stored = nbt.contains("stored", Tag.TAG_COMPOUND) ? FluidStack.parseOptional(provider, nbt.getCompound("stored")) : FluidStack.EMPTY;
    }

    @Override
    public String toString() {
        return "BasicFluidTank[" + stored + "/" + capacity + "]";
    }
}
