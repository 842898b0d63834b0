/*
 * Keeps the paid-production ledger for one apiary's bee slots. It tracks paid cycle counts and
 * snapshots of the bee each slot was paid for, at most one active production request, frozen
 * output waiting to be drained, groups held after a failure, and cycles moved into retained
 * storage when a resident leaves. A normal request runs begin, then converted, then freeze, and
 * finishes with acknowledgeSettled. A failure in the conversion phase parks the group as a held
 * group, while a failure in the generation phase keeps its cycles marked as converted so
 * generation can run again. The local path freezes output at once in beginLocal and ends through
 * commitLocal, recoverLocal or acknowledgeSettled. save and load persist all of this as versioned
 * NBT; load checks every field, and any failure stores the raw tag as invalid data, which blocks
 * all slots until retryInvalid succeeds.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Every per-slot array is sized once in the constructor and never resized, so each slot argument
 * must lie in 0..size-1; the changed callback runs after each mutation.
 */
public final class ApiaryProductionState {

    /**
     * Run after every state change so the owner can react; its result is never read here.
     */
    private final Runnable changed;
    /**
     * Paid cycles per live slot; 0 means nothing is paid. It is package-visible and read directly
     * by other classes in the package.
     */
    final int[] counts;
    /**
     * Bee data each slot was paid for, kept apart from the resident so that later changes to the
     * resident do not alter what was paid.
     */
    final BeeSlot[] bees;
    /**
     * Per-slot cache that pairs the resident's data instance with its copy, letting unchanged
     * residents be matched by reference.
     */
    private final BeeSnapshot[] beeSnapshots;

    private final List<ItemStack> items = new ArrayList<>();
    private FluidStack fluid = FluidStack.EMPTY;
    /**
     * Held apart from fluid because save writes the fluid identity with amount 1 and this long
     * amount separately.
     */
    private long fluidAmount;
    /**
     * Token of the single active request; it is non-null from begin or beginLocal until freeze,
     * fail, commitLocal or acknowledgeSettled.
     */
    private UUID request;
    /**
     * Slots of the active request, in order. Index 0 decides the starting phase and is the slot
     * checked by local recovery.
     */
    private int[] activeSlots = new int[0];
    /**
     * One of "", "conversion", "generation" or "local"; load rejects any other value for an active
     * request.
     */
    private String phase = "";
    private String failure = "";
    /**
     * Copy of the context passed to beginLocal. Only recoverLocal reads it, and it is saved only
     * while a request exists.
     */
    private CompoundTag localContext;
    /**
     * Raw tag that failed to load. While it is set, every slot is suspended and save returns this
     * tag unchanged.
     */
    private CompoundTag invalid;
    /**
     * First load error, kept across retries so that later failures are logged only as a summary
     * that refers back to it.
     */
    private Throwable invalidFailure;
    private ApiaryRetainedCycles retained;
    /**
     * When true, activeSlots index the retained cycles rather than the live arrays.
     */
    private boolean activeRetained;
    private long frozenVersion;
    private final boolean[] conversionCompleted;
    private final boolean[] myriadCompleted;
    /**
     * Non-local groups whose conversion failed. Their slots stay suspended until
     * acknowledgeSettled receives their token.
     */
    private final List<HeldGroup> heldGroups = new ArrayList<>();

    ApiaryProductionState(int size, Runnable changed) {
        this.changed = changed;
        counts = new int[size];
        conversionCompleted = new boolean[size];
        myriadCompleted = new boolean[size];
        bees = new BeeSlot[size];
        beeSnapshots = new BeeSnapshot[size];
        // Each slot gets its own BeeSlot, so setBeeData on one slot never affects another.
        for (int i = 0; i < size; i++) bees[i] = new BeeSlot();
    }

    /**
     * Caches a copy of the resident's bee data; the copy is reused while the
     * resident still holds the same data instance.
     */
    void prepareBeeSnapshot(int slot, BeeSlot source) {
        CompoundTag current = source.getBeeData();
        BeeSnapshot snapshot = beeSnapshots[slot];
        // Compares by reference, so a resident whose tag was replaced by an equal but new instance
        // still gets a fresh copy.
        if (snapshot == null || snapshot.source() != current) {
            beeSnapshots[slot] = new BeeSnapshot(current, current.copy());
        }
    }

    /**
     * Snapshots the resident for a slot that has paid cycles but no paid bee yet, and stores the
     * cached copy rather than the resident's live tag.
     */
    void capture(int slot, BeeSlot source) {
        // Skips unpaid slots, and also slots already holding a paid bee, so a second call never
        // overwrites the bee the cycles were paid for.
        if (counts[slot] <= 0 || !bees[slot].isEmpty()) {
            return;
        }
        prepareBeeSnapshot(slot, source);

        bees[slot].setProductionSnapshot(beeSnapshots[slot].data(), source);
        changed.run();
    }

    /**
     * Drops the cached snapshot once the slot has no paid cycles left.
     */
    void releaseEmptyBee(int slot) {
        // Only an exact zero releases the cache; the paid bee itself stays in bees.
        if (counts[slot] == 0) beeSnapshots[slot] = null;
    }

    /**
     * Returns whether the slot may advance: it is not suspended, has no pending
     * generation retry, and is either unpaid or still holds the same paid bee.
     */
    boolean canAdvance(int slot, BeeSlot source) {
        // Example: a slot with count 3 whose conversion already completed is retryable, so it
        // cannot advance until generation settles it. A slot with count 0 may advance for any
        // resident.
        return !slotSuspended(slot) && !retryableGeneration(slot)
                && (counts[slot] == 0 || samePaidBee(slot, source));
    }

