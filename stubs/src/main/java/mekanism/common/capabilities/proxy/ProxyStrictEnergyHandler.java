// Stand-in for Mekanism's mekanism.common.capabilities.proxy.ProxyStrictEnergyHandler: a machine's energy containers on
// one side (as its side configuration exposes them) seen as Mekanism's energy handler (joules) and, at the configured
// FE conversion rate, as NeoForge's energy storage; a sided access is external automation.
package mekanism.common.capabilities.proxy;

import java.util.List;
import java.util.function.IntToLongFunction;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.energy.IEnergyConversion;
import mekanism.api.energy.IEnergyConversionHelper;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class ProxyStrictEnergyHandler implements IStrictEnergyHandler, IEnergyStorage {
    private final TileEntityMekanism tile;
    @Nullable
    private final Direction side;
    private final AutomationType automation;

    public ProxyStrictEnergyHandler(TileEntityMekanism tile, @Nullable Direction side) {
        this.tile = tile;
        this.side = side;
        this.automation = side == null ? AutomationType.INTERNAL : AutomationType.EXTERNAL;
    }

    private List<IEnergyContainer> containers() {
        return tile.getEnergyContainers(side);
    }

    @Nullable
    private IEnergyContainer container(int index) {
        List<IEnergyContainer> containers = containers();
        return index >= 0 && index < containers.size() ? containers.get(index) : null;
    }

    @Override
    public int getEnergyContainerCount() {
        return containers().size();
    }

    @Override
    public long getEnergy(int container) {
        IEnergyContainer energy = container(container);
        return energy == null ? 0L : energy.getEnergy();
    }

    @Override
    public void setEnergy(int container, long energy) {
        IEnergyContainer target = container(container);
        if (target != null) {
            target.setEnergy(energy);
        }
    }

    @Override
    public long getMaxEnergy(int container) {
        IEnergyContainer energy = container(container);
        return energy == null ? 0L : energy.getMaxEnergy();
    }

    @Override
    public long getNeededEnergy(int container) {
        IEnergyContainer energy = container(container);
        return energy == null ? 0L : energy.getNeeded();
    }

    @Override
    public long insertEnergy(int container, long amount, Action action) {
        IEnergyContainer energy = container(container);
        return energy == null ? amount : energy.insert(amount, action, automation);
    }

    @Override
    public long extractEnergy(int container, long amount, Action action) {
        IEnergyContainer energy = container(container);
        return energy == null ? 0L : energy.extract(amount, action, automation);
    }

    // ---- Forge Energy: whole FE units, converted to joules ----

    private static IEnergyConversion feConversion() {
        return IEnergyConversionHelper.INSTANCE.feConversion();
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        long joules = feConversion().convertFrom(Math.max(0, toReceive));
        long accepted = feConversion().convertTo(joules - insertEnergy(joules, Action.SIMULATE));
        if (!simulate && accepted > 0L) {
            insertEnergy(feConversion().convertFrom(accepted), Action.EXECUTE);
        }
        return (int) accepted;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        long available = feConversion().convertTo(extractEnergy(feConversion().convertFrom(Math.max(0, toExtract)), Action.SIMULATE));
        if (!simulate && available > 0L) {
            extractEnergy(feConversion().convertFrom(available), Action.EXECUTE);
        }
        return (int) available;
    }

    @Override
    public int getEnergyStored() {
        return totalFe(this::getEnergy);
    }

    @Override
    public int getMaxEnergyStored() {
        return totalFe(this::getMaxEnergy);
    }

    /** The containers' total of a value in whole FE, at most Integer.MAX_VALUE. */
    private int totalFe(IntToLongFunction value) {
        double joules = 0D;
        for (int container = 0; container < getEnergyContainerCount(); container++) {
            joules += value.applyAsLong(container);
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(joules / feConversion().getConversion()));
    }

    @Override
    public boolean canExtract() {
        return getEnergyContainerCount() > 0;
    }

    @Override
    public boolean canReceive() {
        return getEnergyContainerCount() > 0;
    }
}
