// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiSortingTab: the tab (left edge) showing whether a factory sorts its inputs; its click changes nothing here.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiSortingTab extends GuiInsetElement<TileEntityFactory<?>> {
    public GuiSortingTab(IGuiWrapper gui, TileEntityFactory<?> tile) {
        super(ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/sorting.png"), gui, tile, -26, 62, 35, 18, true);
    }

    @Override
    public void tick() {
        super.tick();
        setTooltip(Tooltip.create(Component.translatable("gui.mekanism.autoSort")));
    }

    /** The sorting state, drawn under the tab's icon. */
    @Override
    public void renderForeground(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        graphics.drawString(font(), Component.translatable(dataSource.isSorting() ? "gui.mekanism.on" : "gui.mekanism.off"),
                relativeX + 4, relativeY + 24, 0xFF404040, false);
    }
}
