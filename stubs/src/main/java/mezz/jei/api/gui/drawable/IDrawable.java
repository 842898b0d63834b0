// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: something of a fixed size JEI draws at a position.
package mezz.jei.api.gui.drawable;

import net.minecraft.client.gui.GuiGraphics;

public interface IDrawable {
    int getWidth();

    int getHeight();

    void draw(GuiGraphics graphics, int xOffset, int yOffset);
}
