// Stand-in for JEI's mezz.jei.api.gui.handlers.IScreenHandler: the GUI properties of a screen of one class (null: JEI leaves the screen alone).
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IScreenHandler<T extends Screen> {
    @Nullable
    IGuiProperties apply(T screen);
}
