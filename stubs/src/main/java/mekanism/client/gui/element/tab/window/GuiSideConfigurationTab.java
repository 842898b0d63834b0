// Stand-in for Mekanism's mekanism.client.gui.element.tab.window.GuiSideConfigurationTab: the tab (right edge, near the top) that opens a machine's side configuration window.
package mekanism.client.gui.element.tab.window;

import java.util.function.Supplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.tile.base.TileEntityMekanism;
import mekanism.common.tile.interfaces.ISideConfiguration;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Opens a side configuration window, 156 wide, centred across the GUI (width 176 gives x 10) and
 * 15 down, all tabs sharing one SIDE_CONFIG window data.
 */
public class GuiSideConfigurationTab<TILE extends TileEntityMekanism & ISideConfiguration>
        extends GuiWindowCreatorTab<TILE, GuiSideConfigurationTab<TILE>> {
    private static final SelectedWindowData DATA = new SelectedWindowData(SelectedWindowData.WindowType.SIDE_CONFIG);

    public GuiSideConfigurationTab(IGuiWrapper gui, TILE tile, Supplier<GuiSideConfigurationTab<TILE>> elementSupplier) {
        super(ResourceLocation.fromNamespaceAndPath("mekanism", "textures/gui/button/configuration.png"), gui, tile,
                gui.getXSize(), 6, 26, 18, false, elementSupplier);
        setTooltip(Tooltip.create(Component.translatable("gui.mekanism.sideConfig")));
    }

    @Override
    protected SelectedWindowData getNextWindowData() {
        return DATA;
    }

    @Override
    protected GuiWindow createWindow(SelectedWindowData windowData) {
        return new GuiSideConfiguration<>(gui(), (getGuiWidth() - 156) / 2, 15, dataSource, windowData);
    }
}
