/*
 * Checks, without changing anything, whether an AE2 storage cell item holds at least a required
 * amount of one resource. Both methods refuse empty stacks and wrapped generic stacks, turn the
 * requirement into an AE key, open the cell's inventory and simulate an extract. The check passes
 * only when the simulated extract returns the full amount. matchesRequirement takes the key and
 * amount from a ContainerFlower; matches takes them as arguments.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public final class Ae2ContainerFlower {

    private Ae2ContainerFlower() {
    }

    public static boolean matchesRequirement(
            ItemStack storageCell,
            HolderLookup.Provider registries,
            ContainerFlower definition
    ) {
        // A wrapped generic stack stands in for some other key rather than being a cell, so it can
        // never satisfy the check.
        if (storageCell.isEmpty() || appeng.api.stacks.GenericStack.isWrapped(storageCell)) {
            return false;
        }
        appeng.api.stacks.AEKey what = null;
        // When a definition sets both a fluid and a resource, the fluid wins and the resource is
        // ignored.
        if (definition.displayFluid() != null) {
            what = appeng.api.stacks.AEFluidKey.of(
                    net.minecraft.core.registries.BuiltInRegistries.FLUID.get(definition.displayFluid())
            );
        } else if (definition.displayResource() != null) {
            what = Ae2ResourceKeyBridge.resolve(registries, definition.displayResource());
        }
        // An unresolved requirement counts as unmet rather than throwing.
        if (what == null) {
            return false;
        }
        // This returns null for items that are not storage cells, which the next line treats as a
        // failed match.
        var cell = appeng.api.storage.StorageCells.getCellInventory(storageCell, null);
        // SIMULATE leaves the cell untouched. For example, with a minimum of 1000 and 600 stored,
        // the extract returns 600, so the result is false.
        return cell != null && cell.extract(
                what,
                definition.minimumAmount(),
                appeng.api.config.Actionable.SIMULATE,
                appeng.api.networking.security.IActionSource.empty()
        ) == definition.minimumAmount();
    }

    public static boolean matches(ItemStack storageCell, HolderLookup.Provider registries, ResourceKey key, long minimumAmount) {
        if (storageCell.isEmpty() || appeng.api.stacks.GenericStack.isWrapped(storageCell)) {
            return false;
        }
        // Unlike matchesRequirement, this has no fluid branch: every key goes through the generic
        // bridge.
        var what = Ae2GenericResourceBridge.resolve(registries, key);
        if (what == null) {
            return false;
        }
        var cell = appeng.api.storage.StorageCells.getCellInventory(storageCell, null);
        return cell != null && cell.extract(
                what,
                minimumAmount,
                appeng.api.config.Actionable.SIMULATE,
                appeng.api.networking.security.IActionSource.empty()
        ) == minimumAmount;
    }
}
