// Stand-in for Mekanism's mekanism.common.inventory.container.sync.SyncableBoolean: a boolean a menu keeps in step, only the members this mod calls.
package mekanism.common.inventory.container.sync;

import java.util.function.BooleanSupplier;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class SyncableBoolean implements ISyncableData {

    public static SyncableBoolean create(BooleanSupplier getter, BooleanConsumer setter) {
        return new SyncableBoolean(getter, setter);
    }

    private final BooleanSupplier getter;
    private final BooleanConsumer setter;
    private boolean lastKnownValue;

    protected SyncableBoolean(BooleanSupplier getter, BooleanConsumer setter) {
        this.getter = getter;
        this.setter = setter;
    }

    public boolean get() {
        return getter.getAsBoolean();
    }

    public void set(boolean value) {
        setter.accept(value);
    }

    @Override
    public boolean checkDirty() {
        boolean value = get();
        boolean dirty = value != lastKnownValue;
        lastKnownValue = value;
        return dirty;
    }

    @Override
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(get());
    }

    @Override
    public void read(RegistryFriendlyByteBuf buffer) {
        set(buffer.readBoolean());
    }
}
