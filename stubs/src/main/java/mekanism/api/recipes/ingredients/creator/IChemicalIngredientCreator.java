// Stand-in for Mekanism's mekanism.api.recipes.ingredients.creator.IChemicalIngredientCreator: builds chemical ingredients, only the members this mod calls.
package mekanism.api.recipes.ingredients.creator;

import mekanism.api.chemical.Chemical;
import mekanism.api.recipes.ingredients.ChemicalIngredient;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

/**
 * Builds only single and tag ingredients, unlike Mekanism's creator, which also combines
 * ingredients.
 */
public interface IChemicalIngredientCreator {

    default ChemicalIngredient of(Holder<Chemical> chemical) {
        if (chemical.value().isEmptyType()) {
            throw new IllegalArgumentException("ChemicalIngredients cannot be created from an empty chemical.");
        }
        return new ChemicalIngredient.Single(chemical);
    }

    default ChemicalIngredient tag(TagKey<Chemical> tag) {
        return new ChemicalIngredient.Tagged(tag);
    }
}
