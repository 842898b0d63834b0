// Stand-in for JEI's mezz.jei.gui.ingredients.IngredientFilter: the search index of JEI's ingredient list. As in JEI,
// each ingredient's search names (its display name and its aliases, lower-cased) are taken when it is indexed, and
// the list shows the ingredients for which each word of the filter text is part of one of their names.
package mezz.jei.gui.ingredients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.library.ingredients.IngredientManager;

public class IngredientFilter {
    /** One indexed ingredient with the search names it had when indexed. */
    public record ElementInfo(Object ingredient, List<String> names) {}

    private final IngredientManager ingredientManager;
    private final List<ElementInfo> elements = new ArrayList<>();
    private String filterText = "";

    public IngredientFilter(IngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
        rebuildItemFilter();
    }

    /** Rebuilds the search index from the registered ingredients. */
    public void rebuildItemFilter() {
        elements.clear();
        for (IIngredientType<?> type : ingredientManager.getRegisteredIngredientTypes()) index(type);
    }

    private <V> void index(IIngredientType<V> type) {
        onIngredientsAdded(type, ingredientManager.getAllIngredients(type));
    }

    /** Indexes ingredients added while the game runs. */
    public <V> void onIngredientsAdded(IIngredientType<V> type, Collection<V> ingredients) {
        for (V ingredient : ingredients) {
            ITypedIngredient<V> typed = new ITypedIngredient<>() {
                @Override
                public IIngredientType<V> getType() {
                    return type;
                }

                @Override
                public V getIngredient() {
                    return ingredient;
                }
            };
            List<String> names = new ArrayList<>();
            names.add(ingredientManager.getIngredientHelper(type).getDisplayName(ingredient).toLowerCase(Locale.ROOT));
            for (String alias : ingredientManager.getIngredientAliases(typed)) names.add(alias.toLowerCase(Locale.ROOT));
            elements.add(new ElementInfo(ingredient, List.copyOf(names)));
        }
    }

    /** Drops ingredients removed while the game runs from the index. */
    public void onIngredientsRemoved(Collection<?> ingredients) {
        elements.removeIf(element -> ingredients.contains(element.ingredient()));
    }

    /** The text typed into JEI's search field. */
    public void setFilterText(String text) {
        filterText = text;
    }

    /** The ingredients matching the current search. */
    public List<Object> getElements() {
        List<String> words = List.of(filterText.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        return elements.stream()
                .filter(element -> words.stream().allMatch(word -> element.names().stream().anyMatch(name -> name.contains(word))))
                .map(ElementInfo::ingredient)
                .toList();
    }

    /** Every indexed ingredient. */
    public Collection<ElementInfo> getAllElementInfos() {
        return List.copyOf(elements);
    }
}
