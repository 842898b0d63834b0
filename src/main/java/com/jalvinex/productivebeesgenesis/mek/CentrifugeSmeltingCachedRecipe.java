/*
 * Runs one item-to-item recipe for a single centrifuge smelting lane. It wraps the base
 * cached-recipe cycle so that failures in paying energy, debiting input, inserting output or
 * running the finish listener are checked against the real energy and slot contents. Any shortfall
 * is passed to the processor's smelting work state instead of being dropped. A Cycle records the
 * recipe input and output stacks chosen for the current cycle, and finishProcessing reads them.
 * Per-call flags tell process which stage failed and whether the lane may be marked as recovered.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.mixin.accessor.BasicEnergyContainerAccessor;
import com.jalvinex.productivebeesgenesis.mixin.accessor.BasicInventorySlotAccessor;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.inventory.IInventorySlot;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.api.recipes.cache.OneInputCachedRecipe;
import mekanism.api.recipes.ingredients.InputIngredient;
import mekanism.api.recipes.inputs.IInputHandler;
import mekanism.api.recipes.outputs.IOutputHandler;
import mekanism.common.capabilities.energy.MachineEnergyContainer;

import net.minecraft.world.item.ItemStack;

final class CentrifugeSmeltingCachedRecipe
        extends OneInputCachedRecipe<ItemStack, ItemStack, ItemStackToItemStackRecipe> {
    private final PbRecipeProcessor processor;
    private final PbRecipeContext context;
    private final int lane;
    private final Cycle cycle;
    private final IntConsumer progress;
    /**
     * Set once energy, input or output handling has begun, so a later exception counts as
     * mid-payment rather than preparation.
     */
    private boolean enteredPayment;
    /**
     * True only after both the input debit and the output insertion have fully succeeded.
     */
    private boolean completed;
    /**
     * Set when a debit or the finish listener succeeded but its follow-up threw, so process does
     * not overwrite that failure with a recovery mark.
     */
    private boolean notificationFailed;
    private LongSupplier energyPerTick;

    CentrifugeSmeltingCachedRecipe(ItemStackToItemStackRecipe recipe, BooleanSupplier recheck,
                                   IInputHandler<ItemStack> input, IOutputHandler<ItemStack> output,
                                   PbRecipeProcessor processor, PbRecipeContext context, int lane,
                                   IntConsumer progress) {
        // The Cycle must exist before super is called, because its views are passed up to the base
        // class, and the same instance must also be kept in a field.
        this(recipe, recheck, new Cycle(input, output), processor, context, lane, progress);
    }

    private CentrifugeSmeltingCachedRecipe(ItemStackToItemStackRecipe recipe, BooleanSupplier recheck,
                                           Cycle cycle, PbRecipeProcessor processor,
                                           PbRecipeContext context, int lane, IntConsumer progress) {
        super(recipe, recheck, cycle.inputView, cycle.outputView, recipe::getInput, recipe::getOutput,
                ItemStack::isEmpty, ItemStack::isEmpty);
        this.processor = processor;
        this.context = context;
        this.lane = lane;
        this.cycle = cycle;
        this.progress = progress;
    }

    @Override
    public void process() {
        // Lanes the processor refuses are skipped whole, so the flags keep their values from the
        // last call.
        if (!processor.canProcessSmeltingLane(lane)) {
            return;
        }
        // These are instance fields reused on every tick, so they must be cleared before each
        // cycle.
        this.enteredPayment = false;
        this.completed = false;
        this.notificationFailed = false;
        try {
            super.process();
            // Recovery is marked only when payment was reached and no follow-up failure was
            // reported during this call.
            if (!notificationFailed && enteredPayment) {
                processor.markLaneRecovery(lane, "熔炼准备");
            }
        } catch (RuntimeException | LinkageError exception) {
            // The cache is reset and the current operating ticks are pushed to the progress
            // consumer before the failure is classified.
            resetCache();
            progress.accept(getOperatingTicks());
            // A throw after completed means the finish listener path failed, a throw after payment
            // keeps an unknown process only when no work for this lane was already retained, and
            // anything earlier is a preparation failure.
            if (completed) {
                processor.reportLaneFailure(lane, "熔炼完成通知", exception);
            } else if (enteredPayment) {
                if (!processor.smeltingWork().hasLane(lane)) {
                    processor.smeltingWork().retainUnknownProcess(lane, "processing", exception);
                }
            } else {
                processor.reportLaneFailure(lane, "熔炼准备", exception);
            }
        }
    }

    @Override
    public CentrifugeSmeltingCachedRecipe setOnFinish(Runnable listener) {
        // The listener's exception is caught here, never propagates to process, and only sets
        // notificationFailed.
        super.setOnFinish(() -> {
            try {
                listener.run();
                processor.markLaneRecovery(lane, "熔炼完成通知");
            } catch (RuntimeException | LinkageError exception) {
                notificationFailed = true;
                processor.reportLaneFailure(lane, "熔炼完成通知", exception);
            }
        });
        return this;
    }

    @Override
    public CentrifugeSmeltingCachedRecipe setEnergyRequirements(LongSupplier energyPerTick,
                                                                IEnergyContainer container) {
        // Kept so useEnergy can recompute the planned cost when the debit throws.
        this.energyPerTick = energyPerTick;
        super.setEnergyRequirements(energyPerTick, container);
        return this;
    }

    @Override
    protected void useEnergy(int operations) {
        // While a batch ledger is active the call is passed straight through, with no snapshot or
        // reconciliation.
        if (BatchEnergyLedger.active() != null) {
            enteredPayment = true;
            super.useEnergy(operations);
            return;
        }
        MachineEnergyContainer<?> container = context.energyContainer();
        // Stored energy is read through the accessor before the debit so the amount actually drawn
        // can be measured afterwards.
        long before = ((BasicEnergyContainerAccessor) container).productivebeesgenesis$getStored();
        enteredPayment = true;
        try {
            super.useEnergy(operations);
            processor.markLaneRecovery(lane, "熔炼能量扣账通知已结算");
        } catch (RuntimeException | LinkageError exception) {
            // Exceptions are never rethrown here. For example, with planned 400, stored 1000
            // before and 900 after, used is 100 and 300 is retained as unpaid. A negative value or
            // one above plan cannot be reconciled, so the full plan is retained and flagged.
            // Exactly the planned amount means only the notification failed.
            long planned = MekCentrifugeEnergyScaling.batchEnergyCost(energyPerTick.getAsLong(), operations, 1);
            long used = before - ((BasicEnergyContainerAccessor) container)
                    .productivebeesgenesis$getStored();
            if (used < 0L || used > planned) {
                processor.smeltingWork().retainEnergy(planned, true, exception);
            } else if (used < planned) {
                processor.smeltingWork().retainEnergy(planned - used, false, exception);
            } else {
                notificationFailed = true;
                processor.reportLaneFailure(lane, "熔炼能量扣账通知已结算", exception);
            }
        }
    }

    /**
     * Removes operations times the recipe input count from the lane's input slot, then inserts
     * operations times the output count into its primary output slot. Each step is checked against
     * the slot contents when it throws.
     */
    protected void finishProcessing(int operations) {
        enteredPayment = true;
        ItemStack input = cycle.recipeInput;
        ItemStack output = cycle.recipeOutput;
        // For example, an input count of 2 with 3 operations gives 6. On overflow multiplyExact
        // throws ArithmeticException before any slot is touched, and process handles it as a
        // mid-payment failure.
        int totalInput = Math.multiplyExact(input.getCount(), operations);
        int totalOutput = Math.multiplyExact(output.getCount(), operations);
        IInventorySlot inputSlot = context.inputSlot(lane);
        int inputBefore = ((BasicInventorySlotAccessor) inputSlot)
                .productivebeesgenesis$getCurrent().getCount();
        int inputUsed;
        try {
            inputUsed = inputSlot.shrinkStack(totalInput, Action.EXECUTE);
            processor.markLaneRecovery(lane, "熔炼输入扣账通知已结算");
        } catch (RuntimeException | LinkageError exception) {
            try {
                // The removed amount is rebuilt from the count taken before the debit and the
                // stack left in the slot.
                inputUsed = SmeltingWorkState.removed(inputBefore,
                        ((BasicInventorySlotAccessor) inputSlot)
                                .productivebeesgenesis$getCurrent(), input);
                // An out-of-range result is treated the same as a failed audit.
                if (inputUsed < 0 || inputUsed > totalInput) {
                    throw new IllegalStateException("Smelting input debit cannot be reconciled");
                }
            } catch (RuntimeException | LinkageError auditFailure) {
                // The audit error is attached to the original exception. The whole input and
                // output are retained and flagged as unreconciled, and the original is rethrown.
                exception.addSuppressed(auditFailure);
                processor.smeltingWork().retain(lane, input, totalInput, output, totalOutput, true,
                        "input", exception);
                throw exception;
            }
            // Only part was removed, so the rest of the input is retained and the exception is
            // rethrown.
            if (inputUsed < totalInput) {
                processor.smeltingWork().retain(lane, input, totalInput - inputUsed, output,
                        totalOutput, false, "input", exception);
                throw exception;
            }
            // The debit fully happened and only its follow-up failed, so processing continues to
            // the output step.
            notificationFailed = true;
            processor.reportLaneFailure(lane, "熔炼输入扣账通知已结算", exception);
        }
        // shrinkStack can return less than requested without throwing. The remainder is then
        // retained and no output is inserted, so completed stays false.
        if (inputUsed < totalInput) {
            processor.smeltingWork().retain(lane, input, totalInput - inputUsed, output,
                    totalOutput, false, "input", new IllegalStateException(
                            "Smelting input was only partly debited"));
            return;
        }
        IInventorySlot outputSlot = context.primaryOutputSlot(lane);
        int outputBefore = ((BasicInventorySlotAccessor) outputSlot)
                .productivebeesgenesis$getCurrent().getCount();
        long accepted;
        try {
            // insertItem returns what did not fit. For example, a total of 6 with a remainder of 2
            // gives 4 accepted, and the check below retains 2.
            accepted = totalOutput - outputSlot.insertItem(output.copyWithCount(totalOutput),
                    Action.EXECUTE, AutomationType.INTERNAL).getCount();
            processor.markLaneRecovery(lane, "熔炼产物接收通知已结算");
        } catch (RuntimeException | LinkageError exception) {
            try {
                accepted = SmeltingWorkState.accepted(outputBefore,
                        ((BasicInventorySlotAccessor) outputSlot)
                                .productivebeesgenesis$getCurrent(), output);
                if (accepted < 0L || accepted > totalOutput) {
                    throw new IllegalStateException("Smelting output receipt cannot be reconciled");
                }
            } catch (RuntimeException | LinkageError auditFailure) {
                exception.addSuppressed(auditFailure);
                // Input is given as 0 because the input debit has already fully succeeded by this
                // point.
                processor.smeltingWork().retain(lane, input, 0, output, totalOutput, true,
                        "output", exception);
                throw exception;
            }
            if (accepted < totalOutput) {
                processor.smeltingWork().retain(lane, input, 0, output,
                        totalOutput - accepted, false, "output", exception);
                throw exception;
            }
            notificationFailed = true;
            processor.reportLaneFailure(lane, "熔炼产物接收通知已结算", exception);
        }
        if (accepted < totalOutput) {
            processor.smeltingWork().retain(lane, input, 0, output, totalOutput - accepted, false,
                    "output", new IllegalStateException("Smelting output was only partly accepted"));
            return;
        }
        completed = true;
    }

    /**
     * Holds the real handlers behind delegating views that record the stacks the base class picks,
     * so finishProcessing uses the same amounts that were planned.
     */
    private static final class Cycle {
        final IInputHandler<ItemStack> input;
        final IOutputHandler<ItemStack> output;
        final IInputHandler<ItemStack> inputView = new IInputHandler<>() {
            @Override
            public ItemStack getInput() {
                return input.getInput();
            }

            @Override
            public ItemStack getRecipeInput(InputIngredient<ItemStack> ingredient) {
                // Records the stack the recipe consumes for this cycle.
                recipeInput = input.getRecipeInput(ingredient);
                return recipeInput;
            }

            @Override
            public void use(ItemStack used, int amount) {
                input.use(used, amount);
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker,
                                                      ItemStack available, int max) {
                input.calculateOperationsCanSupport(tracker, available, max);
            }
        };
        final IOutputHandler<ItemStack> outputView = new IOutputHandler<>() {
            @Override
            public void handleOutput(ItemStack produced, int amount) {
                output.handleOutput(produced, amount);
            }

            @Override
            public void calculateOperationsCanSupport(CachedRecipe.OperationTracker tracker,
                                                      ItemStack operationOutput) {
                // Records the output stack while operations are being counted, before
                // finishProcessing runs.
                recipeOutput = operationOutput;
                output.calculateOperationsCanSupport(tracker, operationOutput);
            }
        };
        /**
         * Both stay EMPTY until the base class calls into the views, so a count read before then
         * is 0.
         */
        ItemStack recipeInput = ItemStack.EMPTY;
        ItemStack recipeOutput = ItemStack.EMPTY;

        Cycle(IInputHandler<ItemStack> input, IOutputHandler<ItemStack> output) {
            this.input = input;
            this.output = output;
        }
    }
}
