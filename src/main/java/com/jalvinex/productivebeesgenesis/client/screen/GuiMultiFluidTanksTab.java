/*
 * Supplies Mekanism's window-creator tab base with an icon, a fixed place at the screen's right
 * edge and a host; when the base opens a window, it asks getNextWindowData for the window's
 * identity and createWindow for a GuiMultiFluidTanksWindow built over the same host.
 */
package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The tab (right edge, below the side configuration) that opens the window of a centrifuge's fluid
 * output tanks while it runs in multi-fluid mode.
 */
public final class GuiMultiFluidTanksTab<T extends IMultiFluidTankHost> extends GuiWindowCreatorTab<T, GuiMultiFluidTanksTab<T>> {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis",
            "textures/gui/fluid_tanks.png");
    /**
     * One shared window data, returned for every opening, so each open of this tab names the same
     * window.
     */
    private static final SelectedWindowData DATA = new SelectedWindowData(SelectedWindowData.WindowType.UNSPECIFIED, (byte) 2);

    public GuiMultiFluidTanksTab(IGuiWrapper gui, T host, Supplier<GuiMultiFluidTanksTab<T>> self) {
        // Placed at x equal to the GUI's width and 34 down, 26 by 18, with left false for the
        // right side.
        super(ICON, gui, host, gui.getXSize(), 34, 26, 18, false, self);
        setTooltip(Tooltip.create(Component.translatable("productivebeesgenesis.gui.fluid_tanks")));
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return DATA;
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData windowData) {
        // Centred horizontally: a 176-wide GUI and a window 120 wide give x (176 - 120) / 2 = 28,
        // at 15 down from the top.
        return new GuiMultiFluidTanksWindow(gui(), (getGuiWidth() - GuiMultiFluidTanksWindow.WIDTH) / 2, 15, dataSource, windowData);
    }
}
