// Stand-in for Mekanism's mekanism.api.recipes.cache.CachedRecipe: one recipe being worked in a machine, tick by tick, only the members this mod calls.
package mekanism.api.recipes.cache;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.energy.IEnergyContainer;
import mekanism.api.recipes.MekanismRecipe;

import org.jetbrains.annotations.Nullable;

/**
 * Each {@link #process()} works out how many operations the inputs, outputs and energy allow this
 * tick (at most the baseline), pays energy for them and counts one operating tick; when the count
 * reaches the required ticks the operations finish: inputs are used, outputs made and the finish
 * listener runs.
 */
public abstract class CachedRecipe<RECIPE extends MekanismRecipe<?>> {

    protected final RECIPE recipe;
    private final BooleanSupplier recheckAllErrors;
    private final Set<OperationTracker.RecipeError> errors = EnumSet.noneOf(OperationTracker.RecipeError.class);
    private Consumer<Set<OperationTracker.RecipeError>> onErrorsChange = errors -> {
    };
    private BooleanSupplier canHolderFunction = () -> true;
    private BooleanConsumer setActive = active -> {
    };
    private IntSupplier requiredTicks = () -> 1;
    private IntSupplier baselineMaxOperations = () -> 1;
    private IntConsumer operatingTicksChanged = ticks -> {
    };
    private Runnable onFinish = () -> {
    };
    @Nullable
    private LongSupplier perTickEnergy;
    @Nullable
    private IEnergyContainer energyContainer;
    private int operatingTicks;

    protected CachedRecipe(RECIPE recipe, BooleanSupplier recheckAllErrors) {
        this.recipe = recipe;
        this.recheckAllErrors = recheckAllErrors;
    }

    public RECIPE getRecipe() {
        return recipe;
    }

    public CachedRecipe<RECIPE> setErrorsChanged(Consumer<Set<OperationTracker.RecipeError>> onErrorsChange) {
        this.onErrorsChange = onErrorsChange;
        return this;
    }

    public CachedRecipe<RECIPE> setCanHolderFunction(BooleanSupplier canHolderFunction) {
        this.canHolderFunction = canHolderFunction;
        return this;
    }

    public CachedRecipe<RECIPE> setActive(BooleanConsumer setActive) {
        this.setActive = setActive;
        return this;
    }

    /** Energy paid per operation per tick, taken from the container. */
    public CachedRecipe<RECIPE> setEnergyRequirements(LongSupplier perTickEnergy, IEnergyContainer energyContainer) {
        this.perTickEnergy = perTickEnergy;
        this.energyContainer = energyContainer;
        return this;
    }

    public CachedRecipe<RECIPE> setRequiredTicks(IntSupplier requiredTicks) {
        this.requiredTicks = requiredTicks;
        return this;
    }

    /** Most operations one tick may run (parallel operations). */
    public CachedRecipe<RECIPE> setBaselineMaxOperations(IntSupplier baselineMaxOperations) {
        this.baselineMaxOperations = baselineMaxOperations;
        return this;
    }

    public CachedRecipe<RECIPE> setOperatingTicksChanged(IntConsumer operatingTicksChanged) {
        this.operatingTicksChanged = operatingTicksChanged;
        return this;
    }

