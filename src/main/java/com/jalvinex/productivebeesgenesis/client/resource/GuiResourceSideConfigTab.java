/*
 * Side-tab button that opens the window for configuring resource sides, or brings an open one to
 * the front. It gives Mekanism one shared window data entry with its own save name and builds a
 * centred GuiResourceSideConfig window.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.inventory.CustomWindowData;

import java.util.Collection;
import java.util.function.Supplier;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.tile.MekanismTileContainer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public final class GuiResourceSideConfigTab
        extends GuiWindowCreatorTab<MekanismTileContainer<?>, GuiResourceSideConfigTab> {

    /**
     * One instance is shared by every tab; the static block casts it to CustomWindowData to set
     * the name under which the window's state is saved.
     */
    private static final SelectedWindowData DATA =
            new SelectedWindowData(SelectedWindowData.WindowType.UNSPECIFIED);

    static {
        ((CustomWindowData) DATA).productivebeesgenesis$setCustomSaveName("window_resource_sides");
    }

    private final AbstractContainerScreen<?> screen;

    public GuiResourceSideConfigTab(IGuiWrapper gui, MekanismTileContainer<?> menu,
                                    AbstractContainerScreen<?> screen, int x, int y, boolean rightHanded,
                                    Supplier<GuiResourceSideConfigTab> reopen) {
        super(ResourceGuiTextures.WIDGETS, gui, menu, x, y, 26, 18, rightHanded, reopen);
        this.screen = screen;
        setTooltip(Tooltip.create(Component.translatable("resource.productivebeesgenesis.sides.title").append("\n")
                .append(Component.translatable("resource.productivebeesgenesis.sides.tab_hint"))));
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Only the left mouse button acts on the tab.
        if (button != 0) {
            return;
        }
        if (gui() instanceof GuiMekanism mekanism) {
            for (GuiWindow window : (Collection<GuiWindow>) mekanism.getWindows()) {
                // If such a window is already open, the tab takes it over and removes it and adds
                // it again, which moves it to the front instead of opening a second copy.
                if (window instanceof GuiResourceSideConfig) {
                    adoptWindows(window);
                    disableTab();
                    mekanism.removeWindow(window);
                    mekanism.addWindow(window);
                    return;
                }
            }
        }
        super.onClick(mouseX, mouseY, button);
    }

    @Override
    protected void colorTab(GuiGraphics graphics) {
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    @Override
    protected void drawBackgroundOverlay(GuiGraphics graphics) {
        ResourceGuiTextures.sprite(graphics, getButtonX() + (getButtonWidth() - 16) / 2,
                getButtonY() + (getButtonHeight() - 16) / 2, 112, 0, 16, 16);
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return DATA;
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData windowData) {
        // Centres a 156×158 window within the GUI's width and height.
        return new GuiResourceSideConfig(gui(), (getGuiWidth() - 156) / 2,
                (gui().getYSize() - 158) / 2, dataSource, screen, windowData);
    }
}