    /**
     * Checks whether the resident still matches the paid bee. The fast path needs the cache to
     * point at both the current resident tag and the paid tag; otherwise it falls back to a full
     * equals.
     */
    private boolean samePaidBee(int slot, BeeSlot source) {
        CompoundTag current = source.getBeeData();
        CompoundTag paid = bees[slot].getBeeData();
        BeeSnapshot snapshot = beeSnapshots[slot];
        if (snapshot != null && snapshot.source() == current && snapshot.data() == paid) {
            return true;
        }
        if (!paid.equals(current)) {
            return false;
        }
        // After an equal match, the cache is re-pointed so the next call with the same instances
        // takes the reference fast path.
        beeSnapshots[slot] = new BeeSnapshot(current, paid);
        return true;
    }

    /**
     * Moves the paid cycles of a removed or replaced resident into retained
     * cycles, so the new occupant does not inherit them.
     */
    void detachReplaced(BeeSlot[] current) {
        // Does nothing while a request is active or data is invalid, so cycles never move out from
        // under an in-flight group.
        if (invalid != null || request != null) return;
        for (int slot = 0; slot < counts.length; slot++) {
            // Leaves unpaid slots, suspended slots and slots still holding the same paid bee where
            // they are. An empty slot or a different bee triggers the move.
            if (counts[slot] <= 0 || slotSuspended(slot)
                    || (!current[slot].isEmpty() && samePaidBee(slot, current[slot]))) {
                continue;
            }
            if (retained == null) retained = new ApiaryRetainedCycles();
            // The live slot is cleared only if accept returns true. The predicate passed in is
            // true for slots that no held retained-cycle group references.
            if (retained.accept(slot, counts[slot], bees[slot].getBeeData(),
                    conversionCompleted[slot], myriadCompleted[slot],
                    suspendedSlot -> !groupSuspended(suspendedSlot, true))) {
                counts[slot] = 0;
                conversionCompleted[slot] = false;
                myriadCompleted[slot] = false;
                bees[slot].setBeeData(null);
                beeSnapshots[slot] = null;
                changed.run();
            }
        }
    }

    ApiaryRetainedCycles retained() {
        return retained;
    }

    /**
     * Adds live and retained cycles in a long and caps the sum. For example, two slots at
     * Integer.MAX_VALUE add up to 4294967294, which is returned as 2147483647.
     */
    int total() {
        long live = 0L;
        for (int count : counts) live += count;
        if (retained != null) live += retained.total();
        return (int) Math.min(Integer.MAX_VALUE, live);
    }

    /**
     * True while an active request, invalid data or a held group exists.
     */
    public boolean suspended() {
        return request != null || invalid != null || !heldGroups.isEmpty();
    }

    /**
     * Returns true only while damaged data or an explicitly owned active group
     * references this slot. A paid group suspends only its own members; all
     * other loaded slots may still receive their next ordered permit.
     */
    boolean slotSuspended(int slot) {
        // Invalid data blocks every slot, whether or not it is paid.
        if (invalid != null) {
            return true;
        }
        // A request over retained cycles uses retained slot numbers, so it does not suspend the
        // live slots with the same index.
        if (request != null && !activeRetained) {
            for (int active : activeSlots) {
                if (active == slot) return true;
            }
        }
        for (HeldGroup group : heldGroups) {
            // Held groups over retained cycles are skipped here; groupSuspended with
            // retainedCycles true covers them.
            if (group.retained()) continue;
            for (int heldSlot : group.slots()) {
                if (heldSlot == slot) return true;
            }
        }
        return false;
    }

    /**
     * Like the held-group part of slotSuspended, but limited to groups of one kind, live or
     * retained.
     */
    boolean groupSuspended(int slot, boolean retainedCycles) {
        for (HeldGroup group : heldGroups) {
            if (group.retained() != retainedCycles) continue;
            for (int heldSlot : group.slots()) {
                if (heldSlot == slot) return true;
            }
        }
        return false;
    }

    /**
     * True while paid cycles remain whose conversion has already completed.
     */
    boolean retryableGeneration(int slot) {
        return counts[slot] > 0 && conversionCompleted[slot];
    }

    boolean conversionCompleted(int slot, boolean retained) {
        // With retained set, this reads the retained store, which must exist at that point.
        return retained ? this.retained.conversionCompleted[slot] : conversionCompleted[slot];
    }

    boolean myriadCompleted(int slot, boolean retained) {
        return retained ? this.retained.myriadCompleted[slot] : myriadCompleted[slot];
    }

    boolean activeMyriadCompleted() {
        // Only valid while a request is active; with no active slots, index 0 does not exist.
        return myriadCompleted(activeSlots[0], activeRetained);
    }

    /** Discards a conversion preparation while its bees remain captured. */
    void retryConversionPreparation() {
        // Allowed only in the conversion phase; a generation-phase request must end through freeze
        // or fail.
        if (request == null || !"conversion".equals(phase)) {
            throw new IllegalStateException("No conversion preparation");
        }
        // Clears only the request. Counts, paid bees and completion flags stay, so the same slots
        // can be started again.
        request = null;
        activeSlots = new int[0];
        activeRetained = false;
        phase = "";
        changed.run();
    }

    boolean active() {
        return request != null;
    }

    /**
     * True while invalid data or an active request blocks the frozen output.
     */
    boolean frozenOutputBlocked() {
        return invalid != null || request != null;
    }

