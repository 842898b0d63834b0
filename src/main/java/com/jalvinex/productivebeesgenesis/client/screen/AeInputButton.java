/*
 * A 14x14 "I" button on a Mekanism tile screen that opens the AE input configuration window for
 * that tile. Every tick, refreshState recomputes visibility, clickability and tooltip. A click
 * refreshes again, adds at most one GuiAeInputConfig window and notifies the server with the
 * tile's block position. Once the owning window closes, the button stays hidden for good.
 */
package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;
import com.jalvinex.productivebeesgenesis.network.OpenAeInputConfigPayload;

import java.util.function.Supplier;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AeInputButton extends MekanismButton {

    private final MekanismTileContainer<?> menu;
    private final TileEntityMekanism tile;
    private final IAe2InputHost host;
    private final Supplier<TransmissionType> selectedType;
    private final Tooltip openTooltip = Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae_input_config.open"));
    private final Tooltip disabledTooltip =
            Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae2_input.global_disabled"));
    private boolean closed;

    public AeInputButton(
            final GuiMekanism<?> gui,
            final int x,
            final int y,
            final MekanismTileContainer<?> menu,
            final Supplier<TransmissionType> selectedType
    ) {
        // requestOpen is the click handler, and it receives this button back as a GuiElement.
        super(gui, x, y, 14, 14, Component.literal("I"), AeInputButton::requestOpen, null);
        this.setButtonBackground(ButtonBackground.DEFAULT);
        this.menu = menu;
        this.tile = menu.getTileEntity();
        // Precondition: the menu's tile must be an AE input host, otherwise construction fails.
        if (!(this.tile instanceof IAe2InputHost host)) {
            throw new IllegalArgumentException("AE input controls require an AE input host");
        }
        this.host = host;
        this.selectedType = selectedType;
        // Computes the initial state so the button is correct before its first tick.
        this.refreshState();
    }

    @Override
    public void tick() {
        super.tick();
        this.refreshState();
    }

    public void refreshState() {
        // Shown only for the ITEM transmission type, and never again after onWindowClose.
        this.visible = !this.closed && this.selectedType.get() == TransmissionType.ITEM;
        boolean globalEnabled = ModConfig.SERVER.mekCentrifugeAeInputEnabled.get();
        // Clickable only when visible, enabled by the server config and still bound to the open
        // screen and menu; the tooltip below changes with the config flag alone.
        this.active = this.visible && globalEnabled && this.hasCurrentMenu();
        this.setTooltip(globalEnabled ? this.openTooltip : this.disabledTooltip);
    }

    private boolean hasCurrentMenu() {
        Minecraft minecraft = Minecraft.getInstance();
        // All four checks must hold. A different screen, a missing player, a replaced container
        // menu or a removed tile each make the button inactive, which stops clicks on a stale
        // screen.
        return minecraft.screen == this.gui()
                && minecraft.player != null
                && minecraft.player.containerMenu == this.menu
                && !this.tile.isRemoved();
    }

    private static boolean requestOpen(final GuiElement element, final double mouseX, final double mouseY) {
        AeInputButton button = (AeInputButton) element;
        // Re-checks the state at click time, because conditions may have changed since the last
        // tick.
        button.refreshState();
        if (!button.active || !button.visible) {
            return false;
        }
        return button.openConfigWindow();
    }

    private boolean openConfigWindow() {
        if (!(this.gui() instanceof GuiMekanism<?> gui)) {
            return false;
        }
        // Stops a second config window from opening while one is already on screen.
        if (gui.getWindows().stream().anyMatch(GuiAeInputConfig.class::isInstance)) {
            return false;
        }
        GuiAeInputConfig window = new GuiAeInputConfig(gui, 20, 20, this.host, null);
        window.setMinPages(ModConfig.SERVER.mekCentrifugeAeInputMinPages.get());
        gui.addWindow(window);
        // The window is added on the client first; the payload only tells the server which block
        // position was opened.
        PacketDistributor.sendToServer(new OpenAeInputConfigPayload(this.tile.getBlockPos()));
        return true;
    }

    @Override
    protected int getButtonTextColor(final int mouseX, final int mouseY) {
        // Fixed text color, whatever the mouse position.
        return 2302755;
    }

    @Override
    protected boolean displayButtonTextShadow() {
        return false;
    }

    @Override
    public void onWindowClose() {
        // closed is never reset, so refreshState keeps the button hidden and inactive from here
        // on.
        this.closed = true;
        this.visible = false;
        this.active = false;
        super.onWindowClose();
    }
}
