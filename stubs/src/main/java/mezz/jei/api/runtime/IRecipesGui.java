// Stand-in for JEI's mezz.jei.api.runtime.IRecipesGui: JEI's recipe screen, only the members this mod calls.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    void show(List<IFocus<?>> focuses);
}
