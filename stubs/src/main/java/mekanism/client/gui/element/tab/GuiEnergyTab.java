// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiEnergyTab: the tab (left edge) with a machine's energy use and stored energy in its tooltip.
package mekanism.client.gui.element.tab;

import java.util.function.LongSupplier;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiEnergyTab extends GuiInsetElement<IEnergyContainer> {
    private final LongSupplier lastUsage;

    public GuiEnergyTab(IGuiWrapper gui, IEnergyContainer energyContainer, LongSupplier lastUsage) {
        super(ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/energy_info.png"), gui, energyContainer, -26, 137, 26, 18, true);
        this.lastUsage = lastUsage;
    }

    @Override
    public void tick() {
        super.tick();
        // Raw numbers fill the tooltip here, whereas Mekanism's tab formats them as energy amounts
        // in the chosen unit.
        setTooltip(Tooltip.create(Component.translatable("gui.mekanism.using", lastUsage.getAsLong()).append("\n")
                .append(Component.translatable("gui.mekanism.storing", dataSource.getEnergy(), dataSource.getMaxEnergy()))));
    }
}
