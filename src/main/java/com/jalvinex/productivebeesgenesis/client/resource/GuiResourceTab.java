/*
 * Side tab that opens the resource outputs window. It uses a shared window data entry with its own
 * save name and places a 336×248 GuiResourceWindow in the centre of the GUI.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.inventory.CustomWindowData;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.tile.MekanismTileContainer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class GuiResourceTab extends GuiWindowCreatorTab<MekanismTileContainer<?>, GuiResourceTab> {

    private final AbstractContainerScreen<?> screen;
    private static final SelectedWindowData DATA = new SelectedWindowData(SelectedWindowData.WindowType.UNSPECIFIED);

    static {
        ((CustomWindowData) DATA).productivebeesgenesis$setCustomSaveName("window_resource_outputs");
    }

    public GuiResourceTab(IGuiWrapper gui, MekanismTileContainer<?> menu,
                          AbstractContainerScreen<?> screen, int y, Supplier<GuiResourceTab> reopen) {
        // Placed at the GUI's right edge (x = getXSize()) and passes false for the right-handed
        // flag.
        super(ResourceGuiTextures.WIDGETS, gui, menu, gui.getXSize(), y, 26, 18,
                false, reopen);
        this.screen = screen;
        setTooltip(Tooltip.create(Component.translatable("resource.productivebeesgenesis.panel").append("\n")
                .append(Component.translatable("resource.productivebeesgenesis.scope"))
                .append("\n")
                .append(Component.translatable("resource.productivebeesgenesis.purpose"))));
    }

    @Override
    protected void colorTab(GuiGraphics graphics) {
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected void drawBackgroundOverlay(GuiGraphics graphics) {
        // Centres a 16×16 sprite from the widget texture inside the 26×18 button.
        ResourceGuiTextures.sprite(graphics, getButtonX() + (getButtonWidth() - 16) / 2,
                getButtonY() + (getButtonHeight() - 16) / 2, 112, 0, 16, 16);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return DATA;
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData windowData) {
        // Centres a 336×248 window: for a GUI 176 wide the x offset is (176 − 336) / 2 = −80,
        // which lets the window extend past both edges.
        return new GuiResourceWindow(gui(), (getGuiWidth() - 336) / 2, (gui().getYSize() - 248) / 2,
                dataSource, screen, windowData);
    }
}
