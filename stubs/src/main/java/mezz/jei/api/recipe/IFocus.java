// Stand-in for JEI's mezz.jei.api.recipe.IFocus: an ingredient looked up in a role (none of its members are called by this mod).
package mezz.jei.api.recipe;

public interface IFocus<V> {
}
