package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.logistics.LocalOutputTransfer;
import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.util.ExactBinomialSampler;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The committed output of one centrifuge lane: outputs that were paid for but not yet placed, the
 * input still to be debited, and any payment or delivery whose outcome is unknown. Nothing is
 * dropped: output stays pending until a slot, tank or the ME network took it, and an uncertain
 * outcome blocks the lane until an operator confirms it.
 *
 * <p>{@link #prepare} builds a detached batch for the same lane that only holds outputs; the lane
 * takes it over with {@link #acceptPrepared} once the work behind it is paid.
 */
final class PbRecipeCompleter {
    private static final Map<CentrifugeRecipe, Map<ItemStack, TagOutputRecipe.ChancedOutput>> RECIPE_OUTPUTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Set<String> KEYS = Set.of("version", "items", "fluid", "fluid_amount", "input",
            "input_shrink", "prepared", "payment");
    /** Sampled successes above this count are summed by a normal approximation. */
    private static final long EXACT_AMOUNT_SAMPLES = 4096L;
    private static long recipeOutputsVersion = Long.MIN_VALUE;

    private final PbRecipeContext context;
    /** Null for a prepared batch. */
    private final PbRecipeProcessor processor;
    private final int lane;
    private final PbOutputCapacityCache capacity;
    private final PbRecipeCompleter owner;
    private final LinkedHashMap<ItemStack, Long> pending = new LinkedHashMap<>();
    private long pendingItems;
    private FluidStack fluid;
    private long fluidAmount;
    private ItemStack input = ItemStack.EMPTY;
    private int inputShrink;
    private boolean prepared;
    private int preparedCount;
    private CompoundTag invalid;
    private UUID paymentRequest;
    private long paymentEnergy;
    private CompoundTag paymentEvidence;

    PbRecipeCompleter(PbRecipeContext context, PbRecipeProcessor processor, int lane) {
        this(context, processor, lane, null);
    }

    private PbRecipeCompleter(PbRecipeContext context, PbRecipeProcessor processor, int lane, PbRecipeCompleter owner) {
        this.context = context;
        this.processor = processor;
        this.lane = lane;
        this.owner = owner;
        this.capacity = owner == null ? new PbOutputCapacityCache(this) : null;
    }

    /**
     * The recipe's resolved outputs, computed once per recipe object; a recipe reload starts the
     * cache over.
     */
    static Map<ItemStack, TagOutputRecipe.ChancedOutput> getRecipeOutputsCached(CentrifugeRecipe recipe) {
        synchronized (RECIPE_OUTPUTS) {
            long version = ProductiveBeesGenesis.RECIPE_VERSION.get();
            if (version != recipeOutputsVersion) {
                RECIPE_OUTPUTS.clear();
                recipeOutputsVersion = version;
            }
            return RECIPE_OUTPUTS.computeIfAbsent(recipe,
                    value -> Collections.unmodifiableMap(new LinkedHashMap<>(value.getRecipeOutputs())));
        }
    }

    PbRecipeContext getContext() {
        return context;
    }

    // ==================== Pending state ====================

    boolean hasPendingOutputs() {
        return pendingItems > 0L || fluidAmount > 0L;
    }

    boolean invalidPending() {
        return invalid != null;
    }

    boolean paymentPending() {
        return paymentRequest != null;
    }

    int getPendingInputShrink() {
        return inputShrink;
    }

    boolean isPreparedOutput() {
        return prepared;
    }

    /** Live map of pending item templates (count 1) to amounts; callers debit it directly. */
    Map<ItemStack, Long> getPendingOutputs() {
        return pending;
    }

    FluidStack getPendingFluidTemplate() {
        return fluid;
    }

    long getPendingFluidAmount() {
        return fluidAmount;
    }

    void debitPendingItemCount(long amount) {
        if (amount < 0L || amount > pendingItems) {
            throw new IllegalStateException("Invalid pending item debit");
        }
        pendingItems -= amount;
    }

    void debitPendingFluid(long amount) {
        if (amount < 0L || amount > fluidAmount) {
            throw new IllegalStateException("Invalid pending fluid debit");
        }
        fluidAmount -= amount;
        if (fluidAmount == 0L) {
            fluid = null;
        }
    }

    void notifyCommittedOutputChange() {
        context.productivebeesgenesis$markForSave();
    }

    /**
     * Output that may have reached its target although the handoff failed. The amounts leave the
     * pending outputs (re-sending them could deliver twice) and are kept with the evidence as an
     * uncertain outcome, which blocks the lane until {@link #confirmPaymentSettled} is called.
     */
    void retainItemOutputFailure(Map<ItemStack, Long> outputs, CompoundTag evidence) {
        CompoundTag record = uncertainRecord(evidence);
        ListTag items = record.getList("retained_items", Tag.TAG_COMPOUND);
        HolderLookup.Provider lookup = context.level().registryAccess();
        for (Map.Entry<ItemStack, Long> entry : outputs.entrySet()) {
            Long current = pending.remove(entry.getKey());
            if (current != null) {
                pendingItems -= current;
            }
            CompoundTag item = new CompoundTag();
            item.put("stack", entry.getKey().copyWithCount(1).save(lookup));
            item.putLong("amount", entry.getValue());
            items.add(item);
        }
        record.put("retained_items", items);
        notifyCommittedOutputChange();
    }

    /** Fluid counterpart of {@link #retainItemOutputFailure}. */
    void retainFluidOutputFailure(FluidStack template, long amount, CompoundTag evidence) {
        CompoundTag record = uncertainRecord(evidence);
        if (fluid != null && FluidStack.isSameFluidSameComponents(fluid, template)) {
            fluid = null;
            fluidAmount = 0L;
        }
        CompoundTag retained = new CompoundTag();
        retained.put("stack", template.copyWithAmount(1).save(context.level().registryAccess()));
        retained.putLong("amount", amount);
        record.put("retained_fluid", retained);
        notifyCommittedOutputChange();
    }

    private CompoundTag uncertainRecord(CompoundTag evidence) {
        if (paymentRequest == null) {
            paymentRequest = UUID.randomUUID();
            paymentEnergy = 0L;
            paymentEvidence = new CompoundTag();
        }
        paymentEvidence.put("output_failure", evidence.copy());
        return paymentEvidence;
    }

    /** Records a payment whose debit fell short or failed; the lane waits for confirmation. */
    void retainPaymentFailure(long energy, Throwable failure) {
        paymentRequest = UUID.randomUUID();
        paymentEnergy = energy;
        paymentEvidence = new CompoundTag();
        String message = failure.getClass().getSimpleName() + ": " + failure.getMessage();
        paymentEvidence.putString("failure", message.substring(0, Math.min(512, message.length())));
        notifyCommittedOutputChange();
    }

    UUID paymentRequest() {
        return paymentRequest;
    }

    long paymentEnergy() {
        return paymentEnergy;
    }

    /** Clears the uncertain record with this id; false when the id is not this lane's. */
    boolean confirmPaymentSettled(UUID request) {
        if (paymentRequest == null || !paymentRequest.equals(request)) {
            return false;
        }
        paymentRequest = null;
        paymentEnergy = 0L;
        paymentEvidence = null;
        notifyCommittedOutputChange();
        return true;
    }

    /** Called by the batch itself while finishing, so it must not cancel the batch. */
    void clearPendingOutputs() {
        pending.clear();
        pendingItems = 0L;
        fluid = null;
        fluidAmount = 0L;
        prepared = false;
        preparedCount = 0;
        if (inputShrink == 0) {
            input = ItemStack.EMPTY;
        }
        notifyCommittedOutputChange();
    }

    // ==================== Preparation ====================

    /** Settings outputs are computed with; shared across one preparation phase of the factory. */
    OutputSettings outputSettings() {
        if (owner != null) {
            return owner.outputSettings();
        }
        OutputSettings shared = processor == null ? null : processor.outputBatch().outputSettings();
        return shared != null ? shared : OutputSettings.capture(context);
    }

    boolean fitsMaximum(CentrifugeRecipe recipe, int lane, int count) {
        if (hasPendingOutputs() || invalid != null || paymentRequest != null || count <= 0) {
            return count <= 0;
        }
        return capacity.fits(recipe, lane, count);
    }

    /**
     * Outputs of {@code count} inputs as a detached batch. With {@code maximum} every output takes
     * its largest amount (for capacity checks), otherwise amounts are rolled from the seed: each
     * input rolls {@code productivity} times, with the stability bonus added to every chance that
     * is above zero. Throws ArithmeticException when an amount does not fit a long.
     */
    PbRecipeCompleter prepare(CentrifugeRecipe recipe, int count, long seed, boolean maximum) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative centrifuge batch");
        }
        OutputSettings settings = outputSettings();
        PbRecipeCompleter batch = new PbRecipeCompleter(context, null, lane, this);
        batch.prepared = true;
        batch.preparedCount = count;
        long rolls = Math.multiplyExact((long) count, Math.max(1, settings.productivity()));
        float bonus = Float.isFinite(settings.stability()) ? Math.max(0.0F, settings.stability()) : 0.0F;
        SplittableRandom random = new SplittableRandom(seed);
        for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : getRecipeOutputsCached(recipe).entrySet()) {
            TagOutputRecipe.ChancedOutput output = entry.getValue();
            int low = Math.max(0, Math.min(output.min(), output.max()));
            int high = Math.max(0, output.max());
            if (Float.isNaN(output.chance()) || output.chance() <= 0.0F || high == 0 || entry.getKey().isEmpty()) {
                continue;
            }
            long amount;
            if (maximum) {
                amount = Math.multiplyExact(rolls, high);
            } else {
                double chance = Math.min(1.0D, (double) output.chance() + bonus);
                long successes = ExactBinomialSampler.sample(random, rolls, chance);
                amount = sampleAmount(random, successes, low, high);
            }
            if (amount > 0L) {
                batch.addPending(entry.getKey(), amount);
            }
        }
        FluidStack fluidOutput = recipe.getFluidOutputs();
        if (!fluidOutput.isEmpty() && count > 0) {
            batch.fluid = fluidOutput.copyWithAmount(1);
            batch.fluidAmount = Math.multiplyExact((long) fluidOutput.getAmount(), count);
        }
        return batch;
    }

    private static long sampleAmount(SplittableRandom random, long successes, int low, int high) {
        long base = Math.multiplyExact(successes, low);
        int spread = high - low;
        if (successes == 0L || spread == 0) {
            return base;
        }
        long extra = 0L;
        if (successes <= EXACT_AMOUNT_SAMPLES) {
            for (long i = 0; i < successes; i++) {
                extra += random.nextInt(spread + 1);
            }
        } else {
            // Sum of uniform draws: mean n*s/2, variance n*((s+1)^2-1)/12, clamped to its range.
            double mean = successes * (spread / 2.0D);
            double deviation = Math.sqrt(successes * (((spread + 1.0D) * (spread + 1.0D) - 1.0D) / 12.0D));
            double value = Math.rint(mean + nextGaussian(random) * deviation);
            extra = (long) Math.max(0.0D, Math.min(value, (double) successes * spread));
        }
        return Math.addExact(base, extra);
    }

    private static double nextGaussian(SplittableRandom random) {
        double u = 1.0D - random.nextDouble();
        return Math.sqrt(-2.0D * Math.log(u)) * Math.cos(2.0D * Math.PI * random.nextDouble());
    }

    private void addPending(ItemStack template, long amount) {
        ItemStack key = template.copyWithCount(1);
        for (Map.Entry<ItemStack, Long> entry : pending.entrySet()) {
            if (ItemStack.isSameItemSameComponents(entry.getKey(), key)) {
                entry.setValue(Math.addExact(entry.getValue(), amount));
                pendingItems = Math.addExact(pendingItems, amount);
                return;
            }
        }
        pending.put(key, amount);
        pendingItems = Math.addExact(pendingItems, amount);
    }

    /**
     * Whether this prepared batch fits the lane's three output slots and its fluid tank as they
     * are now. The batch must have been prepared for {@code count} inputs.
     */
    boolean fitsPrepared(int lane, int count) {
        if (count != preparedCount) {
            return false;
        }
        List<IInventorySlot> slots = outputSlots(lane);
        ItemStack[] contents = new ItemStack[slots.size()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = slots.get(i).getStack().copy();
        }
        for (Map.Entry<ItemStack, Long> entry : pending.entrySet()) {
            ItemStack template = entry.getKey();
            long left = entry.getValue();
            for (int pass = 0; pass < 2 && left > 0L; pass++) {
                for (int i = 0; i < contents.length && left > 0L; i++) {
                    boolean empty = contents[i].isEmpty();
                    if (pass == 0 ? empty || !ItemStack.isSameItemSameComponents(contents[i], template) : !empty) {
                        continue;
                    }
                    if (!slots.get(i).isItemValid(template)) {
                        continue;
                    }
                    int limit = slots.get(i).getLimit(template);
                    int room = Math.max(0, limit - (empty ? 0 : contents[i].getCount()));
                    int take = (int) Math.min(room, left);
                    if (take > 0) {
                        contents[i] = template.copyWithCount((empty ? 0 : contents[i].getCount()) + take);
                        left -= take;
                    }
                }
            }
            if (left > 0L) {
                return false;
            }
        }
        if (fluid != null && fluidAmount > 0L) {
            if (fluidAmount > Integer.MAX_VALUE) {
                return false;
            }
            IExtendedFluidTank tank = context.fluidOutputTankForInsert(fluid);
            return tank != null && tank.insert(fluid.copyWithAmount((int) fluidAmount), Action.SIMULATE,
                    AutomationType.INTERNAL).isEmpty();
        }
        return true;
    }

    /** Takes over a prepared batch's outputs as committed pending output of this lane. */
    void acceptPrepared(PbRecipeCompleter batch) {
        acceptPrepared(batch, ItemStack.EMPTY, 0);
    }

    /**
     * Takes over a prepared batch and, for work whose input is debited here, the input still to
     * be taken from the lane's slot.
     */
    void acceptPrepared(PbRecipeCompleter batch, ItemStack paidInput, int shrink) {
        if (!batch.prepared || batch.owner != this) {
            throw new IllegalStateException("Foreign centrifuge batch");
        }
        if (invalid != null || paymentRequest != null || inputShrink != 0) {
            throw new IllegalStateException("Centrifuge lane has unsettled output");
        }
        if (processor != null) {
            processor.outputBatch().beforeOwnerMutation();
        }
        if (batch.fluid != null && fluid != null && !FluidStack.isSameFluidSameComponents(fluid, batch.fluid)) {
            throw new IllegalStateException("Centrifuge lane already holds another fluid");
        }
        batch.pending.forEach(this::addPending);
        if (batch.fluid != null) {
            fluid = batch.fluid.copyWithAmount(1);
            fluidAmount = Math.addExact(fluidAmount, batch.fluidAmount);
        }
        prepared = true;
        preparedCount = batch.preparedCount;
        if (shrink > 0) {
            input = paidInput.copyWithCount(1);
            inputShrink = shrink;
        }
        notifyCommittedOutputChange();
    }

    /**
     * Hands a prepared batch to the factory's grouped output when it can take this lane now. The
     * completion is obtained before anything changes, so a failing supplier leaves the lane as it
     * was.
     */
    boolean deferPrepared(PbRecipeCompleter batch, int lane,
                          Supplier<ResourceCentrifugeProcessor.LocalBatch.Completion> completion) {
        if (processor == null || !processor.outputBatch().canDefer(this, lane) || hasPendingOutputs()) {
            return false;
        }
        ResourceCentrifugeProcessor.LocalBatch.Completion confirmed = completion.get();
        acceptPrepared(batch);
        processor.outputBatch().defer(this, lane, confirmed);
        return true;
    }

    // ==================== Settlement ====================

    /** Debits the paid input still owed; true once nothing is owed. */
    boolean commitCompletedInput(int lane) {
        if (inputShrink == 0) {
            return true;
        }
        if (invalid != null || paymentRequest != null) {
            return false;
        }
        IInventorySlot slot = context.inputSlot(lane);
        if (!ItemStack.isSameItemSameComponents(slot.getStack(), input)) {
            return false;
        }
        int removed = slot.shrinkStack(inputShrink, Action.EXECUTE);
        inputShrink -= Math.max(0, Math.min(removed, inputShrink));
        notifyCommittedOutputChange();
        if (inputShrink == 0 && processor != null) {
            processor.markLaneRecovery(lane, "input");
        }
        return inputShrink == 0;
    }

    /** Places pending output, first in ME when direct output is on; true once nothing is left. */
    boolean flushPendingPbOutputs(int lane) {
        return flush(lane, true);
    }

    /** Places what the factory's grouped ME output left over into the lane's own slots. */
    boolean flushAfterFactoryAe(int lane) {
        return flush(lane, false);
    }

    private boolean flush(int lane, boolean directAe) {
        if (invalid != null || paymentRequest != null || inputShrink != 0) {
            return false;
        }
        if (!hasPendingOutputs()) {
            return true;
        }
        boolean changed = false;
        boolean toAe = directAe && context.productivebeesgenesis$isDirectAeOutputEnabled();
        List<IInventorySlot> slots = outputSlots(lane);
        OutputCustody custody = PbRecipeFlusher.custody(context);
        var iterator = pending.entrySet().iterator();
        while (iterator.hasNext() && !PbRecipeFlusher.outputBlocked(context, lane)) {
            Map.Entry<ItemStack, Long> entry = iterator.next();
            long left = entry.getValue();
            if (toAe) {
                long received = PbRecipeFlusher.directItemToAe(context, entry.getKey(), left);
                left -= received;
                pendingItems -= received;
                changed |= received > 0L;
            }
            while (left > 0L && !PbRecipeFlusher.outputBlocked(context, lane)) {
                int chunk = (int) Math.min(left, Integer.MAX_VALUE);
                ItemStack stack = entry.getKey().copyWithCount(chunk);
                int placed = custody != null ? LocalOutputTransfer.insert(slots, stack, custody) : insert(slots, stack);
                left -= placed;
                pendingItems -= placed;
                changed |= placed > 0;
                if (placed < chunk) {
                    break;
                }
            }
            if (left == 0L) {
                iterator.remove();
            } else {
                entry.setValue(left);
            }
        }
        if (fluid != null && fluidAmount > 0L && !PbRecipeFlusher.outputBlocked(context, lane)) {
            if (toAe) {
                long received = PbRecipeFlusher.directFluid(context, fluid, fluidAmount);
                changed |= received > 0L;
                debitPendingFluid(received);
            }
            IExtendedFluidTank tank = fluid == null ? null : context.fluidOutputTankForInsert(fluid);
            if (tank != null && !PbRecipeFlusher.outputBlocked(context, lane)) {
                FluidStack template = fluid;
                int chunk = (int) Math.min(fluidAmount, Integer.MAX_VALUE);
                long accepted = custody != null
                        ? custody.handoffFluid(template, chunk, "machine-tank", () -> chunk - (long) tank.insert(
                                template.copyWithAmount(chunk), Action.EXECUTE, AutomationType.INTERNAL).getAmount())
                        : chunk - tank.insert(template.copyWithAmount(chunk), Action.EXECUTE,
                                AutomationType.INTERNAL).getAmount();
                changed |= accepted > 0L;
                debitPendingFluid(accepted);
            }
        }
        if (changed) {
            notifyCommittedOutputChange();
        }
        if (hasPendingOutputs()) {
            return false;
        }
        prepared = false;
        if (processor != null) {
            processor.markLaneRecovery(lane, "output");
        }
        return true;
    }

    /** Returns the lane's input through its output slots; true once the input slot is empty. */
    boolean returnInput(int lane) {
        IInventorySlot slot = context.inputSlot(lane);
        ItemStack stack = slot.getStack();
        if (stack.isEmpty()) {
            return true;
        }
        if (inputShrink != 0 || PbRecipeFlusher.outputBlocked(context, lane)) {
            return false;
        }
        OutputCustody custody = PbRecipeFlusher.custody(context);
        List<IInventorySlot> slots = outputSlots(lane);
        ItemStack returned = stack.copy();
        int placed = custody != null ? LocalOutputTransfer.insert(slots, returned, custody) : insert(slots, returned);
        // Only what the outputs (or custody) took leaves the input slot.
        if (placed > 0) {
            slot.shrinkStack(placed, Action.EXECUTE);
        }
        context.productivebeesgenesis$markForSave();
        return slot.getStack().isEmpty();
    }

    private List<IInventorySlot> outputSlots(int lane) {
        List<IInventorySlot> slots = new ArrayList<>(3);
        for (IInventorySlot slot : new IInventorySlot[] {context.primaryOutputSlot(lane),
                context.secondaryOutputSlot(lane), context.tertiaryOutputSlot(lane)}) {
            if (slot != null) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Plain placement for a machine without custody: tops up matching stacks, then empty slots. */
    private static int insert(List<IInventorySlot> slots, ItemStack stack) {
        int remaining = stack.getCount();
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (IInventorySlot slot : slots) {
                ItemStack current = slot.getStack();
                if (remaining == 0 || (pass == 0
                        ? current.isEmpty() || !ItemStack.isSameItemSameComponents(current, stack)
                        : !current.isEmpty())) {
                    continue;
                }
                remaining = slot.insertItem(stack.copyWithCount(remaining), Action.EXECUTE,
                        AutomationType.INTERNAL).getCount();
            }
        }
        return stack.getCount() - remaining;
    }

    // ==================== Persistence ====================

    /** Null when the lane owes nothing; undecodable data is written back as it was loaded. */
    CompoundTag saveCommittedPending(HolderLookup.Provider lookup) {
        if (invalid != null) {
            return invalid.copy();
        }
        if (!hasPendingOutputs() && inputShrink == 0 && paymentRequest == null) {
            return null;
        }
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        ListTag items = new ListTag();
        pending.forEach((template, amount) -> {
            CompoundTag item = new CompoundTag();
            item.put("stack", template.save(lookup));
            item.putLong("amount", amount);
            items.add(item);
        });
        tag.put("items", items);
        if (fluid != null && fluidAmount > 0L) {
            tag.put("fluid", fluid.save(lookup));
            tag.putLong("fluid_amount", fluidAmount);
        }
        if (inputShrink > 0) {
            tag.put("input", input.save(lookup));
            tag.putInt("input_shrink", inputShrink);
        }
        tag.putBoolean("prepared", prepared);
        if (paymentRequest != null) {
            CompoundTag payment = paymentEvidence.copy();
            payment.putUUID("request", paymentRequest);
            payment.putLong("energy", paymentEnergy);
            tag.put("payment", payment);
        }
        return tag;
    }

    /**
     * Replaces the lane's state with the saved one; null means nothing owed. Data that does not
     * decode is kept verbatim and blocks the lane.
     */
    void loadCommittedPending(CompoundTag tag, HolderLookup.Provider lookup) {
        pending.clear();
        pendingItems = 0L;
        fluid = null;
        fluidAmount = 0L;
        input = ItemStack.EMPTY;
        inputShrink = 0;
        prepared = false;
        preparedCount = 0;
        invalid = null;
        paymentRequest = null;
        paymentEnergy = 0L;
        paymentEvidence = null;
        if (tag == null) {
            return;
        }
        try {
            if (!KEYS.containsAll(tag.getAllKeys()) || tag.getInt("version") != 1
                    || !(tag.get("items") instanceof ListTag items)
                    || !items.isEmpty() && items.getElementType() != Tag.TAG_COMPOUND) {
                throw new IllegalArgumentException("Invalid committed centrifuge output");
            }
            for (Tag element : items) {
                CompoundTag item = (CompoundTag) element;
                ItemStack stack = ItemStack.parse(lookup, item.getCompound("stack")).orElseThrow();
                long amount = item.getLong("amount");
                if (stack.getCount() != 1 || amount <= 0L) {
                    throw new IllegalArgumentException("Invalid committed centrifuge item");
                }
                addPending(stack, amount);
            }
            if (tag.contains("fluid")) {
                FluidStack saved = FluidStack.parse(lookup, tag.getCompound("fluid")).orElseThrow();
                long amount = tag.getLong("fluid_amount");
                if (amount <= 0L) {
                    throw new IllegalArgumentException("Invalid committed centrifuge fluid");
                }
                fluid = saved.copyWithAmount(1);
                fluidAmount = amount;
            }
            if (tag.contains("input_shrink")) {
                input = ItemStack.parse(lookup, tag.getCompound("input")).orElseThrow().copyWithCount(1);
                inputShrink = tag.getInt("input_shrink");
                if (inputShrink <= 0) {
                    throw new IllegalArgumentException("Invalid committed centrifuge input");
                }
            }
            prepared = tag.getBoolean("prepared");
            if (tag.contains("payment")) {
                CompoundTag payment = tag.getCompound("payment").copy();
                if (!payment.hasUUID("request")) {
                    throw new IllegalArgumentException("Invalid centrifuge payment record");
                }
                paymentRequest = payment.getUUID("request");
                paymentEnergy = payment.getLong("energy");
                payment.remove("request");
                payment.remove("energy");
                paymentEvidence = payment;
            }
        } catch (RuntimeException failure) {
            loadCommittedPending(null, lookup);
            invalid = tag.copy();
            if (processor != null) {
                processor.reportLaneFailure(lane, "output", failure);
            }
        }
    }

    /** Decodes the kept undecodable data again; what still fails to decode stays kept. */
    void retryInvalid(HolderLookup.Provider lookup) {
        if (invalid != null) {
            loadCommittedPending(invalid.copy(), lookup);
            notifyCommittedOutputChange();
        }
    }

    /**
     * The settings outputs are computed with. Captured settings go stale when the recipes reload
     * ({@code revision}) or the runtime config is republished ({@code configRevision}).
     */
    record OutputSettings(Level level, HolderLookup.Provider provider, int productivity, float stability,
                          int upgrades, long revision, long configRevision) {
        static OutputSettings capture(PbRecipeContext context) {
            Level level = context.level();
            return new OutputSettings(level, level == null ? null : level.registryAccess(),
                    Math.max(1, context.productivityModifier()), context.stabilityBonus(),
                    context.productivityParallelModifier(), ProductiveBeesGenesis.RECIPE_VERSION.get(),
                    MekCentrifugeFactoryHelper.runtimeConfigRevision());
        }
    }
}
