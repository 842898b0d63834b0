// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GuiFluidGauge: a gauge showing a fluid tank's fill (nothing is drawn).
package mekanism.client.gui.element.gauge;

import java.util.List;
import java.util.function.Supplier;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class GuiFluidGauge extends GuiElement {
    private final Supplier<IExtendedFluidTank> tankSupplier;

    public GuiFluidGauge(Supplier<IExtendedFluidTank> tankSupplier, Supplier<List<IExtendedFluidTank>> tanksSupplier, GaugeType type,
            IGuiWrapper gui, int x, int y) {
        // The size is fixed at 18 by 60 whatever the type, while Mekanism sizes a gauge from its
        // gauge type's overlay.
        super(gui, x, y, 18, 60);
        this.tankSupplier = tankSupplier;
    }

    public IExtendedFluidTank getTank() {
        return tankSupplier.get();
    }

    /** The tank's fluid and amount. */
    @Override
    public void tick() {
        super.tick();
        IExtendedFluidTank tank = getTank();
        setTooltip(Tooltip.create(tank == null || tank.isEmpty() ? Component.translatable("gui.mekanism.empty")
                : tank.getFluid().getHoverName().copy().append(": " + tank.getFluidAmount() + " mB")));
    }
}
