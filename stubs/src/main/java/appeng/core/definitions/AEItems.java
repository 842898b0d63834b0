// Stand-in for AE2's appeng.core.definitions.AEItems: the AE2 items this mod names, only the members this mod calls.
package appeng.core.definitions;

import appeng.api.stacks.AEKeyType;
import appeng.items.storage.BasicStorageCell;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    private AEItems() {
    }

    /** Registers the item under ae2:id, so stacks of it save and load like any other item. */
    private static <T extends Item> ItemDefinition<T> item(String id, T item) {
        return new ItemDefinition<>(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("ae2", id), item));
    }

    /** Stands in for an item whose mod is gone. */
    public static final ItemDefinition<Item> MISSING_CONTENT = item("missing_content", new Item());
    /** Carries a generic stack (any ME key with an amount) as an item, for display and drag and drop. */
    public static final ItemDefinition<Item> WRAPPED_GENERIC_STACK = item("wrapped_generic_stack", new Item());
    public static final ItemDefinition<BasicStorageCell> ITEM_CELL_256K = item("item_storage_cell_256k", new BasicStorageCell(AEKeyType.items(), 256L * 1024L, 2048L, 63));
    public static final ItemDefinition<BasicStorageCell> FLUID_CELL_256K = item("fluid_storage_cell_256k", new BasicStorageCell(AEKeyType.fluids(), 256L * 1024L, 2048L, 5));
}
