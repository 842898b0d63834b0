// Stand-in for AE2's appeng.api.stacks.AEItemKey: an item together with its data components as an ME key, only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    /** A stack of one that holds the item and its components; never handed out without a copy. */
    private final ItemStack stack;
    private final int hashCode;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
        this.hashCode = ItemStack.hashItemAndComponents(stack);
    }

    /** The key of a stack's item and components, or null for an empty stack. */
    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    /** True when the stack holds the same item with the same components (its count does not matter). */
    public boolean matches(ItemStack other) {
        return other != null && !other.isEmpty() && ItemStack.isSameItemSameComponents(stack, other);
    }

    public Item getItem() {
        return stack.getItem();
    }

    public ItemStack toStack(int count) {
        return count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    /** The key's own stack of one; callers must not change it. */
    public ItemStack getReadOnlyStack() {
        return stack;
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.items();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    @Override
    public Object getPrimaryKey() {
        return stack.getItem();
    }

    /** The item's saved form (id and components) without its count. */
    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) stack.save(registries);
        tag.remove("count");
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof AEItemKey key && hashCode == key.hashCode
                && ItemStack.isSameItemSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    static final class Type extends AEKeyType {
        Type() {
            super(ResourceLocation.fromNamespaceAndPath("ae2", "i"), AEItemKey.class, Component.translatable("gui.ae2.Items"));
        }

        @Override
        @Nullable
        public AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag) {
            CompoundTag counted = tag.copy();
            counted.putInt("count", 1);
            return ItemStack.parse(registries, counted).map(AEItemKey::of).orElse(null);
        }
    }
}
