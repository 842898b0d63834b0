// Stand-in for Mekanism's mekanism.client.gui.element.tab.GuiRedstoneControlTab: the tab (right edge) showing a machine's redstone mode; nothing is drawn and its click changes nothing here.
package mekanism.client.gui.element.tab;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiInsetElement;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiRedstoneControlTab extends GuiInsetElement<TileEntityMekanism> {
    public GuiRedstoneControlTab(IGuiWrapper gui, TileEntityMekanism tile) {
        super(ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/button/redstone_control.png"), gui, tile,
                gui.getXSize(), 138, 26, 18, false);
        setTooltip(Tooltip.create(Component.translatable("gui.mekanism.redstoneControl")));
    }
}
