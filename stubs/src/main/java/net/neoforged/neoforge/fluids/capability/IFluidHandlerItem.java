// Stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: the fluid handler of an item stack (a bucket, a tank item).
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains done so far (a bucket may become another item). */
    ItemStack getContainer();
}
