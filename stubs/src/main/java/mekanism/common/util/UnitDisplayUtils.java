// Stand-in for Mekanism's mekanism.common.util.UnitDisplayUtils: the energy units Mekanism shows and their conversion to joules, only the members this mod calls.
package mekanism.common.util;

import java.util.function.DoubleSupplier;

import mekanism.common.config.MekanismConfig;

public final class UnitDisplayUtils {

    private UnitDisplayUtils() {
    }

    public enum EnergyUnit {
        JOULES("J", () -> 1D),
        FORGE_ENERGY("FE", MekanismConfig.general.forgeConversionRate);

        private final String symbol;
        private final DoubleSupplier conversion;

        EnergyUnit(String symbol, DoubleSupplier conversion) {
            this.symbol = symbol;
            this.conversion = conversion;
        }

        /** Joules per unit. */
        public double getConversion() {
            return conversion.getAsDouble();
        }

        public String getSymbol() {
            return symbol;
        }

        public long convertFrom(long units) {
            return (long) Math.floor(units * getConversion());
        }

        public long convertTo(long joules) {
            return (long) Math.floor(joules / getConversion());
        }
    }
}
