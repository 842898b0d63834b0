// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientHelper: how JEI names, identifies and copies ingredients of one type.
package mezz.jei.api.ingredients;

import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IIngredientHelper<V> {
    IIngredientType<V> getIngredientType();

    String getDisplayName(V ingredient);

    String getUniqueId(V ingredient, UidContext context);

    default Object getUid(V ingredient, UidContext context) {
        return getUniqueId(ingredient, context);
    }

    ResourceLocation getResourceLocation(V ingredient);

    V copyIngredient(V ingredient);

    default V normalizeIngredient(V ingredient) {
        return copyIngredient(ingredient);
    }

    default ItemStack getCheatItemStack(V ingredient) {
        return ItemStack.EMPTY;
    }

    String getErrorInfo(V ingredient);
}
