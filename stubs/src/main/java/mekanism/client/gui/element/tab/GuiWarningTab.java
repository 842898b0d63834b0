// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiWarningTab: the tab (left edge) that appears while a tracked warning holds, listing the warnings in its tooltip.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.common.inventory.warning.IWarningTracker;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Each tick, also run on creation, shows the tab only while a warning holds and sets a tooltip of
 * the warnings joined by newlines.
 */
public class GuiWarningTab extends GuiInsetElement<IWarningTracker> {
    public GuiWarningTab(IGuiWrapper gui, IWarningTracker warningTracker, boolean left) {
        super(ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/warning.png"), gui, warningTracker,
                left ? -26 : gui.getXSize(), 2, 26, 18, left);
        tick();
    }

    @Override
    public void tick() {
        super.tick();
        visible = dataSource.hasWarning();
        MutableComponent text = Component.empty();
        for (Component warning : dataSource.getWarnings()) text = text.getString().isEmpty() ? warning.copy() : text.append("\n").append(warning);
        setTooltip(Tooltip.create(text));
    }
}
