// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: the id and class of one kind of recipe JEI shows.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid, Class<? extends T> recipeClass) {
    public static <T> RecipeType<T> create(String namespace, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(namespace, path), recipeClass);
    }
}
