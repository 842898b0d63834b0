// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerSynchronizer: where a server's menu sends a slot's new contents.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);
}
