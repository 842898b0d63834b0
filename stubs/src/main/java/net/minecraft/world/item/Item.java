// Stand-in for Minecraft's net.minecraft.world.item.Item: a kind of item, compared by identity.
package net.minecraft.world.item;

public class Item {
    public Item() {}

    /** A stack of one of this item. */
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }
}
