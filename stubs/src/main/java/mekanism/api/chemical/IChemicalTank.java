// Stand-in for Mekanism's mekanism.api.chemical.IChemicalTank: one chemical tank with Action/AutomationType semantics, only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;

/**
 * Default insert and extract clamp the amount to free space or contents, touch the tank only on
 * EXECUTE through setStack, and return the leftover or taken stack.
 */
public interface IChemicalTank extends IContentsListener {

    ChemicalStack getStack();

    void setStack(ChemicalStack stack);

    long getCapacity();

    boolean isValid(ChemicalStack stack);

    /** Returns what was not accepted. */
    default ChemicalStack insert(ChemicalStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isValid(stack)) {
            return stack;
        }
        long needed = getNeeded();
        if (needed <= 0L || !isEmpty() && !ChemicalStack.isSameChemical(getStack(), stack)) {
            return stack;
        }
        long toAdd = Math.min(stack.getAmount(), needed);
        if (action.execute()) {
            setStack(stack.copyWithAmount(getStored() + toAdd));
        }
        return stack.copyWithAmount(stack.getAmount() - toAdd);
    }

    /** Returns what was taken. */
    default ChemicalStack extract(long amount, Action action, AutomationType automationType) {
        if (isEmpty() || amount < 1L) {
            return ChemicalStack.EMPTY;
        }
        ChemicalStack stored = getStack();
        long taken = Math.min(amount, stored.getAmount());
        if (action.execute()) {
            setStack(stored.copyWithAmount(stored.getAmount() - taken));
        }
        return stored.copyWithAmount(taken);
    }

    default boolean isEmpty() {
        return getStack().isEmpty();
    }

    default long getStored() {
        return getStack().getAmount();
    }

    default long getNeeded() {
        return Math.max(0L, getCapacity() - getStored());
    }

    default void setEmpty() {
        setStack(ChemicalStack.EMPTY);
    }

    default Chemical getType() {
        return getStack().getChemical();
    }
}
