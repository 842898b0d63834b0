/*
 * Adds a tab to a machine screen that opens the machine's upgrade window. The Mekanism tab base
 * asks getNextWindowData for the window's identity and createWindow for the window itself. The
 * tile it is given is passed on as the window's host.
 */
package com.jalvinex.productivebeesgenesis.apiary.client;

import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeInventorySlot;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.tab.window.GuiWindowCreatorTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The tab (left edge, below Mekanism's upgrade tab) that opens the Productive Bees upgrade window of
 * a machine taking PB upgrades.
 */
public final class GuiPbUpgradeTab<T extends IPbUpgradeHost>
        extends GuiWindowCreatorTab<T, GuiPbUpgradeTab<T>> {
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis",
            "textures/gui/pb_upgrade.png");
    /**
     * Shared with the upgrade slot class so the window finds its slots. GuiPbUpgradeWindow adds
     * only menu slots whose window data equals the data it was created with.
     */
    private static final SelectedWindowData DATA = PbUpgradeInventorySlot.WINDOW;

    public GuiPbUpgradeTab(IGuiWrapper gui, T tile, Supplier<GuiPbUpgradeTab<T>> self) {
        // The tab sits 26 pixels left of the screen edge, 34 down, and is 26 by 18 pixels.
        super(ICON, gui, tile, -26, 34, 26, 18, true, self);
        setTooltip(Tooltip.create(Component.translatable("productivebeesgenesis.gui.pb_upgrades")));
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return DATA;
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData windowData) {
        // Centres the window across the screen, 15 pixels down. For a 176-wide screen, (176 - 156)
        // / 2 gives x = 10.
        return new GuiPbUpgradeWindow(gui(), (getGuiWidth() - GuiPbUpgradeWindow.WIDTH) / 2, 15, dataSource, windowData);
    }
}
