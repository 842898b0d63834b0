// Stand-in for Mekanism's mekanism.common.capabilities.energy.BasicEnergyContainer: a plain energy store with insert/extract rules, only the members this mod calls.
package mekanism.common.capabilities.energy;

import java.util.Objects;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.energy.IEnergyContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public class BasicEnergyContainer implements IEnergyContainer {

    public static final Predicate<AutomationType> alwaysTrue = automationType -> true;
    public static final Predicate<AutomationType> alwaysFalse = automationType -> false;
    public static final Predicate<AutomationType> internalOnly = automationType -> automationType == AutomationType.INTERNAL;
    public static final Predicate<AutomationType> manualOnly = automationType -> automationType == AutomationType.MANUAL;
    public static final Predicate<AutomationType> notExternal = automationType -> automationType != AutomationType.EXTERNAL;

    public static BasicEnergyContainer create(long maxEnergy, @Nullable IContentsListener listener) {
        return new BasicEnergyContainer(maxEnergy, alwaysTrue, alwaysTrue, listener);
    }

    /** Anyone may insert; only the machine may extract. */
    public static BasicEnergyContainer input(long maxEnergy, @Nullable IContentsListener listener) {
        return new BasicEnergyContainer(maxEnergy, notExternal, alwaysTrue, listener);
    }

    /** Anyone may extract; only the machine may insert. */
    public static BasicEnergyContainer output(long maxEnergy, @Nullable IContentsListener listener) {
        return new BasicEnergyContainer(maxEnergy, alwaysTrue, internalOnly, listener);
    }

    private final Predicate<AutomationType> canExtract;
    private final Predicate<AutomationType> canInsert;
    @Nullable
    private final IContentsListener listener;
    private long maxEnergy;
    /** Stored joules, 0..maxEnergy. */
    protected long stored;

    protected BasicEnergyContainer(long maxEnergy, Predicate<AutomationType> canExtract, Predicate<AutomationType> canInsert,
            @Nullable IContentsListener listener) {
        if (maxEnergy < 0L) {
            throw new IllegalArgumentException("Max energy must be at least zero");
        }
        this.maxEnergy = maxEnergy;
        this.canExtract = Objects.requireNonNull(canExtract);
        this.canInsert = Objects.requireNonNull(canInsert);
        this.listener = listener;
    }

    @Override
    public long getEnergy() {
        return stored;
    }

    @Override
    public void setEnergy(long energy) {
        long clamped = Math.max(0L, Math.min(energy, getMaxEnergy()));
        if (stored != clamped) {
            stored = clamped;
            onContentsChanged();
        }
    }

    @Override
    public long getMaxEnergy() {
        return maxEnergy;
    }

    /** Changes the capacity; stored energy above the new capacity is lost. */
    public void setMaxEnergy(long maxEnergy) {
        if (maxEnergy < 0L) {
            throw new IllegalArgumentException("Max energy must be at least zero");
        }
        this.maxEnergy = maxEnergy;
        if (stored > maxEnergy) {
            stored = maxEnergy;
            onContentsChanged();
        }
    }

    /** Most that one insert may add; the free space by default. */
    protected long getInsertRate(@Nullable AutomationType automationType) {
        return getNeeded();
    }

    /** Most that one extract may take; everything stored by default. */
    protected long getExtractRate(@Nullable AutomationType automationType) {
        return getEnergy();
    }

    @Override
    public long insert(long amount, Action action, AutomationType automationType) {
        if (amount <= 0L || !canInsert.test(automationType)) {
            return amount;
        }
        long toAdd = Math.min(Math.min(getInsertRate(automationType), getNeeded()), amount);
        if (toAdd <= 0L) {
            return amount;
        }
        if (action.execute()) {
            stored += toAdd;
            onContentsChanged();
        }
        return amount - toAdd;
    }

    @Override
    public long extract(long amount, Action action, AutomationType automationType) {
        if (isEmpty() || amount <= 0L || !canExtract.test(automationType)) {
            return 0L;
        }
        long taken = Math.min(Math.min(getExtractRate(automationType), getEnergy()), amount);
        if (taken > 0L && action.execute()) {
            stored -= taken;
            onContentsChanged();
        }
        return Math.max(0L, taken);
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }

    /** {@code {stored: <long>}}. */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        if (stored > 0L) {
            nbt.putLong("stored", stored);
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        stored = Math.max(0L, Math.min(nbt.getLong("stored"), getMaxEnergy()));
    }
}
