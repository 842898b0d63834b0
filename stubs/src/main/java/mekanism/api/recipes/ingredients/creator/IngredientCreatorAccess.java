// Stand-in for Mekanism's mekanism.api.recipes.ingredients.creator.IngredientCreatorAccess: factories for recipe ingredients, only the members this mod calls.
package mekanism.api.recipes.ingredients.creator;

public final class IngredientCreatorAccess {

    private static final IChemicalIngredientCreator CHEMICAL = new IChemicalIngredientCreator() {};

    private IngredientCreatorAccess() {
    }

    public static IChemicalIngredientCreator chemical() {
        return CHEMICAL;
    }
}