    /**
     * Whether the slot's paid snapshot has to be saved.
     */
    private boolean ownsPaidSnapshot(int slot) {
        // && binds tighter than ||. A slot is saved when it has paid cycles, or when it has a zero
        // count but is suspended and still holds a bee, as happens for a held group waiting to be
        // acknowledged.
        return counts[slot] > 0 || slotSuspended(slot) && !bees[slot].isEmpty();
    }

    boolean hasInvalidData() {
        return invalid != null;
    }

    boolean retryInvalid(HolderLookup.Provider lookup) {
        if (invalid == null) {
            return false;
        }
        // load clears invalid before parsing and sets it again on failure, so whether it is
        // non-null afterwards tells whether the retry worked.
        CompoundTag saved = invalid;
        load(lookup, saved);
        if (invalid != null) {
            return false;
        }
        changed.run();
        return true;
    }

    public UUID request() {
        // With no active request, reports the first held group, so callers still see a token and
        // phase while only held groups remain.
        return request == null && !heldGroups.isEmpty() ? heldGroups.getFirst().request() : request;
    }

    public String phase() {
        return request == null && !heldGroups.isEmpty() ? heldGroups.getFirst().phase() : phase;
    }

    public String failure() {
        return request == null && !heldGroups.isEmpty() ? heldGroups.getFirst().failure() : failure;
    }

    public List<RequestStatus> requestStatus() {
        List<RequestStatus> result = new ArrayList<>();
        // Invalid data adds an entry even with a null token, carrying the failure message that
        // load set.
        if (request != null || invalid != null) result.add(new RequestStatus(request, phase, failure));
        for (HeldGroup group : heldGroups) {
            result.add(new RequestStatus(group.request(), group.phase(), group.failure()));
        }
        return result;
    }

    /**
     * True while frozen items or fluid remain.
     */
    boolean hasFrozen() {
        return !items.isEmpty() || fluidAmount > 0;
    }

    List<ItemStack> items() {
        return items;
    }

    FluidStack fluid() {
        return fluid;
    }

    long fluidAmount() {
        return fluidAmount;
    }

    /**
     * Incremented whenever the frozen output is replaced, cleared or reloaded.
     */
    long frozenVersion() {
        return frozenVersion;
    }

    /**
     * Starts a group over live paid cycles.
     */
    void begin(OrderedSlotIndex slots) {
        begin(slots, false);
    }

    void begin(OrderedSlotIndex slots, boolean retainedCycles) {
        // Frozen output has to be fully drained before a new group starts, because freeze refuses
        // to add to existing output.
        if (request != null || invalid != null || hasFrozen()) {
            throw new IllegalStateException("Production already held");
        }
        if (retainedCycles && retained == null) {
            throw new IllegalStateException("Missing retained group");
        }
        // A slot already parked in a held group of the same kind must be acknowledged first, so
        // one slot is never in two unresolved groups.
        for (int i = 0; i < slots.size(); i++) {
            if (groupSuspended(slots.get(i), retainedCycles)) {
                throw new IllegalStateException("Paid bee group outcome unresolved");
            }
        }
        activeRetained = retainedCycles;
        activeSlots = new int[slots.size()];
        for (int i = 0; i < activeSlots.length; i++) activeSlots[i] = slots.get(i);
        request = UUID.randomUUID();
        // Only the first slot decides the phase. For example, if slot 2 was converted and then its
        // generation failed, beginning a group that starts with slot 2 goes straight to
        // "generation".
        phase = conversionCompleted(activeSlots[0], this.activeRetained)
                ? "generation" : "conversion";
        failure = "";
        changed.run();
    }

    /**
     * Freezes a local output for one slot until it is committed or acknowledged.
     */
    UUID beginLocal(int slot, CompoundTag context, BeeProduceProcessor.Generated generated) {
        // Stricter than begin: any held group or invalid data blocks local output, not just
        // overlapping slots.
        if (suspended() || hasFrozen()) {
            throw new IllegalStateException("Production already held");
        }
        localContext = context.copy();
        request = UUID.randomUUID();
        activeSlots = new int[] {slot};
        activeRetained = false;
        phase = "local";
        failure = "";
        // Empty stacks are dropped and the rest are copied, so later changes to the generated
        // lists do not reach the frozen output.
        for (ItemStack item : generated.items()) {
            if (!item.isEmpty()) items.add(item.copy());
        }
        fluid = generated.fluid().copy();
        fluidAmount = generated.fluidAmount();
        frozenVersion++;
        changed.run();
        return request;
    }

    /**
     * Ends the local request but keeps the frozen items and fluid, which are then drained through
     * items(), itemsChanged and debitFluid.
     */
    void commitLocal(UUID expected) {
        // The token must match the current local request, so a callback from an older request
        // cannot commit a newer one.
        if (!"local".equals(phase) || !expected.equals(request) || invalid != null) {
            throw new IllegalStateException("Stale local production");
        }
        request = null;
        activeSlots = new int[0];
        localContext = null;
        phase = "";
        failure = "";
        changed.run();
    }

