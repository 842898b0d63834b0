package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.ToIntFunction;

import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.component.ITileComponent;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Holds at most one output in flight or suspended: an item or fluid prototype of count 1 plus a
 * separate long amount. While anything is held, blocked() stops new handoffs.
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

    private long handoff(ItemStack item, FluidStack fluid, long amount, String destination, LongSupplier action) {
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
            // Keep the whole amount in custody until it is resolved or recovered.
            sequence();
            // Kept to 512 characters so saved data stays bounded.
            failure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            if (failure.length() > 512) {
                failure = failure.substring(0, 512);
            }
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
                || resolved || accepted < 0L || accepted > amount) {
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

    public void retryDecode(HolderLookup.Provider provider) {
        if (invalid != null) {
            load(provider, invalid.copy());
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
        changed.run();
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        // Undecodable data is written back exactly as loaded so nothing is lost.
        if (invalid != null) {
            return invalid.copy();
        }
        CompoundTag tag = new CompoundTag();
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
        if (tag.isEmpty()) {
            return;
        }
        try {
            // Exactly one of item and fluid must be present, with no unknown keys, version 1, and
            // a positive amount.
            if (!Set.of("version", "sequence", "amount", "destination", "failure", "resolved", "item", "fluid")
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
                    || tag.contains("fluid") && !tag.contains("fluid", Tag.TAG_COMPOUND)) {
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
        } catch (RuntimeException exception) {
            // Keep the undecodable data so it is saved back unchanged and can be retried.
            invalid = tag.copy();
            failure = "Invalid output custody; original data preserved";
        }
    }
}
