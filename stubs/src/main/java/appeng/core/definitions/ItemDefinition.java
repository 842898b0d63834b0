// Stand-in for AE2's appeng.core.definitions.ItemDefinition: one of AE2's items with stack and identity helpers, only the members this mod calls.
package appeng.core.definitions;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemDefinition<T extends Item> {
    private final T item;

    public ItemDefinition(T item) {
        this.item = item;
    }

    public ItemStack stack() {
        return new ItemStack(item);
    }

    public boolean is(ItemStack stack) {
        return stack != null && stack.is(item);
    }

    public boolean is(AEKey key) {
        return key instanceof AEItemKey itemKey && itemKey.getItem() == item;
    }
}
