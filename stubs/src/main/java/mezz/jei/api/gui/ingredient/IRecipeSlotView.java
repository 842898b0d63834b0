// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotView: a read-only view of one recipe slot (none of its members are called by this mod).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
