// Stand-in for JDTE's com.jdte.common.blockentities.BioFactoryPendingOutput: output of a finished bio factory cycle
// that did not fit yet and waits in the factory, only the type this mod names.
package com.jdte.common.blockentities;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BioFactoryPendingOutput(List<ItemStack> items) {
}
