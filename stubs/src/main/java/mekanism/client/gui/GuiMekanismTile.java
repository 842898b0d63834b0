// Stand-in for Mekanism's mekanism.client.gui.GuiMekanismTile: the screen of a Mekanism machine's menu, with the tabs every machine screen has.
package mekanism.client.gui;

import mekanism.client.gui.element.tab.GuiRedstoneControlTab;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.interfaces.IRedstoneControl;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public abstract class GuiMekanismTile<TILE extends TileEntityMekanism, CONTAINER extends MekanismTileContainer<TILE>> extends GuiMekanism<CONTAINER> {
    protected final TILE tile;

    protected GuiMekanismTile(CONTAINER container, Inventory inventory, Component title) {
        super(container, inventory, title);
        this.tile = container.getTileEntity();
    }

    public TILE getTileEntity() {
        return tile;
    }

    /** The machine's own elements, then the generic tabs. */
    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        addGenericTabs();
    }

    /** The tabs every machine screen has: here the redstone control tab of machines that take redstone control. */
    protected void addGenericTabs() {
        if (tile instanceof IRedstoneControl) addRenderableWidget(new GuiRedstoneControlTab(this, tile));
    }
}