    /**
     * Commits a pending local production whose saved context still matches the
     * resident bee, its tick count and the frozen output.
     */
    boolean recoverLocal(BeeSlot[] current, HolderLookup.Provider lookup) {
        // Applies only to a pending local request; any failed check returns false and leaves the
        // request pending.
        if (invalid != null || request == null || !"local".equals(phase)) {
            return false;
        }
        Set<String> keys = localContext.getAllKeys();
        // The context may hold only known keys, and each required key must have the expected type
        // and range. energy_cost must be exactly 0, so only zero-energy local productions are
        // recovered.
        if (!Set.of("host", "bee", "bee_data", "slot", "previous_ticks",
                "next_ticks", "cycles", "energy_before", "energy_cost", "mixed_local").containsAll(keys)
                || !localContext.contains("host", Tag.TAG_STRING)
                || !"mek_apiary".equals(localContext.getString("host"))
                || !localContext.contains("bee", Tag.TAG_STRING)
                || ResourceLocation.tryParse(localContext.getString("bee")) == null
                || !localContext.contains("bee_data", Tag.TAG_COMPOUND)
                || localContext.getCompound("bee_data").isEmpty()
                || !localContext.contains("slot", Tag.TAG_INT)
                || localContext.getInt("slot") != activeSlots[0]
                || !localContext.contains("previous_ticks", Tag.TAG_INT)
                || localContext.getInt("previous_ticks") < 0
                || !localContext.contains("next_ticks", Tag.TAG_INT)
                || localContext.getInt("next_ticks") < 0
                || !localContext.contains("cycles", Tag.TAG_LONG)
                || localContext.getLong("cycles") < 0L
                || !localContext.contains("energy_before", Tag.TAG_LONG)
                || localContext.getLong("energy_before") < 0L
                || !localContext.contains("energy_cost", Tag.TAG_LONG)
                || localContext.getLong("energy_cost") != 0L) {
            return false;
        }
        int slot = activeSlots[0];
        BeeSlot source = current[slot];
        int previous = localContext.getInt("previous_ticks");
        int next = localContext.getInt("next_ticks");
        CompoundTag saved = localContext.getCompound("bee_data").copy();
        // The saved copy is migrated before comparing so that it matches resident data in the
        // current format.
        BeeDesignerIdentity.migrateBeeData(saved);
        if (!saved.equals(source.getBeeData())
                || source.getTicksInHive() != previous && source.getTicksInHive() != next) {
            return false;
        }
        // When present, mixed_local describes the frozen output: its item text must match the
        // frozen items, and its fluid entry must match the frozen fluid's amount and identity.
        if (localContext.contains("mixed_local")) {
            if (!localContext.contains("mixed_local", Tag.TAG_COMPOUND)) return false;
            CompoundTag mixed = localContext.getCompound("mixed_local");
            if (!Set.of("items_snbt", "fluid", "fluid_amount").containsAll(mixed.getAllKeys())
                    || !mixed.contains("items_snbt", Tag.TAG_STRING)
                    || !new ApiaryOutputEvidenceCache().matches(
                            mixed.getString("items_snbt"), items, lookup)) {
                return false;
            }
            if (fluidAmount > 0L) {
                if (!mixed.contains("fluid", Tag.TAG_COMPOUND)
                        || !mixed.contains("fluid_amount", Tag.TAG_LONG)
                        || mixed.getLong("fluid_amount") != fluidAmount
                        || !mixed.getCompound("fluid").equals(fluid.copyWithAmount(1)
                                .save(lookup))) {
                    return false;
                }
            } else if (mixed.contains("fluid") || mixed.contains("fluid_amount")) {
                return false;
            }
        } else if (hasFrozen()) {
            return false;
        }
        // The token is kept first because commitLocal clears request.
        UUID expected = request;
        // Sets the tick count to next, which also covers a resident that was still at previous.
        source.setTicksInHive(next);
        commitLocal(expected);
        LogThrottle.infoWithCooldown("apiary_local_recovered", 60_000L, "Automatically resumed local bee production: request={}, slot={}; zero energy, no flower debit, original output retained; similar recoveries combined", expected, slot);
        return true;
    }

    /**
     * Marks all active slots as converted and moves the request to generation.
     */
    void converted() {
        // Marks every active slot in the store the request uses. The phase is not checked.
        for (int slot : activeSlots) {
            if (activeRetained) retained.conversionCompleted[slot] = true;
            else conversionCompleted[slot] = true;
        }
        phase = "generation";
        changed.run();
    }

    /**
     * Stores generated output as frozen and settles the active slots' paid cycles.
     */
    void freeze(BeeProduceProcessor.Generated generated) {
        freeze(generated, null, false);
    }

    void freeze(BeeProduceProcessor.Generated generated, int[] settledCycles) {
        freeze(generated, settledCycles, false);
    }

    /**
     * settledCycles is indexed by slot number, not by position in activeSlots, and null settles
     * every cycle. For example, with owner[3] = 5 and settledCycles[3] = 2, slot 3 keeps 3 cycles
     * and is marked converted, so the next begin starts at generation.
     */
    void freeze(BeeProduceProcessor.Generated generated, int[] settledCycles, boolean myriadCompleted) {
        // Output cannot be merged; the previous frozen output must be drained first.
        if (invalid != null || hasFrozen()) throw new IllegalStateException("Frozen output occupied");
        int[] owner = activeRetained ? retained.counts : counts;
        if (settledCycles != null) {
            for (int slot : activeSlots) {
                // All counts are checked before anything changes, so a bad array throws and leaves
                // the state untouched.
                if (settledCycles[slot] < 0 || settledCycles[slot] > owner[slot]) {
                    throw new IllegalArgumentException("Invalid generated paid cycle count");
                }
            }
        }

        List<ItemStack> copied = new ArrayList<>(generated.items().size());
        for (ItemStack stack : generated.items()) if (!stack.isEmpty()) copied.add(stack.copy());
        FluidStack copiedFluid = generated.fluid().copy();

        // The items list is empty here, because hasFrozen was false, so addAll just fills it with
        // the new output.
        items.addAll(copied);
        fluid = copiedFluid;
        fluidAmount = generated.fluidAmount();
        for (int slot : activeSlots) {
            int settled = settledCycles == null ? owner[slot] : settledCycles[slot];
            owner[slot] -= settled;
            if (activeRetained) {
                if (owner[slot] == 0) retained.clear(slot);
                else {
                    retained.conversionCompleted[slot] = true;
                    // Uses |=, so this flag can be set here but never cleared; it is reset only
                    // when the slot's cycles reach zero.
                    retained.myriadCompleted[slot] |= myriadCompleted;
                }
                continue;
            }
            // A fully settled live slot drops its paid bee, so capture can snapshot the next
            // resident.
            if (owner[slot] == 0) {
                conversionCompleted[slot] = false;
                this.myriadCompleted[slot] = false;
                bees[slot].setBeeData(null);
            } else {
                conversionCompleted[slot] = true;
                this.myriadCompleted[slot] |= myriadCompleted;
            }
        }
        // Ends the request while the frozen output stays; begin and beginLocal both refuse to
        // start until it is drained.
        request = null;
        activeSlots = new int[0];
        activeRetained = false;
        phase = "";
        frozenVersion++;
        changed.run();
    }

