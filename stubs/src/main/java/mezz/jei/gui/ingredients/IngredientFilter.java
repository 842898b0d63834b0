// Stand-in for JEI's mezz.jei.gui.ingredients.IngredientFilter: the search index of JEI's ingredient list, only the members this mod hooks;
// the host builds no search index, so the filter holds no elements.
package mezz.jei.gui.ingredients;

import java.util.Collection;
import java.util.List;

public class IngredientFilter {
    public IngredientFilter() {
    }

    /** Rebuilds the search index from the registered ingredients. */
    public void rebuildItemFilter() {
    }

    /** The ingredients matching the current search. */
    public List<Object> getElements() {
        return List.of();
    }

    /** Every indexed ingredient. */
    public Collection<Object> getAllElementInfos() {
        return List.of();
    }
}
