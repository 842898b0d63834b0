// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: the ingredients the player looked up (none of its members are called by this mod).
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
