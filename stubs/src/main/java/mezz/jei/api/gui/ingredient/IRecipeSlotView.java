// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: a read-only view of one recipe slot, only the members this mod calls.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    /** The item stack the slot shows now, if it shows one. */
    Optional<ItemStack> getDisplayedItemStack();
}
