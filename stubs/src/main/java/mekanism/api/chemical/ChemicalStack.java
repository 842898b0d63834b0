// Stand-in for Mekanism's mekanism.api.chemical.ChemicalStack: a chemical with an amount (long), only the members this mod calls.
package mekanism.api.chemical;

import java.util.Objects;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/**
 * Pairs a chemical holder with a mutable amount; a null chemical, a non-positive amount or the
 * empty chemical all count as empty, and getters then report the empty chemical and zero.
 */
public final class ChemicalStack {

    public static final ChemicalStack EMPTY = new ChemicalStack((Holder<Chemical>) null, 0L);

    private final Holder<Chemical> chemical;
    private long amount;

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public ChemicalStack(Chemical chemical, long amount) {
        this(chemical == null ? null : MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(chemical), amount);
    }

    public boolean isEmpty() {
        return this == EMPTY || chemical == null || amount <= 0L || chemical.value().isEmptyType();
    }

    /** The chemical, or the registry's empty chemical for an empty stack. */
    public Chemical getChemical() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical.value();
    }

    public Holder<Chemical> getChemicalHolder() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL.getAsHolder() : chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0L : amount;
    }

    public void setAmount(long amount) {
        if (this == EMPTY) {
            throw new IllegalStateException("Can't modify the empty stack.");
        }
        this.amount = amount;
    }

    public void grow(long amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(long amount) {
        setAmount(this.amount - amount);
    }

    public boolean is(Chemical other) {
        return getChemical() == other;
    }

    public static boolean isSameChemical(ChemicalStack a, ChemicalStack b) {
        return a.getChemical() == b.getChemical();
    }

    public ChemicalStack copy() {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public ChemicalStack copyWithAmount(long amount) {
        return isEmpty() || amount <= 0L ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public Component getTextComponent() {
        return getChemical().getTextComponent();
    }

    public String getTranslationKey() {
        return getChemical().getTranslationKey();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChemicalStack other && getAmount() == other.getAmount() && getChemical() == other.getChemical();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getChemical(), getAmount());
    }

    @Override
    public String toString() {
        return "[" + getChemical() + ", " + getAmount() + "]";
    }
}
