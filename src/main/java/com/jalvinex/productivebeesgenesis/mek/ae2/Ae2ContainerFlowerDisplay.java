/*
 * Builds a display cell pre-filled with a ContainerFlower's required resource, to show the
 * requirement as an item. The AE key is chosen the same way as in Ae2ContainerFlower. A 256k item
 * or fluid cell is the default, swapped for an addon cell when that item is registered. The
 * minimum amount is then inserted and persisted into the stack.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public final class Ae2ContainerFlowerDisplay {

    private Ae2ContainerFlowerDisplay() {
    }

    public static ItemStack cell(ContainerFlower definition, HolderLookup.Provider registries) {
        appeng.api.stacks.AEKey what = null;
        if (definition.displayFluid() != null) {
            what = appeng.api.stacks.AEFluidKey.of(
                    net.minecraft.core.registries.BuiltInRegistries.FLUID.get(definition.displayFluid())
            );
        } else if (definition.displayResource() != null) {
            what = Ae2ResourceKeyBridge.resolve(registries, definition.displayResource());
        }
        // The default cell depends only on whether a fluid is set, so a resource definition starts
        // with an item cell whatever its key type turns out to be.
        var stack = definition.displayFluid() == null
                ? appeng.core.definitions.AEItems.ITEM_CELL_256K.stack()
                : appeng.core.definitions.AEItems.FLUID_CELL_256K.stack();
        // If no key resolves, the caller gets an empty default cell.
        if (what == null) {
            return stack;
        }
        // Prefer a specialised cell when the matching addon is installed
        if (what.getType().getId().toString().equals(
                net.minecraft.resources.ResourceLocation.parse("appmek:chemical").toString()
        )) {
            var cell = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.parse("appmek:chemical_storage_cell_256k")
            );
            // Registry lookup alone does not show that an id is absent, so the swap happens only
            // when the id is actually registered.
            if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(
                    net.minecraft.resources.ResourceLocation.parse("appmek:chemical_storage_cell_256k")
            )) {
                stack = new ItemStack(cell);
            }
        } else if (definition.displayResource() != null) {
            var infinite = net.minecraft.resources.ResourceLocation.parse("ae2lt:infinite_storage_cell");
            if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(infinite)) {
                stack = new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(infinite));
            }
        }
        var inventory = appeng.api.storage.StorageCells.getCellInventory(stack, null);
        // The simulated insert comes first, so a cell that cannot take the whole minimum stays
        // empty instead of partly filled. persist then writes the inserted contents into the
        // stack.
        if (inventory != null
                && inventory.insert(
                what,
                definition.minimumAmount(),
                appeng.api.config.Actionable.SIMULATE,
                appeng.api.networking.security.IActionSource.empty()
        ) == definition.minimumAmount()
                && inventory.insert(
                what,
                definition.minimumAmount(),
                appeng.api.config.Actionable.MODULATE,
                appeng.api.networking.security.IActionSource.empty()
        ) == definition.minimumAmount()) {
            inventory.persist();
        }
        // A cell that refused the amount is still returned, just empty.
        return stack;
    }
}
