package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeHost;
import com.jalvinex.productivebeesgenesis.apiary.client.GuiPbUpgradeTab;
import com.jalvinex.productivebeesgenesis.mek.MekTileMenus;

import mekanism.api.energy.IEnergyContainer;
import mekanism.client.gui.GuiConfigurableTile;
import mekanism.client.gui.element.bar.GuiVerticalPowerBar;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.tile.prefab.TileEntityConfigurableMachine;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

/**
 * The screen of a single Mekanism machine of this mod (the honey centrifuge and the apiary): the
 * machine's energy bar beside Mekanism's side configuration and redstone tabs, and the PB upgrade
 * tab of the machine's PB upgrades. The resource tab is added to it by {@code ResourceMachinePanel}.
 */
public class GuiMekMachine<TILE extends TileEntityConfigurableMachine> extends GuiConfigurableTile<TILE, MekanismTileContainer<TILE>> {
    private GuiPbUpgradeTab<IPbUpgradeHost> pbUpgradeTab;

    public GuiMekMachine(MekanismTileContainer<TILE> container, Inventory inventory, Component title) {
        super(container, inventory, title);
        dynamicSlots = true;
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        IPbUpgradeHost pbUpgrades = MekTileMenus.pbUpgradeHost(tile);
        if (pbUpgrades != null) {
            // The supplier hands the tab its own field, read once the assignment has finished.
            pbUpgradeTab = addRenderableWidget(new GuiPbUpgradeTab<>(this, pbUpgrades, () -> pbUpgradeTab));
        }
        if (!tile.getEnergyContainers(null).isEmpty()) {
            IEnergyContainer energy = tile.getEnergyContainers(null).getFirst();
            addRenderableWidget(new GuiVerticalPowerBar(this, energy, imageWidth - 12, 16, 52))
                    .warning(WarningTracker.WarningType.NOT_ENOUGH_ENERGY, () -> energy.isEmpty());
        }
    }

    @Override
    protected void drawForegroundText(@NotNull GuiGraphics graphics, int mouseX, int mouseY) {
        renderTitleText(graphics);
        renderInventoryText(graphics);
        super.drawForegroundText(graphics, mouseX, mouseY);
    }
}
