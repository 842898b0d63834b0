/*
 * Exposes a centrifuge factory's fluid output through IMultiFluidTankHost from a Mekanism fluid
 * tank holder and a separately set first tank, both supplied through setters. When the holder is a
 * MultiFluidTankHolder, indexed lookup, insert routing, reservation, fullness and free-tank
 * queries go to it. Otherwise each query falls back to the single first tank. The level supplier
 * decides whether the synced tank count or the live holder answers the multi-mode check on each
 * call.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.mek.fluid.MultiFluidTankHolder;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;

import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The {@link IMultiFluidTankHost} part of a centrifuge factory: answers from the machine's fluid
 * holder, which is either a {@link MultiFluidTankHolder} or a holder of one plain tank.
 */
public final class MultiFluidTankHostDelegate implements IMultiFluidTankHost {
    /**
     * Read on every isMultiFluidModeSynced call; a null level is treated like the server side.
     */
    private final Supplier<Level> level;
    @Nullable
    private IFluidTankHolder holder;
    @Nullable
    private IExtendedFluidTank firstTank;
    /** Tank count as last published by the server tick (and synced to the screen). */
    private int syncedTankCount = 1;
    @Nullable
    private Tag orphaned;

    public MultiFluidTankHostDelegate(Supplier<Level> level) {
        this.level = level;
    }

    @Nullable
    public IFluidTankHolder getFluidOutputHolder() {
        return holder;
    }

    public void setFluidOutputHolder(@Nullable IFluidTankHolder holder) {
        this.holder = holder;
    }

    @Nullable
    public IExtendedFluidTank getFluidOutputTank() {
        return firstTank;
    }

    public void setFluidOutputTank(@Nullable IExtendedFluidTank tank) {
        this.firstTank = tank;
    }

    public void setFluidOutputTankCount(int count) {
        // Clamped so a published count of 0 or below is stored as 1, which keeps synced multi mode
        // off.
        this.syncedTankCount = Math.max(1, count);
    }

    public int getSyncedTankCount() {
        return syncedTankCount;
    }

    @Nullable
    private MultiFluidTankHolder multi() {
        // A null holder fails the instanceof check, so every caller falls back to the single-tank
        // path.
        return holder instanceof MultiFluidTankHolder multi ? multi : null;
    }

    @Override
    public IExtendedFluidTank fluidOutputTank() {
        return firstTank;
    }

    @Override
    public IExtendedFluidTank fluidOutputTank(int index) {
        MultiFluidTankHolder multi = multi();
        // In single-tank mode every index, e.g. 0 or 5, returns the same first tank.
        return multi != null ? multi.getTank(index) : firstTank;
    }

    @Override
    @Nullable
    public IExtendedFluidTank fluidOutputTankForInsert(FluidStack stack) {
        MultiFluidTankHolder multi = multi();
        if (multi != null) {
            return multi.tankFor(stack);
        }
        // No tank or an empty stack gives no target.
        if (firstTank == null || stack.isEmpty()) {
            return null;
        }
        // A tank holding water accepts more water with the same components but returns null for
        // lava; an empty tank accepts any fluid.
        return firstTank.isEmpty() || FluidStack.isSameFluidSameComponents(firstTank.getFluid(), stack) ? firstTank : null;
    }

    @Override
    public void reserveFluidOutputType(FluidStack stack) {
        MultiFluidTankHolder multi = multi();
        if (multi != null) {
            // A single tank has no per-type reservation, so this does nothing.
            multi.reserve(stack);
        }
    }

    @Override
    public int fluidOutputTankCount() {
        MultiFluidTankHolder multi = multi();
        // Reports 0 when there is neither a multi holder nor a first tank.
        return multi != null ? multi.getTankCount() : firstTank == null ? 0 : 1;
    }

    @Override
    public int getFluidTankCount() {
        return fluidOutputTankCount();
    }

    @Override
    public IExtendedFluidTank getFluidTank(int index) {
        return fluidOutputTank(index);
    }

    @Override
    public List<IExtendedFluidTank> getFluidTanks() {
        if (holder != null) {
            // A set holder answers even when it is not a multi holder, ahead of the first tank.
            return holder.getTanks(null);
        }
        return firstTank == null ? List.of() : List.of(firstTank);
    }

    @Override
    public boolean isMultiFluidMode() {
        return fluidOutputTankCount() > 1;
    }

    /** On the client the server's published count decides; on the server the holder does. */
    @Override
    public boolean isMultiFluidModeSynced() {
        Level current = level.get();
        // Only the client uses the count published by the server, because its holder may not
        // reflect server state.
        return current != null && current.isClientSide() ? syncedTankCount > 1 : isMultiFluidMode();
    }

    @Override
    public boolean isFluidTankTypeMismatch(FluidStack stack) {
        // Empty stacks never count as a mismatch, even when no tank exists.
        return !stack.isEmpty() && fluidOutputTankForInsert(stack) == null;
    }

    @Override
    public boolean areAllFluidTanksFull() {
        MultiFluidTankHolder multi = multi();
        if (multi != null) {
            return multi.allFull();
        }
        // getNeeded at or below zero means no room; a missing tank is reported as not full.
        return firstTank != null && firstTank.getNeeded() <= 0;
    }

    @Override
    public boolean canAllocateNewFluidTank() {
        MultiFluidTankHolder multi = multi();
        // Single-tank mode can never add a tank.
        return multi != null && multi.hasFreeTank();
    }

    @Override
    public void setOrphanedMultiFluidTanksNbt(@Nullable Tag nbt) {
        // Stored as a copy, so later changes to the caller's tag do not reach it.
        this.orphaned = nbt == null ? null : nbt.copy();
    }

    @Nullable
    @Override
    public Tag getOrphanedMultiFluidTanksNbt() {
        return orphaned;
    }
}
