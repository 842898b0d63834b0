/*
 * A Mekanism fluid tank that flags contents changes caused by executed external extractions or by
 * extractAmount. For those changes, onContentsChanged catches runtime and linkage errors from the
 * listener, so the caller still gets the fluid that was already removed. It logs one error per run
 * of failures and one info line when notifications work again. Every other change lets listener
 * errors propagate.
 */
package com.jalvinex.productivebeesgenesis.inventory;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.common.capabilities.fluid.BasicFluidTank;

import net.neoforged.neoforge.fluids.FluidStack;

/// Fluid tank whose external extractions keep their result even when the change notification fails.
public final class OutputFluidTank extends BasicFluidTank {
    /**
     * Set only for the length of the super call; finally clears it even when extraction throws.
     */
    private boolean externalExtraction;
    /**
     * Makes the error log fire once per run of failures rather than once per drain.
     */
    private boolean notificationFailed;

    public OutputFluidTank(int capacity, BiPredicate<FluidStack, AutomationType> canExtract,
                           BiPredicate<FluidStack, AutomationType> canInsert,
                           Predicate<FluidStack> validator,
                           IContentsListener listener) {
        super(capacity, canExtract, canInsert, validator, listener);
    }

    @Override
    public FluidStack extract(int amount, Action action, AutomationType automationType) {
        // Only executed EXTERNAL extractions get the protection; simulations and other automation
        // types do not.
        externalExtraction = action.execute() && automationType == AutomationType.EXTERNAL;
        try {
            return super.extract(amount, action, automationType);
        } finally {
            externalExtraction = false;
        }
    }

    public int extractAmount(int amount) {
        externalExtraction = true;
        try {
            // Drains directly, bypassing extract's checks, and returns the count that shrinkStack
            // reports.
            return shrinkStack(amount, Action.EXECUTE);
        } finally {
            externalExtraction = false;
        }
    }

    @Override
    public void onContentsChanged() {
        if (!externalExtraction) {
            super.onContentsChanged();
            return;
        }
        try {
            super.onContentsChanged();
            if (notificationFailed) {
                notificationFailed = false;
                ProductiveBeesGenesis.LOGGER.info("流体外部扣量通知已恢复，tank={}", this);
            }
        } catch (RuntimeException | LinkageError e) {
            if (!notificationFailed) {
                notificationFailed = true;
                ProductiveBeesGenesis.LOGGER.error("流体外部扣量已提交，保留实际抽取回执；通知待恢复，tank={} remaining={}",
                    this, stored.getAmount(), e);
            }
        }
    }
}
