package com.jalvinex.productivebeesgenesis.mek.fluid;

import com.jalvinex.productivebeesgenesis.inventory.OutputFluidTank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.capabilities.fluid.BasicFluidTank;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The fluid output of a centrifuge factory: several output tanks, each bound to one fluid type.
 * A tank is bound when it holds fluid or when a lane reserved it for the fluid it is about to
 * produce, so two fluids never share a tank and a started operation always finds its tank.
 *
 * <p>The tank contents are saved by the machine with its other tanks; this holder saves only the
 * reservations under {@value #KEY}. Reservations that do not decode are kept verbatim and count
 * as unresolved saved data.
 */
public final class MultiFluidTankHolder implements IFluidTankHolder {
    public static final String KEY = "productivebeesgenesis_multi_fluid_tanks";

    private final List<IExtendedFluidTank> tanks;
    /** The fluid each tank is reserved for (empty when unbound). */
    private final FluidStack[] reserved;
    @Nullable
    private Tag invalidSaved;

    public MultiFluidTankHolder(int tankCount, int capacity, IContentsListener listener) {
        int count = Math.max(1, tankCount);
        List<IExtendedFluidTank> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            list.add(new OutputFluidTank(capacity, BasicFluidTank.alwaysTrueBi, BasicFluidTank.internalOnly,
                    BasicFluidTank.alwaysTrue, listener));
        }
        this.tanks = Collections.unmodifiableList(list);
        this.reserved = new FluidStack[count];
        java.util.Arrays.fill(reserved, FluidStack.EMPTY);
    }

    @Override
    public List<IExtendedFluidTank> getTanks(@Nullable Direction side) {
        return tanks;
    }

    public int getTankCount() {
        return tanks.size();
    }

    public IExtendedFluidTank getTank(int index) {
        return tanks.get(Math.max(0, Math.min(index, tanks.size() - 1)));
    }

    /** The tank bound to the fluid, else a free tank; null when every tank holds another fluid. */
    @Nullable
    public IExtendedFluidTank tankFor(FluidStack fluid) {
        if (fluid.isEmpty()) {
            return null;
        }
        int bound = boundIndex(fluid);
        if (bound >= 0) {
            return tanks.get(bound);
        }
        for (int i = 0; i < tanks.size(); i++) {
            if (tanks.get(i).isEmpty() && reserved[i].isEmpty()) {
                return tanks.get(i);
            }
        }
        return null;
    }

    /** Binds a free tank to the fluid ahead of insertion; false when no tank can take it. */
    public boolean reserve(FluidStack fluid) {
        if (fluid.isEmpty() || boundIndex(fluid) >= 0) {
            return !fluid.isEmpty();
        }
        for (int i = 0; i < tanks.size(); i++) {
            if (tanks.get(i).isEmpty() && reserved[i].isEmpty()) {
                reserved[i] = fluid.copyWithAmount(1);
                return true;
            }
        }
        return false;
    }

    /** True when no tank is bound to the fluid and no tank is free. */
    public boolean isTypeMismatch(FluidStack fluid) {
        return !fluid.isEmpty() && tankFor(fluid) == null;
    }

    public boolean allFull() {
        for (IExtendedFluidTank tank : tanks) {
            if (tank.getNeeded() > 0) {
                return false;
            }
        }
        return true;
    }

    public boolean hasFreeTank() {
        for (int i = 0; i < tanks.size(); i++) {
            if (tanks.get(i).isEmpty() && reserved[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-derives the bindings from the tank contents: a tank holding fluid is bound by it, so only
     * empty tanks keep a reservation (and only while no other tank holds that fluid). A tank
     * emptied later is free again, as it is before a reload.
     */
    public void rebuildMappings() {
        for (int i = 0; i < tanks.size(); i++) {
            if (!tanks.get(i).isEmpty() || !reserved[i].isEmpty() && boundElsewhere(i, reserved[i])) {
                reserved[i] = FluidStack.EMPTY;
            }
        }
    }

    /** Frees the empty tanks, e.g. after their fluid was pushed out, so they can take other fluids. */
    public void releaseEmptyTanks() {
        for (int i = 0; i < tanks.size(); i++) {
            if (tanks.get(i).isEmpty()) {
                reserved[i] = FluidStack.EMPTY;
            }
        }
    }

    public boolean hasUnresolvedSavedData() {
        return invalidSaved != null;
    }

    private int boundIndex(FluidStack fluid) {
        for (int i = 0; i < tanks.size(); i++) {
            FluidStack held = tanks.get(i).getFluid();
            if (!held.isEmpty() ? FluidStack.isSameFluidSameComponents(held, fluid)
                    : !reserved[i].isEmpty() && FluidStack.isSameFluidSameComponents(reserved[i], fluid)) {
                return i;
            }
        }
        return -1;
    }

    private boolean boundElsewhere(int index, FluidStack fluid) {
        for (int i = 0; i < tanks.size(); i++) {
            if (i != index && FluidStack.isSameFluidSameComponents(tanks.get(i).getFluid(), fluid)) {
                return true;
            }
        }
        return false;
    }

    // ==================== Saving ====================

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        if (invalidSaved != null) {
            tag.put(KEY, invalidSaved.copy());
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < reserved.length; i++) {
            if (!reserved[i].isEmpty() && tanks.get(i).isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("tank", i);
                entry.put("fluid", reserved[i].save(provider));
                list.add(entry);
            }
        }
        tag.put(KEY, list);
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        invalidSaved = null;
        java.util.Arrays.fill(reserved, FluidStack.EMPTY);
        Tag raw = tag.get(KEY);
        if (raw instanceof ListTag list && (list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND)) {
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                int index = entry.getInt("tank");
                FluidStack fluid = FluidStack.parseOptional(provider, entry.getCompound("fluid"));
                if (index < 0 || index >= reserved.length || fluid.isEmpty()) {
                    invalidSaved = list.copy();
                    java.util.Arrays.fill(reserved, FluidStack.EMPTY);
                    break;
                }
                reserved[index] = fluid.copyWithAmount(1);
            }
        } else if (raw != null) {
            invalidSaved = raw.copy();
        }
        rebuildMappings();
    }
}
