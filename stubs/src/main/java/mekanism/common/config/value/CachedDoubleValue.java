// Stand-in for Mekanism's mekanism.common.config.value.CachedDoubleValue: a double config value, only the members this mod calls.
package mekanism.common.config.value;

import java.util.function.DoubleSupplier;

public class CachedDoubleValue implements DoubleSupplier {

    private volatile double value;

    public CachedDoubleValue(double defaultValue) {
        this.value = defaultValue;
    }

    public double get() {
        return value;
    }

    @Override
    public double getAsDouble() {
        return value;
    }

    public void set(double value) {
        this.value = value;
    }
}
