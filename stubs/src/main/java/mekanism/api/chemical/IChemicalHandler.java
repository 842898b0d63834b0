// Stand-in for Mekanism's mekanism.api.chemical.IChemicalHandler: the chemical capability with indexed tanks, only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {

    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, ChemicalStack stack);

    long getChemicalTankCapacity(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    /** Returns what was not accepted. */
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    /** Returns what was taken. */
    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Offers the stack to each tank in turn (tanks already holding it first); returns what no tank accepted. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        if (stack.isEmpty()) {
            return stack;
        }
        ChemicalStack remaining = stack;
        int tanks = getChemicalTanks();
        for (int pass = 0; pass < 2 && !remaining.isEmpty(); pass++) {
            for (int tank = 0; tank < tanks && !remaining.isEmpty(); tank++) {
                ChemicalStack inTank = getChemicalInTank(tank);
                boolean matching = !inTank.isEmpty() && ChemicalStack.isSameChemical(inTank, remaining);
                if (pass == 0 ? matching : inTank.isEmpty()) {
                    remaining = insertChemical(tank, remaining, action);
                }
            }
        }
        return remaining;
    }

    /** Takes up to {@code amount} of the first chemical found; returns what was taken. */
    default ChemicalStack extractChemical(long amount, Action action) {
        for (int tank = 0; tank < getChemicalTanks(); tank++) {
            ChemicalStack extracted = extractChemical(tank, amount, action);
            if (!extracted.isEmpty()) {
                return extracted;
            }
        }
        return ChemicalStack.EMPTY;
    }

    /** Takes up to the stack's amount of its chemical; returns what was taken. */
    default ChemicalStack extractChemical(ChemicalStack stack, Action action) {
        if (stack.isEmpty()) {
            return ChemicalStack.EMPTY;
        }
        long taken = 0L;
        for (int tank = 0; tank < getChemicalTanks() && taken < stack.getAmount(); tank++) {
            ChemicalStack inTank = getChemicalInTank(tank);
            if (!inTank.isEmpty() && ChemicalStack.isSameChemical(inTank, stack)) {
                taken += extractChemical(tank, stack.getAmount() - taken, action).getAmount();
            }
        }
        return stack.copyWithAmount(taken);
    }
}
