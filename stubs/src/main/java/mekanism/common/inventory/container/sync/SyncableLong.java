// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableLong: a long a menu keeps in step, only the members this mod calls.
package mekanism.common.inventory.container.sync;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SyncableLong implements ISyncableData {

    public static SyncableLong create(LongSupplier getter, LongConsumer setter) {
        return new SyncableLong(getter, setter);
    }

    private final LongSupplier getter;
    private final LongConsumer setter;
    private long lastKnownValue;

    protected SyncableLong(LongSupplier getter, LongConsumer setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public long get() {
        return getter.getAsLong();
    }

    public void set(long value) {
        setter.accept(value);
    }

    @Override
    public boolean checkDirty() {
        long value = get();
        boolean dirty = value != lastKnownValue;
        lastKnownValue = value;
        return dirty;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(get());
    }

    @Override
    public void read(RegistryFriendlyByteBuf buffer) {
        set(buffer.readLong());
    }
}
