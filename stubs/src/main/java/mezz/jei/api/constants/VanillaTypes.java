// Stand-in for JEI's mezz.jei.api.constants.VanillaTypes: the built-in ingredient types.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.world.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM_STACK = () -> ItemStack.class;

    private VanillaTypes() {}
}
