// Stand-in for Mekanism's mekanism.api.chemical.BasicChemicalTank: a plain chemical tank, only the members this mod calls.
package mekanism.api.chemical;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one chemical stack up to a capacity, filters inserts and extracts by chemical and
 * requester, then defers to the interface's default arithmetic.
 */
public class BasicChemicalTank implements IChemicalTank {

    private final long capacity;
    private final Predicate<Chemical> validator;
    private final BiPredicate<Chemical, AutomationType> canExtract;
    private final BiPredicate<Chemical, AutomationType> canInsert;
    @Nullable
    private final IContentsListener listener;
    protected ChemicalStack stored = ChemicalStack.EMPTY;

    protected BasicChemicalTank(long capacity, BiPredicate<Chemical, AutomationType> canExtract,
            BiPredicate<Chemical, AutomationType> canInsert, Predicate<Chemical> validator, @Nullable IContentsListener listener) {
        this.capacity = capacity;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.validator = validator;
        this.listener = listener;
    }

    /** A tank that takes any chemical from anyone. */
    public static BasicChemicalTank createAllValid(long capacity, @Nullable IContentsListener listener) {
        if (capacity < 0L) {
            throw new IllegalArgumentException("Capacity must be at least zero");
        }
        return new BasicChemicalTank(capacity, (c, a) -> true, (c, a) -> true, c -> true, listener);
    }

    @Override
    public ChemicalStack getStack() {
        return stored;
    }

    @Override
    public void setStack(ChemicalStack stack) {
        // Keeps any chemical without the validity check Mekanism's tank makes here, which throws
        // for a rejected chemical.
        this.stored = stack.isEmpty() ? ChemicalStack.EMPTY : stack.copy();
        onContentsChanged();
    }

    @Override
    public long getCapacity() {
        return capacity;
    }

    @Override
    public boolean isValid(ChemicalStack stack) {
        return validator.test(stack.getChemical());
    }

    @Override
    public ChemicalStack insert(ChemicalStack stack, mekanism.api.Action action, AutomationType automationType) {
        if (stack.isEmpty() || !canInsert.test(stack.getChemical(), automationType)) {
            return stack;
        }
        return IChemicalTank.super.insert(stack, action, automationType);
    }

    @Override
    public ChemicalStack extract(long amount, mekanism.api.Action action, AutomationType automationType) {
        if (isEmpty() || !canExtract.test(stored.getChemical(), automationType)) {
            return ChemicalStack.EMPTY;
        }
        return IChemicalTank.super.extract(amount, action, automationType);
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }
}
