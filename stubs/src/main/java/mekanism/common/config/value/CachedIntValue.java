// Stand-in for Mekanism's mekanism.common.config.value.CachedIntValue: an int config value, only the members this mod calls.
package mekanism.common.config.value;

import java.util.function.IntSupplier;

public class CachedIntValue implements IntSupplier {

    private volatile int value;

    public CachedIntValue(int defaultValue) {
        this.value = defaultValue;
    }

    public int get() {
        return value;
    }

    @Override
    public int getAsInt() {
        return value;
    }

    public void set(int value) {
        this.value = value;
    }
}
