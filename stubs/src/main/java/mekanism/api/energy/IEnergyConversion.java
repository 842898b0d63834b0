// Stand-in for Mekanism's mekanism.api.energy.IEnergyConversion: how many joules one unit of another energy is worth, only the members this mod calls.
package mekanism.api.energy;

public interface IEnergyConversion {

    /** Joules per unit. */
    double getConversion();

    default boolean isEnabled() {
        return true;
    }

    /** Joules for {@code units} units, rounded down. */
    default long convertFrom(long units) {
        return (long) Math.floor(units * getConversion());
    }

    /** Whole units worth {@code joules} joules, rounded down. */
    default long convertTo(long joules) {
        return (long) Math.floor(joules / getConversion());
    }
}