    public CachedRecipe<RECIPE> setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
        return this;
    }

    /** Restores progress saved by the machine. */
    public void loadSavedOperatingTicks(int ticks) {
        this.operatingTicks = Math.max(0, ticks);
    }

    public int getOperatingTicks() {
        return operatingTicks;
    }

    public Set<OperationTracker.RecipeError> getErrors() {
        return Collections.unmodifiableSet(errors);
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public void process() {
        OperationTracker tracker = new OperationTracker(recheckAllErrors.getAsBoolean(), Math.max(0, baselineMaxOperations.getAsInt()));
        if (canHolderFunction.getAsBoolean()) {
            calculateOperationsThisTick(tracker);
        } else {
            tracker.updateOperations(0);
        }
        int operations = tracker.getOperations();
        if (operations > 0 && !tracker.resetProgress) {
            setActive.accept(true);
            useResources(operations);
            setOperatingTicks(operatingTicks + 1);
            if (operatingTicks >= requiredTicks.getAsInt()) {
                setOperatingTicks(0);
                finishProcessing(operations);
                onFinish.run();
            }
        } else {
            setActive.accept(false);
            if (tracker.resetProgress) {
                setOperatingTicks(0);
            }
        }
        if (!errors.equals(tracker.errors)) {
            errors.clear();
            errors.addAll(tracker.errors);
            onErrorsChange.accept(getErrors());
        }
    }

    private void setOperatingTicks(int ticks) {
        if (operatingTicks != ticks) {
            operatingTicks = ticks;
            operatingTicksChanged.accept(ticks);
        }
    }

    /** Limits the tracker by the stored energy; subclasses add their inputs and outputs. */
    protected void calculateOperationsThisTick(OperationTracker tracker) {
        if (energyContainer != null && perTickEnergy != null && tracker.shouldContinueChecking()) {
            long energyPerTick = perTickEnergy.getAsLong();
            if (energyPerTick > 0L) {
                long possible = energyContainer.extract(Long.MAX_VALUE, Action.SIMULATE, AutomationType.INTERNAL) / energyPerTick;
                if (possible == 0L) {
                    tracker.addError(OperationTracker.RecipeError.NOT_ENOUGH_ENERGY);
                }
                tracker.updateOperations((int) Math.min(Integer.MAX_VALUE, possible));
            }
        }
    }

    protected void useResources(int operations) {
        useEnergy(operations);
    }

    /** Pays this tick's energy for the given number of operations. */
    protected void useEnergy(int operations) {
        if (energyContainer != null && perTickEnergy != null) {
            long energy = Math.multiplyHigh(perTickEnergy.getAsLong(), operations) != 0L ? Long.MAX_VALUE
                    : perTickEnergy.getAsLong() * operations;
            if (energy > 0L) {
                energyContainer.extract(energy, Action.EXECUTE, AutomationType.INTERNAL);
            }
        }
    }

    /** Uses the inputs and makes the outputs of the finished operations. */
    protected abstract void finishProcessing(int operations);

    /** Whether the machine's current input still fits this recipe. */
    public abstract boolean isInputValid();

    /** Forgets inputs and outputs worked out for this tick. */
    protected void resetCache() {
    }

    /** Works out, per tick, how many operations a machine may run and why it may run fewer. */
    public static final class OperationTracker {

        private final Set<RecipeError> errors = EnumSet.noneOf(RecipeError.class);
        private final boolean checkAll;
        private int operations;
        private boolean resetProgress;

        public OperationTracker(boolean checkAll, int maxOperations) {
            this.checkAll = checkAll;
            this.operations = maxOperations;
        }

        public int getOperations() {
            return operations;
        }

        /** Lowers the operations to {@code max} when that is fewer. */
        public void updateOperations(int max) {
            if (max < operations) {
                operations = Math.max(0, max);
            }
        }

        public void addError(RecipeError error) {
            errors.add(error);
        }

        /** The recipe no longer fits (e.g. the input changed): no operation runs and progress restarts. */
        public void mismatchedRecipe() {
            operations = 0;
            resetProgress = true;
        }

        public void resetProgress(RecipeError error) {
            addError(error);
            mismatchedRecipe();
        }

        public boolean shouldContinueChecking() {
            return operations > 0 || checkAll;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        public enum RecipeError {
            NOT_ENOUGH_ENERGY,
            NOT_ENOUGH_ENERGY_REDUCED_RATE,
            NOT_ENOUGH_INPUT,
            NOT_ENOUGH_SECONDARY_INPUT,
            NOT_ENOUGH_LEFT_INPUT,
            NOT_ENOUGH_RIGHT_INPUT,
            NOT_ENOUGH_OUTPUT_SPACE,
            INPUT_DOESNT_PRODUCE_OUTPUT
        }
    }
}
