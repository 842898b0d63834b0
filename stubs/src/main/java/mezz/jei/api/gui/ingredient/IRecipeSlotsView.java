// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: a read-only view of a recipe's slots (none of its members are called by this mod).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
