// Stand-in for JEI's mezz.jei.api.gui.handlers.IGuiProperties: where a screen's GUI sits, so JEI lays its overlay around it.
package mezz.jei.api.gui.handlers;

import net.minecraft.client.gui.screens.Screen;

public interface IGuiProperties {
    Class<? extends Screen> screenClass();

    int guiLeft();

    int guiTop();

    int guiXSize();

    int guiYSize();

    int screenWidth();

    int screenHeight();
}
