// Stand-in for Mekanism's mekanism.client.gui.element.tab.window.GuiWindowCreatorTab: a tab that opens a window and stays disabled while it is open.
package mekanism.client.gui.element.tab.window;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.resources.ResourceLocation;

public abstract class GuiWindowCreatorTab<DATA_SOURCE, ELEMENT extends GuiWindowCreatorTab<DATA_SOURCE, ELEMENT>>
        extends GuiInsetElement<DATA_SOURCE> {
    private final Supplier<ELEMENT> elementSupplier;

    public GuiWindowCreatorTab(ResourceLocation overlay, IGuiWrapper gui, DATA_SOURCE dataSource, int x, int y,
            int height, int innerSize, boolean left, Supplier<ELEMENT> elementSupplier) {
        super(overlay, gui, dataSource, x, y, height, innerSize, left);
        this.elementSupplier = elementSupplier;
    }

    /** Opens a new window from this tab. */
    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        GuiWindow window = createWindow(getNextWindowData());
        adoptWindows(window);
        disableTab();
        gui().addWindow(window);
    }

    /** The windows re-enable this tab (as the screen then holds it) when they close. */
    protected void adoptWindows(GuiWindow... windows) {
        for (GuiWindow window : windows) window.setTabListener(elementSupplier);
    }

    protected void disableTab() {
        active = false;
    }

    protected abstract SelectedWindowData getNextWindowData();

    protected abstract GuiWindow createWindow(SelectedWindowData windowData);
}
