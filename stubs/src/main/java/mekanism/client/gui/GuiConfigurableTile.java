// Stand-in for Mekanism's mekanism.client.gui.GuiConfigurableTile: the screen of a machine with side configuration; its tab opens the side configuration window.
package mekanism.client.gui;

import mekanism.client.gui.element.tab.window.GuiSideConfigurationTab;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class GuiConfigurableTile<TILE extends TileEntityMekanism & ISideConfiguration, CONTAINER extends MekanismTileContainer<TILE>>
        extends GuiMekanismTile<TILE, CONTAINER> {
    private GuiSideConfigurationTab<TILE> sideConfigTab;

    protected GuiConfigurableTile(CONTAINER container, Inventory inventory, Component title) {
        super(container, inventory, title);
    }

    @Override
    protected void addGenericTabs() {
        super.addGenericTabs();
        // Only the side configuration tab is added here; Mekanism's own configurable screens also
        // add a transporter configuration tab.
        sideConfigTab = addRenderableWidget(new GuiSideConfigurationTab<>(this, tile, () -> sideConfigTab));
    }
}
