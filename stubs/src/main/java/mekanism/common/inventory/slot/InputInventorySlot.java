// Stand-in for Mekanism's mekanism.common.inventory.slot.InputInventorySlot: a machine input slot (pipes may only pull out what is no longer valid), only the members this mod calls.
package mekanism.common.inventory.slot;

import java.util.Objects;
import java.util.function.Predicate;

import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.slot.ContainerSlotType;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class InputInventorySlot extends BasicInventorySlot {

    public static InputInventorySlot at(Predicate<ItemStack> isItemValid, @Nullable IContentsListener listener, int x, int y) {
        return at(alwaysTrue, isItemValid, listener, x, y);
    }

    public static InputInventorySlot at(Predicate<ItemStack> insertPredicate, Predicate<ItemStack> isItemValid, @Nullable IContentsListener listener,
            int x, int y) {
        Objects.requireNonNull(insertPredicate, "Insertion check cannot be null");
        Objects.requireNonNull(isItemValid, "Item validity check cannot be null");
        return new InputInventorySlot(insertPredicate, isItemValid, listener, x, y);
    }

    protected InputInventorySlot(Predicate<ItemStack> insertPredicate, Predicate<ItemStack> isItemValid, @Nullable IContentsListener listener,
            int x, int y) {
        super((stack, automationType) -> automationType != AutomationType.EXTERNAL || !isItemValid.test(stack),
                (stack, automationType) -> automationType == AutomationType.INTERNAL || insertPredicate.test(stack),
                isItemValid, listener, x, y);
        setSlotType(ContainerSlotType.INPUT);
    }
}
