package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiFluidGauge;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The fluid output tanks of a centrifuge in multi-fluid mode, one gauge per tank in a row; each
 * tank holds one fluid type.
 */
public final class GuiMultiFluidTanksWindow extends GuiWindow {
    static final int WIDTH = 176;
    private static final int GAUGE = 20;

    public GuiMultiFluidTanksWindow(IGuiWrapper gui, int x, int y, IMultiFluidTankHost host, @Nullable SelectedWindowData windowData) {
        super(gui, x, y, WIDTH, 90, windowData);
        int count = host.fluidOutputTankCount();
        int start = relativeX + Math.max(6, (WIDTH - count * GAUGE) / 2);
        for (int index = 0; index < count; index++) {
            int tank = index;
            addChild(new GuiFluidGauge(() -> tank < host.fluidOutputTankCount() ? host.fluidOutputTank(tank) : null,
                    host::getFluidTanks, GaugeType.STANDARD, gui, start + index * GAUGE, relativeY + 20));
        }
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.fluid_tanks"), relativeX + 8, relativeY + 6, 0xFF404040, false);
    }
}
