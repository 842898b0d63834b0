// Stand-in for JEI's mezz.jei.api.helpers.IJeiHelpers: JEI's helpers handed to plugins.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();

    IFocusFactory getFocusFactory();
}
