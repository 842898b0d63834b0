// Stand-in for AE2's appeng.api.storage.StorageCells: finds the ME inventory of a storage cell item, only the members this mod calls.
package appeng.api.storage;

import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import appeng.items.storage.BasicStorageCell;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class StorageCells {
    private StorageCells() {
    }

    /**
     * The inventory of the cell in the stack, or null when the stack holds no storage cell. Changes are told to
     * the save provider; without one they reach the stack only through {@link StorageCell#persist()}.
     */
    @Nullable
    public static StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider container) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof BasicStorageCell cell
                ? cell.openInventory(stack, container) : null;
    }
}
