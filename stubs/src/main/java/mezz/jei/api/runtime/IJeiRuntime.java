// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime: JEI while it runs, with its recipe and ingredient managers.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();
}
