// Stand-in for Mekanism's mekanism.client.recipe_viewer.type.IRecipeViewerRecipeType: the recipe-viewer category a machine's recipes show under (only the type is used by this mod).
package mekanism.client.recipe_viewer.type;

public interface IRecipeViewerRecipeType<RECIPE> {
}
