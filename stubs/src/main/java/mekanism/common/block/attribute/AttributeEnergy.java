// Stand-in for Mekanism's mekanism.common.block.attribute.AttributeEnergy: a machine block's base energy use per tick and storage (joules), only the members this mod calls.
package mekanism.common.block.attribute;

import java.util.function.LongSupplier;

public class AttributeEnergy implements Attribute {

    private final LongSupplier usage;
    private final LongSupplier storage;

    public AttributeEnergy(LongSupplier usage, LongSupplier storage) {
        this.usage = usage;
        this.storage = storage;
    }

    public long getUsage() {
        return usage.getAsLong();
    }

    /** At least the usage, so a machine can always hold one tick's worth. */
    public long getStorage() {
        return Math.max(storage.getAsLong(), getUsage());
    }
}
