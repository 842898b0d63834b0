// Stand-in for JEI's mezz.jei.library.ingredients.IngredientManager: JEI's ingredient registry (the runtime, JeiRuntime,
// is it here) with the search aliases of its ingredients.
package mezz.jei.library.ingredients;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;

public abstract class IngredientManager implements IIngredientManager {
    /** The search aliases the plugins registered for the ingredient; the host's plugins register none. */
    public <V> Collection<String> getIngredientAliases(ITypedIngredient<V> typedIngredient) {
        return List.of();
    }
}
