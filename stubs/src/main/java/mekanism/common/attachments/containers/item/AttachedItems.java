// Stand-in for Mekanism's mekanism.common.attachments.containers.item.AttachedItems: the slot contents stored on a machine item, only the members this mod calls.
package mekanism.common.attachments.containers.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public record AttachedItems(List<ItemStack> containers) {

    public static final AttachedItems EMPTY = new AttachedItems(List.of());
    public static final Codec<AttachedItems> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(AttachedItems::new, AttachedItems::containers);

    public AttachedItems {
        List<ItemStack> copies = new ArrayList<>(containers.size());
        for (ItemStack stack : containers) {
            copies.add(stack == null ? ItemStack.EMPTY : stack.copy());
        }
        containers = Collections.unmodifiableList(copies);
    }

    /** A copy with one slot replaced. */
    public AttachedItems with(int index, ItemStack stack) {
        List<ItemStack> copies = new ArrayList<>(containers);
        copies.set(index, stack);
        return new AttachedItems(copies);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttachedItems other) || other.containers.size() != containers.size()) {
            return false;
        }
        for (int i = 0; i < containers.size(); i++) {
            if (!ItemStack.matches(containers.get(i), other.containers.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : containers) {
            hash = 31 * hash + ItemStack.hashItemAndComponents(stack) + stack.getCount();
        }
        return hash;
    }
}
