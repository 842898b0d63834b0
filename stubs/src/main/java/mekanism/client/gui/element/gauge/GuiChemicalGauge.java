// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiChemicalGauge: a gauge showing a chemical tank's fill (nothing is drawn in the stand-in).
package mekanism.client.gui.element.gauge;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.chemical.IChemicalTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

public class GuiChemicalGauge extends GuiElement {
    public GuiChemicalGauge(Supplier<IChemicalTank> tankSupplier, Supplier<List<IChemicalTank>> tanksSupplier,
            GaugeType type, IGuiWrapper gui, int x, int y, int sizeX, int sizeY) {
        super(gui, x, y, sizeX, sizeY);
    }
}