    /**
     * Records a failure message, truncated to 512 characters, and holds or
     * retains the active group without consuming its resources.
     */
    void fail(Throwable throwable) {
        // Keeps the first message. For example, a 600-character message is cut to its first 512
        // characters, and a later failure does not replace it.
        if (failure.isEmpty()) {
            failure = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
            if (failure.length() > 512) failure = failure.substring(0, 512);
        }
        // A local request stays active with its frozen output, recording only the failure, so it
        // can still be committed, recovered or acknowledged.
        if (request != null && !"local".equals(phase)) {
            // A group that failed before generation is parked as held. A generation failure
            // instead keeps its cycles marked as converted so generation can run again without a
            // hold.
            if (!"generation".equals(phase)) {
                heldGroups.add(new HeldGroup(request, activeSlots, activeRetained, phase, failure));
            } else {
                retainConvertedCycles(activeSlots, activeRetained);
            }
            request = null;
            activeSlots = new int[0];
            activeRetained = false;
            phase = "";
        }
        changed.run();
    }

    /**
     * Releases slots without remaining cycles and keeps the rest marked as
     * converted, so generation can be retried without a new conversion.
     */
    private void retainConvertedCycles(int[] slots, boolean retainedCycles) {
        // Frees slots whose count is already zero, and marks the others converted so the next
        // begin starts at generation.
        for (int slot : slots) {
            if (retainedCycles) {
                if (retained.counts[slot] == 0) {
                    retained.clear(slot);
                } else {
                    retained.conversionCompleted[slot] = true;
                }
            } else if (counts[slot] == 0) {
                conversionCompleted[slot] = false;
                myriadCompleted[slot] = false;
                bees[slot].setBeeData(null);
            } else {
                conversionCompleted[slot] = true;
            }
        }
    }

    /**
     * Callers change the list from items() in place; this removes stacks that were emptied so
     * hasFrozen becomes false once all are taken.
     */
    void itemsChanged() {
        items.removeIf(ItemStack::isEmpty);
        changed.run();
    }

    void debitFluid(long donated) {
        // The debit must lie between 0 and the frozen amount; a debit of 0 changes nothing and
        // does not run the callback.
        if (donated < 0L || donated > fluidAmount) throw new IllegalArgumentException("Invalid fluid debit");
        if (donated == 0L) return;
        fluidAmount -= donated;
        // Resetting to EMPTY at zero keeps save from writing a fluid tag with amount 0, which load
        // would reject.
        if (fluidAmount == 0L) fluid = FluidStack.EMPTY;
        changed.run();
    }

    /**
     * Acknowledges a request token only. Stale callbacks cannot free newly
     * reused slots, and settlement releases a group's paid slots together.
     */
    public void acknowledgeSettled(UUID request) {
        // A token that is not the active request is looked up among the held groups; a match
        // releases every slot of that group at once.
        if (invalid == null && (this.request == null || !this.request.equals(request))) {
            for (int i = 0; i < heldGroups.size(); i++) {
                HeldGroup group = heldGroups.get(i);
                if (!group.request().equals(request)) continue;
                for (int slot : group.slots()) {
                    if (group.retained()) retained.clear(slot);
                    else {
                        counts[slot] = 0;
                        conversionCompleted[slot] = false;
                        myriadCompleted[slot] = false;
                        bees[slot].setBeeData(null);
                    }
                }
                // Removes by index and returns at once, so exactly one group is released per call.
                heldGroups.remove(i);
                changed.run();
                return;
            }
        }
        // Any token that is neither held nor active throws, as does any call while data is
        // invalid.
        if (invalid != null || this.request == null || !this.request.equals(request)) {
            throw new IllegalStateException("Stale production request");
        }
        // A local acknowledgment discards the frozen output. A group acknowledgment instead clears
        // its slots' paid cycles and leaves any frozen output alone.
        if ("local".equals(phase)) {
            items.clear();
            fluid = FluidStack.EMPTY;
            fluidAmount = 0L;
            localContext = null;
            frozenVersion++;
        } else for (int slot : activeSlots) {
            if (activeRetained) retained.clear(slot);
            else {
                counts[slot] = 0;
                conversionCompleted[slot] = false;
                myriadCompleted[slot] = false;
                bees[slot].setBeeData(null);
            }
        }
        this.request = null;
        activeSlots = new int[0];
        activeRetained = false;
        phase = "";
        failure = "";
        changed.run();
    }

