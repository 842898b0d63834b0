// Stand-in for Mekanism's mekanism.common.inventory.slot.BasicInventorySlot: an item slot with insert/extract rules and a limit, only the members this mod calls.
package mekanism.common.inventory.slot;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Predicate;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.container.slot.ContainerSlotType;
import mekanism.common.inventory.container.slot.InventoryContainerSlot;
import mekanism.common.inventory.warning.ISupportsWarning;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class BasicInventorySlot implements IInventorySlot {

    public static final Predicate<ItemStack> alwaysTrue = stack -> true;
    public static final Predicate<ItemStack> alwaysFalse = stack -> false;
    public static final BiPredicate<ItemStack, AutomationType> alwaysTrueBi = (stack, automationType) -> true;
    public static final BiPredicate<ItemStack, AutomationType> manualOnly = (stack, automationType) -> automationType == AutomationType.MANUAL;
    public static final BiPredicate<ItemStack, AutomationType> internalOnly = (stack, automationType) -> automationType == AutomationType.INTERNAL;
    public static final BiPredicate<ItemStack, AutomationType> notExternal = (stack, automationType) -> automationType != AutomationType.EXTERNAL;
    public static final int DEFAULT_LIMIT = 64;

    public static BasicInventorySlot at(@Nullable IContentsListener listener, int x, int y) {
        return at(alwaysTrue, listener, x, y);
    }

    public static BasicInventorySlot at(Predicate<ItemStack> validator, @Nullable IContentsListener listener, int x, int y) {
        Objects.requireNonNull(validator, "Item validity check cannot be null");
        return new BasicInventorySlot(alwaysTrueBi, alwaysTrueBi, validator, listener, x, y);
    }

    public static BasicInventorySlot at(Predicate<ItemStack> canExtract, Predicate<ItemStack> canInsert, @Nullable IContentsListener listener,
            int x, int y) {
        return new BasicInventorySlot((stack, automationType) -> automationType == AutomationType.MANUAL || canExtract.test(stack),
                (stack, automationType) -> canInsert.test(stack), alwaysTrue, listener, x, y);
    }

    /** The stack held; never null. */
    protected ItemStack current = ItemStack.EMPTY;
    private final BiPredicate<ItemStack, AutomationType> canExtract;
    private final BiPredicate<ItemStack, AutomationType> canInsert;
    private final Predicate<ItemStack> validator;
    private final int limit;
    @Nullable
    private final IContentsListener listener;
    private final int x;
    private final int y;
    /** When true the limit is also capped by the item's own max stack size. */
    protected boolean obeyStackLimit = true;
    private ContainerSlotType slotType = ContainerSlotType.NORMAL;
    @Nullable
    private Consumer<ISupportsWarning<?>> warningAdder;

    protected BasicInventorySlot(BiPredicate<ItemStack, AutomationType> canExtract, BiPredicate<ItemStack, AutomationType> canInsert,
            Predicate<ItemStack> validator, @Nullable IContentsListener listener, int x, int y) {
        this(DEFAULT_LIMIT, canExtract, canInsert, validator, listener, x, y);
    }

    protected BasicInventorySlot(int limit, BiPredicate<ItemStack, AutomationType> canExtract, BiPredicate<ItemStack, AutomationType> canInsert,
            Predicate<ItemStack> validator, @Nullable IContentsListener listener, int x, int y) {
        this.limit = limit;
        this.canExtract = canExtract;
        this.canInsert = canInsert;
        this.validator = validator;
        this.listener = listener;
        this.x = x;
        this.y = y;
    }

    @Override
    public ItemStack getStack() {
        return current;
    }

    /** Replaces the contents (no validity check, so machines can always move their own items) and notifies. */
    @Override
    public void setStack(ItemStack stack) {
        // Mekanism throws when a non-empty stack fails the slot's validator; this stub stores any
        // stack, only copying it.
        current = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        onContentsChanged();
    }

    @Override
    public ItemStack insertItem(ItemStack stack, Action action, AutomationType automationType) {
        if (stack.isEmpty() || !isItemValidForInsertion(stack, automationType)) {
            return stack;
        }
        int needed = getLimit(stack) - getCount();
        if (needed <= 0) {
            return stack;
        }
        boolean sameType = false;
        if (isEmpty() || (sameType = ItemStack.isSameItemSameComponents(current, stack))) {
            int toAdd = Math.min(stack.getCount(), needed);
            if (action.execute()) {
                if (sameType) {
                    current.grow(toAdd);
                } else {
                    current = stack.copyWithCount(toAdd);
                }
                onContentsChanged();
            }
            return stack.copyWithCount(stack.getCount() - toAdd);
        }
        return stack;
    }

    /** Whether the stack is valid here and the automation type may insert it. */
    public boolean isItemValidForInsertion(ItemStack stack, AutomationType automationType) {
        return validator.test(stack) && canInsert.test(stack, automationType);
    }

    @Override
    public ItemStack extractItem(int amount, Action action, AutomationType automationType) {
        if (isEmpty() || amount < 1 || !canExtract.test(current, automationType)) {
            return ItemStack.EMPTY;
        }
        // This takes at most the count held; Mekanism also caps one extraction at the item's max
        // stack size.
        int toTake = Math.min(amount, current.getCount());
        ItemStack taken = current.copyWithCount(toTake);
        if (action.execute()) {
            current.shrink(toTake);
            if (current.isEmpty()) {
                current = ItemStack.EMPTY;
            }
            onContentsChanged();
        }
        return taken;
    }

    @Override
    public int getLimit(ItemStack stack) {
        return obeyStackLimit && !stack.isEmpty() ? Math.min(limit, stack.getMaxStackSize()) : limit;
    }

    @Override
    public boolean isItemValid(ItemStack stack) {
        return validator.test(stack);
    }

    @Override
    public int setStackSize(int amount, Action action) {
        if (isEmpty()) {
            return 0;
        } else if (amount <= 0) {
            if (action.execute()) {
                setEmpty();
            }
            return 0;
        }
        int maxStackSize = getLimit(current);
        if (amount > maxStackSize) {
            amount = maxStackSize;
        }
        if (current.getCount() == amount || action.simulate()) {
            return amount;
        }
        current.setCount(amount);
        onContentsChanged();
        return amount;
    }

    @Override
    public void onContentsChanged() {
        if (listener != null) {
            listener.onContentsChanged();
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public ContainerSlotType getSlotType() {
        return slotType;
    }

    public void setSlotType(ContainerSlotType slotType) {
        this.slotType = slotType;
    }

    /** Sets up the warnings the slot's menu slot shows. */
    public void tracksWarnings(Consumer<ISupportsWarning<?>> warningAdder) {
        this.warningAdder = warningAdder;
    }

    /** The slot a menu shows for this inventory slot. */
    public InventoryContainerSlot createContainerSlot() {
        InventoryContainerSlot containerSlot = new InventoryContainerSlot(this, x, y, slotType);
        if (warningAdder != null) {
            warningAdder.accept(containerSlot);
        }
        return containerSlot;
    }

    /** {@code {Item: <one item>, Count: <count>}}; empty for an empty slot. */
    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        if (!isEmpty()) {
            nbt.put("Item", current.copyWithCount(1).save(provider));
            nbt.putInt("Count", current.getCount());
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        ItemStack stack = ItemStack.EMPTY;
        if (nbt.contains("Item", Tag.TAG_COMPOUND)) {
            stack = ItemStack.parseOptional(provider, nbt.getCompound("Item"));
            if (!stack.isEmpty() && nbt.contains("Count")) {
                stack.setCount(nbt.getInt("Count"));
            }
        }
        // This sets the stack directly without calling onContentsChanged, whereas Mekanism loads
        // it through its unchecked setter, which does notify the listener.
        current = stack.isEmpty() ? ItemStack.EMPTY : stack;
    }
}
