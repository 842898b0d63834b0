// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableInt: an int a menu keeps in step, only the members this mod calls.
package mekanism.common.inventory.container.sync;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SyncableInt implements ISyncableData {

    public static SyncableInt create(IntSupplier getter, IntConsumer setter) {
        return new SyncableInt(getter, setter);
    }

    private final IntSupplier getter;
    private final IntConsumer setter;
    private int lastKnownValue;

    protected SyncableInt(IntSupplier getter, IntConsumer setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public int get() {
        return getter.getAsInt();
    }

    public void set(int value) {
        setter.accept(value);
    }

    @Override
    public boolean checkDirty() {
        int value = get();
        boolean dirty = value != lastKnownValue;
        lastKnownValue = value;
        return dirty;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeInt(get());
    }

    @Override
    public void read(RegistryFriendlyByteBuf buffer) {
        set(buffer.readInt());
    }
}