    /**
     * Saves paid cycles, retained cycles, held groups, frozen output and the
     * active request; invalid data is saved unchanged.
     */
    CompoundTag save(HolderLookup.Provider lookup) {
        // Invalid data is written back as it was loaded, so a failed load never loses the stored
        // data.
        if (invalid != null) return invalid.copy();
        CompoundTag tag = new CompoundTag();
        // Always written as version 3; load accepts versions 1 to 3.
        tag.putInt("version", 3);
        tag.putInt("live_slots", counts.length);

        ListTag pendingList = new ListTag();
        for (int i = 0; i < counts.length; i++) {
            // Skips slots with no paid cycles and no hold.
            if (!ownsPaidSnapshot(i)) continue;
            CompoundTag pending = new CompoundTag();
            pending.putInt("slot", i);
            pending.putInt("count", counts[i]);
            if (conversionCompleted[i]) pending.putBoolean("converted", true);
            if (myriadCompleted[i]) pending.putBoolean("myriad_completed", true);
            if (bees[i].getBeeData() != null) pending.put("bee", bees[i].getBeeData().copy());
            pendingList.add(pending);
        }
        tag.put("pending", pendingList);
        tag.put("retained", retained == null
                ? new ListTag() : retained.save());
        ListTag heldTags = new ListTag();
        for (HeldGroup group : heldGroups) {
            CompoundTag held = new CompoundTag();
            held.putUUID("request", group.request());
            held.putIntArray("active", group.slots());
            held.putBoolean("retained", group.retained());
            held.putString("phase", group.phase());
            held.putString("failure", group.failure());
            heldTags.add(held);
        }
        tag.put("held_groups", heldTags);

        ListTag itemList = new ListTag();
        for (ItemStack stack : items) {
            CompoundTag item = new CompoundTag();
            // The stack is stored with count 1 and its real count in a separate int, which load
            // applies again with copyWithCount.
            item.put("item", stack.copyWithCount(1).save(lookup));
            item.putInt("count", stack.getCount());
            itemList.add(item);
        }
        tag.put("items", itemList);
        tag.putLong("fluid_amount", fluidAmount);
        if (!fluid.isEmpty()) tag.put("fluid", fluid.copyWithAmount(1).save(lookup));
        // Request fields are written only while a request is active, because load rejects them
        // without a token.
        if (request != null) {
            tag.putUUID("request", request);
            tag.putIntArray("active", activeSlots);
            tag.putString("phase", phase);
            tag.putString("failure", failure);
            tag.putBoolean("retained_request", activeRetained);
            if (localContext != null) tag.put("local_context", localContext.copy());
        }
        return tag;
    }

