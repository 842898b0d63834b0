package com.jalvinex.productivebeesgenesis.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import mekanism.api.energy.IEnergyContainer;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.bar.GuiVerticalPowerBar;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiFluidGauge;
import mekanism.client.gui.element.progress.GuiProgress;
import mekanism.client.gui.element.progress.ProgressType;
import mekanism.client.gui.element.tab.GuiEnergyTab;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.tile.factory.TileEntityFactory;

/**
 * Builds the standard elements of the centrifuge factory screen at the positions Mekanism's own
 * factory screens use.
 */
final class GuiMekCentrifugeFactoryHelper {
    /** Y of the progress bars, between the input and the output slots. */
    private static final int PROGRESS_Y = 33;

    private GuiMekCentrifugeFactoryHelper() {}

    /** The energy bar along the right edge of the GUI image. */
    static GuiVerticalPowerBar createStandardPowerBar(IGuiWrapper gui, IEnergyContainer energy, int imageWidth) {
        return new GuiVerticalPowerBar(gui, energy, imageWidth - 12, 16, 52);
    }

    /** The energy tab with the machine's last energy use. */
    static GuiEnergyTab createEnergyTab(IGuiWrapper gui, IEnergyContainer energy, LongSupplier lastUsage) {
        return new GuiEnergyTab(gui, energy, lastUsage);
    }

    /**
     * One downward progress bar per process, xIncrement apart from xStart, each with the process's
     * "input does not produce output" warning.
     */
    static List<GuiProgress> createProgressBars(IGuiWrapper gui, TileEntityFactory<?> tile, int processes,
            IntFunction<Double> progress, IntFunction<BooleanSupplier> warning, int xStart, int xIncrement) {
        List<GuiProgress> bars = new ArrayList<>(processes);
        for (int i = 0; i < processes; i++) {
            int process = i;
            bars.add(new GuiProgress(() -> progress.apply(process), ProgressType.DOWN, gui, 4 + xStart + i * xIncrement, PROGRESS_Y)
                    .warning(WarningTracker.WarningType.INPUT_DOESNT_PRODUCE_OUTPUT, warning.apply(process)));
        }
        return bars;
    }

    /** The gauge of the fluid output tank. */
    static GuiFluidGauge createFluidGauge(IGuiWrapper gui, Supplier<IExtendedFluidTank> tank,
            Supplier<List<IExtendedFluidTank>> tanks, int x, int y) {
        return new GuiFluidGauge(tank, tanks, GaugeType.SMALL, gui, x, y);
    }
}
