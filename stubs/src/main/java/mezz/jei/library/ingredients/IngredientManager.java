// Stand-in for JEI's mezz.jei.library.ingredients.IngredientManager: JEI's ingredient registry, only the alias lookup this mod hooks.
package mezz.jei.library.ingredients;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

public class IngredientManager {
    /** The search aliases JEI itself knows for the ingredient; the host registers none. */
    public <V> Collection<String> getIngredientAliases(ITypedIngredient<V> typedIngredient) {
        return List.of();
    }
}