    /**
     * Resets every field first, so nothing from the earlier state survives a successful load.
     */
    void load(HolderLookup.Provider lookup, CompoundTag tag) {
        // Bumped on every load, because the frozen output is always replaced.
        frozenVersion++;
        Arrays.fill(counts, 0);
        Arrays.fill(conversionCompleted, false);
        Arrays.fill(myriadCompleted, false);
        heldGroups.clear();
        Arrays.fill(beeSnapshots, null);
        for (BeeSlot bee : bees) bee.setBeeData(null);
        items.clear();
        fluid = FluidStack.EMPTY;
        fluidAmount = 0L;
        request = null;
        invalid = null;
        phase = "";
        failure = "";
        activeSlots = new int[0];
        retained = null;
        activeRetained = false;
        localContext = null;
        // An empty tag means nothing was saved: the result is a clean state, and the remembered
        // first error is cleared.
        if (tag.isEmpty()) {
            invalidFailure = null;
            return;
        }
        try {
            // Any unknown top-level key, or a version outside 1..3, marks the data invalid.
            if (!Set.of("version", "pending", "items", "fluid_amount", "fluid",
                    "request", "active", "phase", "failure", "live_slots",
                    "retained", "retained_request", "local_context", "held_groups").containsAll(tag.getAllKeys())
                    || !tag.contains("version", Tag.TAG_INT) || tag.getInt("version") < 1 || tag.getInt("version") > 3
                    || !tag.contains("fluid_amount", Tag.TAG_LONG)) {
                throw new IllegalArgumentException("Invalid production header");
            }
            int activeCapacity = counts.length;
            // Versions 2 and up must give live_slots between 1 and the current size. Saved slot
            // numbers are checked against it, and retained cycles are loaded with that capacity.
            if (tag.getInt("version") >= 2) {
                if (!tag.contains("live_slots", Tag.TAG_INT)
                        || tag.getInt("live_slots") < 1 || tag.getInt("live_slots") > counts.length) {
                    throw new IllegalArgumentException("Invalid saved bee slots");
                }
                activeCapacity = tag.getInt("live_slots");
                ListTag retainedList = compoundList(tag, "retained");
                if (!retainedList.isEmpty()) {
                    retained = new ApiaryRetainedCycles();
                    retained.load(retainedList, activeCapacity);
                }
            } else {
                // A version-1 tag may carry live_slots only if it equals the current size exactly,
                // and it may not carry retained cycles or a retained request.
                if (tag.contains("live_slots")) {
                    if (!tag.contains("live_slots", Tag.TAG_INT)
                            || tag.getInt("live_slots") != counts.length) {
                        throw new IllegalArgumentException("Invalid merged legacy bee slots");
                    }
                    activeCapacity = tag.getInt("live_slots");
                }
                if (tag.contains("retained") && !compoundList(tag, "retained").isEmpty()
                        || tag.contains("retained_request")) {
                    throw new IllegalArgumentException("Retained cycles in legacy production header");
                }
            }

            for (Tag value : compoundList(tag, "pending")) {
                CompoundTag pending = (CompoundTag) value;
                // Each entry may use only known keys and must have an int slot and count.
                if (!Set.of("slot", "count", "bee", "converted", "myriad_completed").containsAll(pending.getAllKeys())
                        || !pending.contains("slot", Tag.TAG_INT) || !pending.contains("count", Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Invalid paid cycle fields");
                }
                int slot = pending.getInt("slot");
                int count = pending.getInt("count");
                // The bee check rejects repeated slot entries, because an earlier entry has
                // already filled that slot's bee. A count of 0 is allowed only in version 3, where
                // held groups can own zero-count slots.
                if (slot < 0 || slot >= activeCapacity || !bees[slot].isEmpty()
                        || count < 0 || count == 0 && tag.getInt("version") < 3 || !pending.contains("bee", Tag.TAG_COMPOUND)) {
                    throw new IllegalArgumentException("Invalid paid cycle");
                }
                counts[slot] = count;
                // A flag stored as a byte must be 0 or 1; any other byte value is rejected.
                if (pending.contains("converted") && (!pending.contains("converted", Tag.TAG_BYTE)
                        || pending.getByte("converted") < 0 || pending.getByte("converted") > 1)) {
                    throw new IllegalArgumentException("Invalid paid conversion state");
                }
                conversionCompleted[slot] = pending.getBoolean("converted");
                if (pending.contains("myriad_completed") && (!pending.contains("myriad_completed", Tag.TAG_BYTE)
                        || pending.getByte("myriad_completed") < 0 || pending.getByte("myriad_completed") > 1)) {
                    throw new IllegalArgumentException("Invalid paid myriad state");
                }
                myriadCompleted[slot] = pending.getBoolean("myriad_completed");
                // A slot cannot be myriad-completed unless its conversion has completed.
                if (myriadCompleted[slot] && !conversionCompleted[slot]) {
                    throw new IllegalArgumentException("Myriad completed before paid conversion");
                }
                bees[slot].setBeeData(pending.getCompound("bee").copy());
            }

            for (Tag value : compoundList(tag, "items")) {
                CompoundTag item = (CompoundTag) value;
                if (!Set.of("item", "count").containsAll(item.getAllKeys())
                        || !item.contains("item", Tag.TAG_COMPOUND) || !item.contains("count", Tag.TAG_INT)) {
                    throw new IllegalArgumentException("Invalid frozen item fields");
                }
                // orElseThrow throws a RuntimeException on unparsable items, which the catch below
                // turns into invalid data.
                ItemStack stack = ItemStack.parse(lookup, item.getCompound("item")).orElseThrow();
                if (item.getInt("count") <= 0) {
                    throw new IllegalArgumentException("Invalid frozen count");
                }
                items.add(stack.copyWithCount(item.getInt("count")));
            }
            fluidAmount = tag.getLong("fluid_amount");
            // The fluid tag must be present exactly when the amount is positive; a negative amount
            // is rejected.
            if (fluidAmount < 0L || (fluidAmount > 0L
                    ? !tag.contains("fluid", Tag.TAG_COMPOUND) : tag.contains("fluid"))) {
                throw new IllegalArgumentException("Invalid fluid amount or identity");
            }
            if (fluidAmount > 0L) {
                fluid = FluidStack.parse(lookup, tag.getCompound("fluid")).orElseThrow();
                if (fluid.isEmpty()) {
                    throw new IllegalArgumentException("Invalid fluid");
                }
            }
            if (tag.contains("request")) {
                // Versions 2 and up must also state whether the request uses retained cycles.
                if (!tag.hasUUID("request") || !tag.contains("active", Tag.TAG_INT_ARRAY)
                        || !tag.contains("phase", Tag.TAG_STRING) || !tag.contains("failure", Tag.TAG_STRING)
                        || tag.getInt("version") >= 2 && !tag.contains("retained_request", Tag.TAG_BYTE)) {
                    throw new IllegalArgumentException("Invalid production request");
                }
                activeRetained = tag.getBoolean("retained_request");
                if (activeRetained && retained == null) throw new IllegalArgumentException("Missing retained request owner");
                int[] owner = activeRetained ? retained.counts : counts;
                request = tag.getUUID("request");
                activeSlots = tag.getIntArray("active");
                if (activeSlots.length == 0 || activeSlots.length > owner.length) {
                    throw new IllegalArgumentException("Invalid group size");
                }
                // Marks seen slots so a slot listed twice in a group is rejected. Slots of a
                // retained group must also hold retained bee data.
                boolean[] duplicate = new boolean[owner.length];
                for (int slot : activeSlots) {
                    if (slot < 0 || slot >= owner.length || duplicate[slot]
                            || activeRetained && (retained.bees[slot] == null || retained.bees[slot].getBeeData() == null)) {
                        throw new IllegalArgumentException("Invalid group");
                    }
                    duplicate[slot] = true;
                }
                phase = tag.getString("phase");
                failure = tag.getString("failure");
                // Local output needs exactly one live slot and its saved context; conversion and
                // generation requests may not carry a context.
                if (phase.equals("local")) {
                    if (activeRetained || activeSlots.length != 1 || !tag.contains("local_context", Tag.TAG_COMPOUND)) {
                        throw new IllegalArgumentException("Invalid local production owner");
                    }
                    localContext = tag.getCompound("local_context").copy();
                } else if (!phase.equals("conversion") && !phase.equals("generation") || tag.contains("local_context")) {
                    throw new IllegalArgumentException("Unknown production phase");
                }
            } else if (tag.contains("active") || tag.contains("phase") || tag.contains("failure")
                    || tag.contains("retained_request") || tag.contains("local_context")) {
                throw new IllegalArgumentException("Production group without request");
            }
            if (tag.contains("held_groups")) {
                // Held groups exist only in version 3, so older tags may hold at most an empty
                // list.
                if (tag.getInt("version") < 3 && !compoundList(tag, "held_groups").isEmpty()) {
                    throw new IllegalArgumentException("Held groups in legacy production");
                }
                for (Tag value : compoundList(tag, "held_groups")) {
                    CompoundTag held = (CompoundTag) value;
                    // Unlike the other entry checks, this requires exactly these five keys, so
                    // every field must be present.
                    if (!held.getAllKeys().equals(Set.of("request", "active", "retained", "phase", "failure"))
                            || !held.hasUUID("request") || !held.contains("active", Tag.TAG_INT_ARRAY)
                            || !held.contains("retained", Tag.TAG_BYTE) || !held.contains("phase", Tag.TAG_STRING)
                            || !held.contains("failure", Tag.TAG_STRING)) {
                        throw new IllegalArgumentException("Invalid held production group");
                    }
                    boolean heldRetained = held.getBoolean("retained");
                    int[] held_slots = held.getIntArray("active");
                    BeeSlot[] owner = heldRetained && retained != null ? retained.bees : bees;
                    if (held_slots.length == 0 || heldRetained && retained == null
                            || !Set.of("conversion", "generation").contains(held.getString("phase"))) {
                        throw new IllegalArgumentException("Invalid held production owner");
                    }
                    for (int i = 0; i < held_slots.length; i++) {
                        int slot = held_slots[i];
                        // groupSuspended sees only the groups added so far, which rejects a slot
                        // claimed by two held groups of the same kind.
                        if (slot < 0 || slot >= owner.length || owner[slot] == null
                                || owner[slot].isEmpty() || groupSuspended(slot, heldRetained)) {
                            throw new IllegalArgumentException("Missing held paid bee");
                        }
                        // Rejects a slot listed twice within the same group.
                        for (int j = 0; j < i; j++) {
                            if (held_slots[j] == slot) throw new IllegalArgumentException("Duplicate held slot");
                        }
                    }
                    heldGroups.add(new HeldGroup(held.getUUID("request"), held_slots,
                            heldRetained, held.getString("phase"), held.getString("failure")));
                }
            }
            // A saved non-local request is not resumed after loading; it is parked as a held group
            // like a failed one.
            if (request != null && !"local".equals(phase)) {
                heldGroups.add(new HeldGroup(request, activeSlots, activeRetained, phase, failure));
                request = null;
                activeSlots = new int[0];
                activeRetained = false;
                phase = "";
            }
            // A paid bee with a zero count must belong to a suspended slot, otherwise no group
            // could ever release it.
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] == 0 && !bees[i].isEmpty() && !slotSuspended(i)) {
                    throw new IllegalArgumentException("Zero paid count without held request");
                }
            }
            // The same rule for retained cycles: bee data with no count must belong to an owning
            // group.
            if (retained != null) {
                for (int i = 0; i < retained.counts.length; i++) {
                    if (retained.bees[i] != null && retained.bees[i].getBeeData() != null
                            && retained.counts[i] <= 0) {
                        boolean owned = false;
                        if (activeRetained && request != null) {
                            for (int active : activeSlots) owned |= active == i;
                        }
                        if (!owned && !groupSuspended(i, true)) {
                            throw new IllegalArgumentException("Zero retained count without an active request");
                        }
                    }
                }
            }
            // Only when no output is frozen, each held generation group is released back to
            // converted cycles so it can run again. The loop walks backwards so removing an entry
            // does not skip the next one.
            if (!hasFrozen()) {
                for (int i = heldGroups.size() - 1; i >= 0; i--) {
                    HeldGroup held = heldGroups.get(i);
                    if (!"generation".equals(held.phase())) continue;
                    retainConvertedCycles(held.slots(), held.retained());
                    heldGroups.remove(i);
                    LogThrottle.infoWithCooldown("apiary_generation_recovered", 60_000L,
                            "Automatically resumed paid bee generation: version={}, request={}, slots={}, retained={}, previousFailure={}; similar recoveries combined",
                            tag.getInt("version"), held.request(),
                            Arrays.toString(held.slots()), held.retained(), held.failure());
                }
            }
            // A successful load forgets the earlier first error.
            invalidFailure = null;
        } catch (RuntimeException | LinkageError error) {
            invalid = tag.copy();
            failure = "Invalid paid production; original preserved";
            // The first failure is logged as an error with its cause; later failures are logged as
            // warnings that point back to that first cause.
            if (invalidFailure == null) {
                invalidFailure = error;
                LogThrottle.errorWithCooldown("apiary_invalid_first", 60_000L, "Paid bee production could not be restored; original data and first cause preserved; similar failures combined", error);
            } else {
                LogThrottle.warnWithCooldown("apiary_invalid_summary", 60_000L, "Paid bee production remains invalid; original data preserved, first cause {}; similar failures combined", invalidFailure.toString());
            }
        }
    }

    /**
     * Requires the key to hold a list, so a missing key throws, and a non-empty list must contain
     * compounds. An empty list of any element type is accepted.
     */
    private static ListTag compoundList(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof ListTag list)
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid production list: " + key);
        }
        return list;
    }


    /**
     * One entry per active or held group, as returned by requestStatus.
     */
    public record RequestStatus(UUID request, String phase, String failure) {}

    /**
     * Stores the slots array itself. activeSlots is always replaced with a new array rather than
     * changed in place, so a stored group's slots do not change later.
     */
    private record HeldGroup(UUID request, int[] slots, boolean retained,
                              String phase, String failure) {}

    /**
     * `data` is a copy of `source`; both are first compared by reference so
     * that an unchanged resident avoids a full equality check.
     */
    private record BeeSnapshot(CompoundTag source, CompoundTag data) {
    }
}
