// Stand-in for Mekanism's mekanism.common.capabilities.energy.MachineEnergyContainer: a machine's energy buffer whose capacity and per-tick use follow its upgrades, only the members this mod calls.
package mekanism.common.capabilities.energy;

import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeEnergy;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.util.MekanismUtils;

import org.jetbrains.annotations.Nullable;

public class MachineEnergyContainer<TILE extends TileEntityMekanism> extends BasicEnergyContainer {

    /**
     * An input buffer sized by the block's {@link AttributeEnergy} (storage and per-tick usage);
     * a block without it gets neither.
     */
    public static <TILE extends TileEntityMekanism> MachineEnergyContainer<TILE> input(TILE tile, @Nullable IContentsListener listener) {
        AttributeEnergy energy = Attribute.get(tile.getBlockType(), AttributeEnergy.class);
        long storage = energy == null ? 0L : energy.getStorage();
        long usage = energy == null ? 0L : energy.getUsage();
        return input(tile, storage, usage, listener);
    }

    public static <TILE extends TileEntityMekanism> MachineEnergyContainer<TILE> input(TILE tile, long maxEnergy, long energyPerTick,
            @Nullable IContentsListener listener) {
        return new MachineEnergyContainer<>(maxEnergy, energyPerTick, notExternal, alwaysTrue, tile, listener);
    }

    protected final TILE tile;
    private final long baseEnergyPerTick;
    private final long baseMaxEnergy;
    private long currentEnergyPerTick;

    protected MachineEnergyContainer(long maxEnergy, long energyPerTick, Predicate<AutomationType> canExtract,
            Predicate<AutomationType> canInsert, TILE tile, @Nullable IContentsListener listener) {
        super(maxEnergy, canExtract, canInsert, listener);
        this.tile = tile;
        this.baseMaxEnergy = maxEnergy;
        this.baseEnergyPerTick = energyPerTick;
        this.currentEnergyPerTick = energyPerTick;
    }

    public long getBaseEnergyPerTick() {
        return baseEnergyPerTick;
    }

    public long getBaseMaxEnergy() {
        return baseMaxEnergy;
    }

    /** Joules one operation uses per tick now (after upgrades). */
    public long getEnergyPerTick() {
        return currentEnergyPerTick;
    }

    public void setEnergyPerTick(long energyPerTick) {
        this.currentEnergyPerTick = Math.max(0L, energyPerTick);
    }

    /** Recomputes the per-tick use from the speed and energy upgrades. */
    public void updateEnergyPerTick() {
        setEnergyPerTick(MekanismUtils.getEnergyPerTick(tile, baseEnergyPerTick));
    }

    /** Recomputes the capacity from the energy upgrades. */
    public void updateMaxEnergy() {
        setMaxEnergy(MekanismUtils.getMaxEnergy(tile, baseMaxEnergy));
    }

    public boolean hasEnoughEnergy() {
        return getEnergy() >= getEnergyPerTick();
    }

    /** Pays one tick of one operation. */
    public void useEnergy() {
        extract(getEnergyPerTick(), Action.EXECUTE, AutomationType.INTERNAL);
    }
}
