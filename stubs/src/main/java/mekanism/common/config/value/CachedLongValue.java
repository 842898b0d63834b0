// Stand-in for Mekanism's mekanism.common.config.value.CachedLongValue: a long config value, only the members this mod calls.
package mekanism.common.config.value;

import java.util.function.LongSupplier;

public class CachedLongValue implements LongSupplier {

    private volatile long value;

    public CachedLongValue(long defaultValue) {
        this.value = defaultValue;
    }

    public long get() {
        return value;
    }

    @Override
    public long getAsLong() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
