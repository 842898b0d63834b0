package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.ITileComponent;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Holds at most one output in flight or suspended: an item or fluid prototype of count 1 plus a
 * separate long amount. While anything is held, blocked() stops new handoffs.
 * <p>
 * The custody of a machine (the root) also keeps one record per local fluid tank
 * ({@link #localFluid}), which blocks only local output, and tracks the source debit of a shared
 * AE item insert: the items stay in their sources until each source confirms its debit, and a debit
 * whose outcome is unknown blocks the machine until an operator confirms the sources are settled.
 */
public final class OutputCustody {
    private final Runnable changed;
    private UUID sequence;
    private ItemStack item = ItemStack.EMPTY;
    private FluidStack fluid = FluidStack.EMPTY;
    private long amount;
    private String destination = "";
    private String failure = "";
    private boolean executing;
    private boolean resolved;
    private CompoundTag invalid;
    /** A shared AE item insert: the asset stays in its sources, this record only tracks their debit. */
    private boolean shared;
    private long sourceDebitPending;
    private boolean sourceDebitUnknown;
    /** Per-tank records of local fluid handoffs, keyed by tank index; used on the root only. */
    private final Map<Integer, OutputCustody> localFluids = new TreeMap<>();

    public OutputCustody(Runnable changed) {
        this.changed = changed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static OutputCustody of(Object owner) {
        if (owner instanceof TileEntityMekanism tile) {
            for (ITileComponent component : (List<ITileComponent>) (List) tile.getComponents()) {
                if ((Object) component instanceof GenesisTileComponentEjector ejector) {
                    return ejector.outputCustody();
                }
            }
        }
        throw new IllegalStateException("Output owner has no custody component");
    }

    public boolean blocked() {
        // Blocked during an action, while any sequence exists (suspended or retained output), or
        // while undecodable saved data is preserved.
        return executing || sequence != null || invalid != null;
    }

    /** Local slots and tanks wait for the root record and for every tank's record. */
    public boolean localOutputBlocked() {
        if (blocked()) {
            return true;
        }
        for (OutputCustody local : localFluids.values()) {
            if (local.blocked()) {
                return true;
            }
        }
        return false;
    }

    /** External pushes wait only for the root record; a tank's record concerns that tank alone. */
    public boolean externalOutputBlocked() {
        return blocked();
    }

    public boolean localFluidBlocked(int tank) {
        OutputCustody local = localFluids.get(tank);
        return local != null && local.blocked();
    }

    /** The record of one local tank, created on first use. */
    public OutputCustody localFluid(int tank) {
        if (tank < 0) {
            throw new IllegalArgumentException("Invalid tank index: " + tank);
        }
        return localFluids.computeIfAbsent(tank, ignored -> new OutputCustody(changed));
    }

    /** The root record (when it holds anything) followed by every tank record that does. */
    public List<OutputCustody> requests() {
        List<OutputCustody> requests = new ArrayList<>();
        if (sequence != null || invalid != null) {
            requests.add(this);
        }
        for (OutputCustody local : localFluids.values()) {
            if (local.sequence != null || local.invalid != null) {
                requests.add(local);
            }
        }
        return requests;
    }

    public OutputCustody request(UUID request) {
        for (OutputCustody entry : requests()) {
            if (request.equals(entry.sequence)) {
                return entry;
            }
        }
        throw new IllegalStateException("Unknown output request");
    }

    public long sourceDebitPending() {
        return sourceDebitPending;
    }

    public boolean sourceDebitUnknown() {
        return sourceDebitUnknown;
    }

    public UUID sequence() {
        // A sequence is created lazily, only for an in-flight handoff with a positive amount, so
        // saving mid-action records it.
        if (sequence == null && executing && amount > 0L) {
            sequence = UUID.randomUUID();
        }
        return sequence;
    }

    public long amount() {
        return amount;
    }

    public String failure() {
        return failure;
    }

    public String destination() {
        return destination;
    }

    public int handoffItem(ItemStack request, String destination, LongSupplier action) {
        if (blocked() || request.isEmpty()) {
            return 0;
        }
        // Only a single-count prototype is stored; the real count travels in amount, so counts
        // above a stack's limit are kept.
        return (int) handoff(request.copyWithCount(1), FluidStack.EMPTY, request.getCount(), destination, action);
    }

    public long handoffItem(ItemStack request, long amount, String destination, LongSupplier action) {
        if (blocked() || request.isEmpty() || amount <= 0L) {
            return 0L;
        }
        return handoff(request.copyWithCount(1), FluidStack.EMPTY, amount, destination, action);
    }

    public long handoffFluid(FluidStack request, long amount, String destination, LongSupplier action) {
        if (blocked() || request.isEmpty() || amount <= 0L) {
            return 0L;
        }
        return handoff(ItemStack.EMPTY, request.copyWithAmount(1), amount, destination, action);
    }

    /**
     * A handoff into a local tank. If the insert throws, the tank is read again: when its change
     * since {@code before} can only come from this packet, that change is the receipt and nothing
     * is suspended.
     */
    public long handoffLocalFluid(FluidStack packet, int amount, FluidStack before, String destination,
                                  Supplier<FluidStack> current, LongSupplier action) {
        if (blocked() || packet.isEmpty() || amount <= 0) {
            return 0L;
        }
        return handoff(ItemStack.EMPTY, packet.copyWithAmount(1), amount, destination, action,
                () -> observedFill(packet, amount, before, current.get()));
    }

    /** What the tank took according to its contents, or -1 when the change is not this packet's alone. */
    private static long observedFill(FluidStack packet, int amount, FluidStack before, FluidStack now) {
        if (now == null || before == null) {
            return -1L;
        }
        if (now.isEmpty() ? before.isEmpty()
                : FluidStack.isSameFluidSameComponents(now, before) && now.getAmount() == before.getAmount()) {
            return 0L;
        }
        if (now.isEmpty() || !FluidStack.isSameFluidSameComponents(now, packet)
                || !before.isEmpty() && !FluidStack.isSameFluidSameComponents(before, packet)) {
            return -1L;
        }
        long taken = (long) now.getAmount() - before.getAmount();
        return taken >= 0L && taken <= amount ? taken : -1L;
    }

    private long handoff(ItemStack item, FluidStack fluid, long amount, String destination, LongSupplier action) {
        return handoff(item, fluid, amount, destination, action, null);
    }

    private long handoff(ItemStack item, FluidStack fluid, long amount, String destination, LongSupplier action,
                         LongSupplier evidence) {
        this.item = item;
        this.fluid = fluid;
        this.amount = amount;
        this.destination = destination;
        failure = "";
        resolved = false;
        // Recorded and announced before the action runs, so a save during the action finds the
        // pending output.
        executing = true;
        changed.run();
        try {
            long accepted = action.getAsLong();
            // A receipt outside 0..amount is treated as a failure and the whole amount stays in
            // custody.
            if (accepted < 0L || accepted > amount) {
                throw new IllegalStateException("Invalid output receipt: " + accepted);
            }
            // On success nothing is kept; the caller holds the unaccepted part.
            clear();
            return accepted;
        } catch (RuntimeException | LinkageError exception) {
            long observed = observed(evidence);
            if (observed >= 0L) {
                // The target's own contents settle the outcome, so nothing needs custody.
                clear();
                ProductiveBeesGenesis.LOGGER.warn(
                        "Output failed with a known receipt: target={}, amount={}, accepted={}",
                        destination, amount, observed, exception);
                return observed;
            }
            // Keep the whole amount in custody until it is resolved or recovered.
            sequence();
            failure = describe(exception);
            changed.run();
            ProductiveBeesGenesis.LOGGER.error(
                    "Output suspended: request={}, target={}, amount={}",
                    sequence,
                    this.destination,
                    this.amount,
                    exception
            );
            // Reporting everything as accepted keeps callers from also retaining the items, so
            // they are not counted twice.
            return amount;
        } finally {
            // Runs on every path so blocked() afterwards depends only on sequence and invalid.
            executing = false;
        }
    }

    private static long observed(LongSupplier evidence) {
        if (evidence == null) {
            return -1L;
        }
        try {
            return evidence.getAsLong();
        } catch (RuntimeException | LinkageError ignored) {
            return -1L;
        }
    }

    /** Kept to 512 characters so saved data stays bounded. */
    private static String describe(Throwable exception) {
        String text = exception.getClass().getSimpleName() + ": " + exception.getMessage();
        return text.length() > 512 ? text.substring(0, 512) : text;
    }

    /**
     * Takes the custody for a shared AE insert under the caller's request id. Returns false when
     * the custody is occupied; on true the caller must end it with {@link #sharedItemReceipt} or
     * {@link #sharedItemUncertain}.
     */
    public boolean beginSharedItem(UUID request, ItemStack template, long amount, String destination) {
        if (blocked() || request == null || template.isEmpty() || amount <= 0L) {
            return false;
        }
        sequence = request;
        item = template.copyWithCount(1);
        fluid = FluidStack.EMPTY;
        this.amount = amount;
        this.destination = destination;
        failure = "";
        resolved = false;
        shared = true;
        sourceDebitPending = 0L;
        sourceDebitUnknown = false;
        // Announced before the insert, so a save during it records an unsettled source debit.
        executing = true;
        changed.run();
        return true;
    }

    /** The network took {@code accepted} items; they now wait for their sources' debit. Zero releases. */
    public void sharedItemReceipt(long accepted) {
        if (!executing || !shared || accepted < 0L || accepted > amount) {
            throw new IllegalStateException("Invalid shared item receipt");
        }
        executing = false;
        if (accepted == 0L) {
            clear();
            return;
        }
        amount = accepted;
        sourceDebitPending = accepted;
        changed.run();
    }

    /**
     * The insert failed with an unknown outcome. The sources are debited in full, so the whole
     * amount is held here, suspended until an operator resolves what the network took.
     */
    public void sharedItemUncertain(Throwable boundary) {
        if (!executing || !shared) {
            throw new IllegalStateException("No shared item in flight");
        }
        executing = false;
        shared = false;
        resolved = false;
        sourceDebitPending = amount;
        failure = describe(boundary);
        changed.run();
        ProductiveBeesGenesis.LOGGER.error(
                "Output suspended: request={}, target={}, amount={}", sequence, destination, amount, boundary);
    }

    public void confirmSourceDebit(long debited) {
        if (executing || debited <= 0L || debited > sourceDebitPending) {
            throw new IllegalStateException("Invalid source debit");
        }
        sourceDebitPending -= debited;
        if (sourceDebitPending == 0L && shared && !sourceDebitUnknown) {
            clear();
        } else {
            changed.run();
        }
    }

    /** A source debit failed or its outcome is unknown: the record stays until an operator settles it. */
    public void markSourceDebitUnknown(Throwable cause) {
        if (sequence == null || !shared && sourceDebitPending == 0L) {
            throw new IllegalStateException("No source debit pending");
        }
        executing = false;
        sourceDebitUnknown = true;
        failure = describe(cause);
        changed.run();
        ProductiveBeesGenesis.LOGGER.error(
                "Output source debit unknown: request={}, target={}, pending={}",
                sequence, destination, sourceDebitPending, cause);
    }

    /**
     * The operator has checked the sources against the target. A shared record ends here; an
     * uncertain one stays suspended for {@link #resolve}.
     */
    public void confirmSourceSettled(UUID request) {
        if (executing || invalid != null || sequence == null || !sequence.equals(request)
                || !sourceDebitUnknown && sourceDebitPending == 0L) {
            throw new IllegalStateException("Stale or invalid source settlement");
        }
        sourceDebitPending = 0L;
        sourceDebitUnknown = false;
        if (shared) {
            clear();
        } else {
            changed.run();
        }
    }

    public int quarantineItem(ItemStack stack, String destination, RuntimeException exception) {
        // Runs a handoff that always fails, which puts the stack straight into suspended custody.
        return handoffItem(stack, destination, () -> {
            throw exception;
        });
    }

    public void retainItem(ItemStack stack, String destination) {
        if (stack.isEmpty()) {
            return;
        }
        if (blocked()) {
            throw new IllegalStateException("Output custody already occupied");
        }
        // Retained output is marked resolved at once, so it can be recovered without a resolve
        // call.
        sequence = UUID.randomUUID();
        item = stack.copyWithCount(1);
        fluid = FluidStack.EMPTY;
        amount = stack.getCount();
        this.destination = destination;
        failure = "";
        resolved = true;
        changed.run();
    }

    public void retainFluid(FluidStack stack, long amount, String destination) {
        if (amount <= 0L) {
            return;
        }
        if (blocked()) {
            throw new IllegalStateException("Output custody already occupied");
        }
        sequence = UUID.randomUUID();
        item = ItemStack.EMPTY;
        fluid = stack.copyWithAmount(1);
        this.amount = amount;
        this.destination = destination;
        failure = "";
        resolved = true;
        changed.run();
    }

    public void resolve(UUID request, long accepted) {
        // Takes only the current sequence, once, outside an action, with 0 <= accepted <= amount;
        // a stale or repeated resolution throws and leaves state unchanged.
        if (executing || invalid != null || sequence == null || !sequence.equals(request)
                || resolved || shared || sourceDebitPending > 0L || sourceDebitUnknown
                || accepted < 0L || accepted > amount) {
            throw new IllegalStateException("Stale or invalid output resolution");
        }
        amount -= accepted;
        resolved = true;
        failure = "";
        if (amount == 0L) {
            clear();
        }
        changed.run();
    }

    public ItemStack recoveredItem() {
        return invalid == null && resolved && !item.isEmpty()
                ? item.copyWithCount((int) Math.min(Integer.MAX_VALUE, amount))
                : ItemStack.EMPTY;
    }

    public FluidStack recoveredFluid() {
        return invalid == null && resolved && !fluid.isEmpty()
                ? fluid.copyWithAmount((int) Math.min(Integer.MAX_VALUE, amount))
                : FluidStack.EMPTY;
    }

    public void recoverItem(ToIntFunction<ItemStack> insert) {
        ItemStack stack = recoveredItem();
        if (stack.isEmpty()) {
            return;
        }
        try {
            consumeRecovered(insert.applyAsInt(stack));
        } catch (RuntimeException exception) {
            // A failed recovery clears resolved, so no more recovery is tried until resolve is
            // called again.
            resolved = false;
            failure = exception.toString();
            changed.run();
        }
    }

    public void recoverFluid(ToIntFunction<FluidStack> insert) {
        FluidStack stack = recoveredFluid();
        if (stack.isEmpty()) {
            return;
        }
        try {
            consumeRecovered(insert.applyAsInt(stack));
        } catch (RuntimeException exception) {
            resolved = false;
            failure = exception.toString();
            changed.run();
        }
    }

    /** Recovers each tank record into the tank {@code tanks} gives for its index (null skips it). */
    void recoverLocalFluids(IntFunction<ToIntFunction<FluidStack>> tanks) {
        for (Map.Entry<Integer, OutputCustody> local : localFluids.entrySet()) {
            ToIntFunction<FluidStack> insert = tanks.apply(local.getKey());
            if (insert != null) {
                local.getValue().recoverFluid(insert);
            }
        }
    }

    public void retryDecode(HolderLookup.Provider provider) {
        if (invalid != null) {
            load(provider, invalid.copy());
            return;
        }
        for (OutputCustody local : localFluids.values()) {
            local.retryDecode(provider);
        }
    }

    public void consumeRecovered(long amount) {
        // Debits only resolved custody and never more than is held; reaching zero clears the
        // record.
        if (!resolved || amount < 0L || amount > this.amount) {
            throw new IllegalStateException("Invalid recovered debit");
        }
        this.amount -= amount;
        if (this.amount == 0L) {
            clear();
        }
        changed.run();
    }

    private void clear() {
        sequence = null;
        item = ItemStack.EMPTY;
        fluid = FluidStack.EMPTY;
        amount = 0L;
        failure = "";
        destination = "";
        resolved = false;
        shared = false;
        sourceDebitPending = 0L;
        sourceDebitUnknown = false;
        changed.run();
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        // Undecodable data is written back exactly as loaded so nothing is lost.
        if (invalid != null) {
            return invalid.copy();
        }
        CompoundTag tag = new CompoundTag();
        ListTag locals = new ListTag();
        for (Map.Entry<Integer, OutputCustody> local : localFluids.entrySet()) {
            CompoundTag custody = local.getValue().save(provider);
            if (!custody.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("tank", local.getKey());
                entry.put("custody", custody);
                locals.add(entry);
            }
        }
        if (!locals.isEmpty()) {
            tag.putInt("version", 1);
            tag.put("local_fluids", locals);
        }
        // sequence() is called here so an in-flight handoff gets an id before saving; an empty tag
        // means nothing is held.
        if (sequence() == null) {
            return tag;
        }
        tag.putInt("version", 1);
        tag.putUUID("sequence", sequence);
        tag.putLong("amount", amount);
        tag.putString("destination", destination);
        tag.putString("failure", failure);
        tag.putBoolean("resolved", resolved);
        if (!item.isEmpty()) {
            tag.put("item", item.save(provider));
        }
        if (!fluid.isEmpty()) {
            tag.put("fluid", fluid.save(provider));
        }
        if (shared) {
            tag.putBoolean("shared", true);
        }
        if (sourceDebitPending > 0L) {
            tag.putLong("source_debit", sourceDebitPending);
        }
        // A shared insert saved while in flight has an unknown outcome once loaded.
        if (sourceDebitUnknown || executing && shared) {
            tag.putBoolean("source_debit_unknown", true);
        }
        return tag;
    }

    public void loadRaw(HolderLookup.Provider provider, Tag tag) {
        if (tag == null || tag instanceof CompoundTag) {
            load(provider, tag == null ? new CompoundTag() : (CompoundTag) tag);
            return;
        }
        // A non-compound tag is wrapped under a key that is not allowed, so it fails validation
        // and is preserved as invalid.
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("invalid_data", tag.copy());
        load(provider, wrapper);
    }

    public void load(HolderLookup.Provider provider, CompoundTag tag) {
        invalid = null;
        // Reset first so a failed decode never leaves fields from a previous load.
        clear();
        localFluids.clear();
        if (tag.isEmpty()) {
            return;
        }
        try {
            Map<Integer, OutputCustody> loadedLocals = loadLocals(provider, tag);
            if (!tag.contains("sequence")) {
                // Only tank records are held.
                if (!Set.of("version", "local_fluids").equals(tag.getAllKeys())
                        || !tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != 1) {
                    throw new IllegalArgumentException("Invalid custody header");
                }
                localFluids.putAll(loadedLocals);
                return;
            }
            // Exactly one of item and fluid must be present, with no unknown keys, version 1, and
            // a positive amount.
            if (!Set.of("version", "sequence", "amount", "destination", "failure", "resolved", "item", "fluid",
                            "shared", "source_debit", "source_debit_unknown", "local_fluids")
                    .containsAll(tag.getAllKeys())
                    || !tag.contains("version", Tag.TAG_INT)
                    || tag.getInt("version") != 1
                    || !tag.hasUUID("sequence")
                    || !tag.contains("amount", Tag.TAG_LONG)
                    || tag.getLong("amount") <= 0L
                    || !tag.contains("destination", Tag.TAG_STRING)
                    || !tag.contains("failure", Tag.TAG_STRING)
                    || !tag.contains("resolved", Tag.TAG_BYTE)
                    || tag.getByte("resolved") < 0 || tag.getByte("resolved") > 1
                    || tag.contains("item") == tag.contains("fluid")
                    || tag.contains("item") && !tag.contains("item", Tag.TAG_COMPOUND)
                    || tag.contains("fluid") && !tag.contains("fluid", Tag.TAG_COMPOUND)
                    || tag.contains("shared") && !tag.contains("shared", Tag.TAG_BYTE)
                    || tag.contains("source_debit_unknown") && !tag.contains("source_debit_unknown", Tag.TAG_BYTE)
                    || tag.contains("source_debit") && (!tag.contains("source_debit", Tag.TAG_LONG)
                    || tag.getLong("source_debit") <= 0L || tag.getLong("source_debit") > tag.getLong("amount"))) {
                throw new IllegalArgumentException("Invalid custody header");
            }
            ItemStack loadedItem = tag.contains("item")
                    ? ItemStack.parse(provider, tag.getCompound("item")).orElseThrow()
                    : ItemStack.EMPTY;
            FluidStack loadedFluid = tag.contains("fluid")
                    ? FluidStack.parseOptional(provider, tag.getCompound("fluid"))
                    : FluidStack.EMPTY;
            // Guards against an asset entry that parses to empty.
            if (loadedItem.isEmpty() == loadedFluid.isEmpty()) {
                throw new IllegalArgumentException("Invalid custody asset");
            }
            item = loadedItem;
            fluid = loadedFluid;
            amount = tag.getLong("amount");
            sequence = tag.getUUID("sequence");
            destination = tag.getString("destination");
            failure = tag.getString("failure");
            resolved = tag.getBoolean("resolved");
            shared = tag.getBoolean("shared");
            sourceDebitPending = tag.getLong("source_debit");
            sourceDebitUnknown = tag.getBoolean("source_debit_unknown");
            localFluids.putAll(loadedLocals);
        } catch (RuntimeException exception) {
            // Keep the undecodable data so it is saved back unchanged and can be retried.
            clear();
            localFluids.clear();
            invalid = tag.copy();
            failure = "Invalid output custody; original data preserved";
        }
    }

    /** Tank records under "local_fluids"; each keeps undecodable data of its own. */
    private Map<Integer, OutputCustody> loadLocals(HolderLookup.Provider provider, CompoundTag tag) {
        Map<Integer, OutputCustody> locals = new TreeMap<>();
        if (!tag.contains("local_fluids")) {
            return locals;
        }
        // Saving never writes an empty list, so one is as invalid as a list of anything else.
        if (!(tag.get("local_fluids") instanceof ListTag list) || list.isEmpty()
                || list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid local fluid custody");
        }
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entry = list.getCompound(index);
            if (!Set.of("tank", "custody").equals(entry.getAllKeys())
                    || !entry.contains("tank", Tag.TAG_INT) || entry.getInt("tank") < 0
                    || !entry.contains("custody", Tag.TAG_COMPOUND) || entry.getCompound("custody").isEmpty()
                    || locals.containsKey(entry.getInt("tank"))) {
                throw new IllegalArgumentException("Invalid local fluid custody");
            }
            OutputCustody local = new OutputCustody(changed);
            local.load(provider, entry.getCompound("custody"));
            locals.put(entry.getInt("tank"), local);
        }
        return locals;
    }
}
