// Stand-in for AE2's appeng.api.stacks.GenericStack: an ME key with an amount, and its wrapping into a display item stack, only the members this mod calls.
package appeng.api.stacks;

import appeng.core.definitions.AEItems;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    /** The data component of a wrapped stack item that holds the generic stack. */
    private static final DataComponentType<GenericStack> WRAPPED = new DataComponentType<>() {
        @Override
        public String toString() {
            return "ae2:wrapped_stack";
        }
    };

    public GenericStack {
        Objects.requireNonNull(what, "what");
    }

    /** A single wrapped-stack item that carries the generic stack (an item key unwraps to the same key too). */
    public static ItemStack wrapInItemStack(GenericStack stack) {
        return wrapInItemStack(stack.what(), stack.amount());
    }

    public static ItemStack wrapInItemStack(AEKey what, long amount) {
        ItemStack wrapped = AEItems.WRAPPED_GENERIC_STACK.stack();
        wrapped.set(WRAPPED, new GenericStack(what, amount));
        return wrapped;
    }

    public static boolean isWrapped(ItemStack stack) {
        return stack != null && AEItems.WRAPPED_GENERIC_STACK.is(stack);
    }

    /** The generic stack a wrapped item carries, or null when the stack is no (valid) wrapped stack. */
    @Nullable
    public static GenericStack unwrapItemStack(ItemStack stack) {
        return isWrapped(stack) ? stack.get(WRAPPED) : null;
    }
}
