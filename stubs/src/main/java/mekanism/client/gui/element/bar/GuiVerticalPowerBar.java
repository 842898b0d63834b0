// Stand-in for Mekanism's mekanism.client.gui.element.bar.GuiVerticalPowerBar: a vertical bar of an energy container's fill, with an optional warning (nothing is drawn).
package mekanism.client.gui.element.bar;

import java.util.function.BooleanSupplier;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.common.inventory.warning.ISupportsWarning;
import mekanism.common.inventory.warning.WarningTracker;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class GuiVerticalPowerBar extends GuiElement implements ISupportsWarning<GuiVerticalPowerBar> {
    private final IEnergyContainer container;

    public GuiVerticalPowerBar(IGuiWrapper gui, IEnergyContainer container, int x, int y, int height) {
        super(gui, x, y, 6, height);
        this.container = container;
    }

    /** The fill, 0 to 1. */
    public double getLevel() {
        return container.getEnergyFraction();
    }

    @Override
    public void tick() {
        super.tick();
        setTooltip(Tooltip.create(Component.translatable("gui.mekanism.storing", container.getEnergy(), container.getMaxEnergy())));
    }

    @Override
    public GuiVerticalPowerBar warning(WarningTracker.WarningType type, BooleanSupplier warningSupplier) {
        // The check here only feeds the screen's warning tab; Mekanism's bar also draws a warning
        // overlay on itself while the check holds.
        gui().trackWarning(type, warningSupplier);
        return this;
    }
}
