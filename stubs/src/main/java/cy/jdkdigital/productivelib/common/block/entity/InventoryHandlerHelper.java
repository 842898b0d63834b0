// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper: item handlers of the bee mod's machines, only the members this mod calls.
package cy.jdkdigital.productivelib.common.block.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public final class InventoryHandlerHelper {
    /** The slot a machine's recipe input sits in (slot 0 takes bottles). */
    public static final int INPUT_SLOT = 1;

    private InventoryHandlerHelper() {}

    /**
     * An item handler owned by a block entity, which it marks changed on every change. It is also a
     * recipe input over its slots, so a machine can look its recipe up with it.
     */
    public static class BlockEntityItemStackHandler extends ItemStackHandler implements RecipeInput {
        protected final @Nullable BlockEntity tileEntity;
        private final int[] outputSlots;

        /** A handler with no owner (e.g. for recipe lookups); every slot counts as an output slot. */
        public BlockEntityItemStackHandler(int size) {
            this(size, null);
        }

        /** Every slot counts as an output slot. */
        public BlockEntityItemStackHandler(int size, @Nullable BlockEntity tileEntity) {
            this(size, tileEntity, range(size));
        }

        public BlockEntityItemStackHandler(int size, @Nullable BlockEntity tileEntity, int[] outputSlots) {
            super(size);
            this.tileEntity = tileEntity;
            this.outputSlots = outputSlots.clone();
        }

        /** The slots machine output goes to, in fill order (a fresh copy). */
        public int[] getOutputSlots() {
            return outputSlots.clone();
        }

        /** Whether the slot takes the stack; this plain handler answers the same for machines and automation. */
        public boolean isItemValid(int slot, ItemStack stack, boolean fromAutomation) {
            return isItemValid(slot, stack);
        }

        @Override
        public ItemStack getItem(int index) {
            return getStackInSlot(index);
        }

        @Override
        public int size() {
            return getSlots();
        }

        @Override
        protected void onContentsChanged(int slot) {
            super.onContentsChanged(slot);
            if (tileEntity != null) tileEntity.setChanged();
        }

        private static int[] range(int size) {
            int[] slots = new int[size];
            for (int i = 0; i < size; i++) slots[i] = i;
            return slots;
        }
    }
}
