// Stand-in for Sophisticated Core's net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler: the
// item handler a storage exposes to its neighbours. It forwards to the storage's current inventory and remembers, for
// the rest of the game tick, each stack whose real insert failed (by item, components and count): the same stack
// offered again in that tick is turned away at once.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CachedFailedInsertInventoryHandler implements IItemHandlerModifiable {
    private static final Hash.Strategy<ItemStack> SAME_STACK = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            return stack == null ? 0 : 31 * ItemStack.hashItemAndComponents(stack) + stack.getCount();
        }

        @Override
        public boolean equals(ItemStack first, ItemStack second) {
            return first == second || first != null && second != null && ItemStack.matches(first, second);
        }
    };

    private final Supplier<IItemHandlerModifiable> wrappedHandlerGetter;
    private final LongSupplier timeSupplier;
    private long currentCacheTime;
    private final Set<ItemStack> failedInsertStacks = new ObjectOpenCustomHashSet<>(SAME_STACK);

    public CachedFailedInsertInventoryHandler(Supplier<IItemHandlerModifiable> wrappedHandlerGetter, LongSupplier timeSupplier) {
        this.wrappedHandlerGetter = wrappedHandlerGetter;
        this.timeSupplier = timeSupplier;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (simulate) {
            return wrappedHandlerGetter.get().insertItem(slot, stack, true);
        }
        if (currentCacheTime != timeSupplier.getAsLong()) {
            failedInsertStacks.clear();
            currentCacheTime = timeSupplier.getAsLong();
        }
        if (failedInsertStacks.contains(stack)) {
            return stack;
        }
        ItemStack result = wrappedHandlerGetter.get().insertItem(slot, stack, false);
        if (result == stack) {
            failedInsertStacks.add(stack);
        }
        return result;
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        wrappedHandlerGetter.get().setStackInSlot(slot, stack);
    }

    @Override
    public int getSlots() {
        return wrappedHandlerGetter.get().getSlots();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return wrappedHandlerGetter.get().getStackInSlot(slot);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return wrappedHandlerGetter.get().extractItem(slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return wrappedHandlerGetter.get().getSlotLimit(slot);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return wrappedHandlerGetter.get().isItemValid(slot, stack);
    }
}
