// Stand-in for JEI's mezz.jei.api.ingredients.IIngredientType: a kind of ingredient, named by its class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
