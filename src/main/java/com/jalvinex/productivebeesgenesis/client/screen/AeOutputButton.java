/*
 * A 14x14 "A" button that asks the server to toggle AE output for the item or fluid side of a
 * Mekanism tile. Each tick, refreshState maps the selected transmission type to an output type and
 * hides the button for any other type. It also checks config keys chosen by whether the tile is an
 * apiary and reads the host's current output flag to pick the text color. A click refreshes again
 * and sends CycleAeOutputPayload; the new state only shows once a later refresh reads the host
 * flag.
 */
package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.network.CycleAeOutputPayload;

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

public final class AeOutputButton extends MekanismButton {

    private final MekanismTileContainer<?> menu;
    private final TileEntityMekanism tile;
    private final IAe2OutputHostBase host;
    private final Supplier<TransmissionType> selectedType;
    private final Tooltip toggleTooltip =
            Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae2_output.button"));
    private final Tooltip disabledTooltip =
            Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae2_output.global_disabled"));
    /**
     * null whenever the selected type is neither ITEM nor FLUID, which hides the button.
     */
    private CycleAeOutputPayload.OutputType outputType;
    /**
     * Cached host flag, used only to choose the text color.
     */
    private boolean outputEnabled;
    private boolean closed;

    public AeOutputButton(
            final GuiMekanism<?> gui,
            final int x,
            final int y,
            final MekanismTileContainer<?> menu,
            final Supplier<TransmissionType> selectedType
    ) {
        super(gui, x, y, 14, 14, Component.literal("A"), AeOutputButton::requestToggle, null);
        this.setButtonBackground(ButtonBackground.DEFAULT);
        this.menu = menu;
        this.tile = menu.getTileEntity();
        // Precondition: the menu's tile must be an AE output host, otherwise construction fails.
        if (!(this.tile instanceof IAe2OutputHostBase host)) {
            throw new IllegalArgumentException("AE output controls require an AE output host");
        }
        this.host = host;
        this.selectedType = selectedType;
        this.refreshState();
    }

    @Override
    public void tick() {
        super.tick();
        this.refreshState();
    }

    public void refreshState() {
        // Once closed, refreshState returns early, so outputType and outputEnabled keep their last
        // values.
        if (this.closed) {
            this.visible = false;
            this.active = false;
            return;
        }

        TransmissionType selected = this.selectedType.get();
        // Example: ITEM maps to OutputType.ITEM, FLUID to OutputType.FLUID, and any other type to
        // null.
        this.outputType = switch (selected) {
            case ITEM -> CycleAeOutputPayload.OutputType.ITEM;
            case FLUID -> CycleAeOutputPayload.OutputType.FLUID;
            default -> null;
        };
        this.visible = this.outputType != null;
        boolean globalEnabled = this.globalOutputEnabled(selected);
        // Requires visible, the config key for this type and host, and a screen and menu that
        // still belong to this tile.
        this.active = this.visible && globalEnabled && this.hasCurrentMenu();
        // Read even when the button is inactive, but getButtonTextColor uses it only when active.
        this.outputEnabled = switch (selected) {
            case ITEM -> this.host.productivebeesgenesis$isAeItemOutputEnabled();
            case FLUID -> this.host.productivebeesgenesis$isAeFluidOutputEnabled();
            default -> false;
        };
        this.setTooltip(globalEnabled ? this.toggleTooltip : this.disabledTooltip);
    }

    /**
     * Apiary hosts are governed by the apiary config keys; other hosts use the
     * mek-centrifuge keys.
     */
    private boolean globalOutputEnabled(final TransmissionType selected) {
        // Any type other than ITEM or FLUID counts as disabled for both kinds of host.
        return this.tile instanceof TileEntityMekApiary
                ? switch (selected) {
                    case ITEM -> ModConfig.SERVER.apiaryAeOutputEnabled.get();
                    case FLUID -> ModConfig.SERVER.apiaryAeFluidOutputEnabled.get();
                    default -> false;
                }
                : switch (selected) {
                    case ITEM -> ModConfig.SERVER.mekCentrifugeAeOutputEnabled.get();
                    case FLUID -> ModConfig.SERVER.mekCentrifugeAeFluidOutputEnabled.get();
                    default -> false;
                };
    }

    private boolean hasCurrentMenu() {
        Minecraft minecraft = Minecraft.getInstance();
        // All four checks must hold: this screen is open, a player exists, the container menu is
        // the same instance and the tile is not removed.
        return minecraft.screen == this.gui()
                && minecraft.player != null
                && minecraft.player.containerMenu == this.menu
                && !this.tile.isRemoved();
    }

    private static boolean requestToggle(final GuiElement element, final double mouseX, final double mouseY) {
        AeOutputButton button = (AeOutputButton) element;
        button.refreshState();
        // The click is ignored and returns false unless the freshly refreshed state is active,
        // visible and has an output type.
        if (!button.active || !button.visible || button.outputType == null) {
            return false;
        }
        // Sends only the block position and ITEM or FLUID; the server decides the resulting state,
        // which a later refresh picks up from the host.
        PacketDistributor.sendToServer(new CycleAeOutputPayload(button.tile.getBlockPos(), button.outputType));
        return true;
    }

    @Override
    protected int getButtonTextColor(final int mouseX, final int mouseY) {
        // An active button whose output is enabled uses a second color; in every other case,
        // including when inactive, it uses the default.
        if (this.active && this.outputEnabled) {
            return 40517;
        }
        return 2302755;
    }

    @Override
    protected boolean displayButtonTextShadow() {
        return false;
    }

    @Override
    public void onWindowClose() {
        // closed is never reset, so every later refreshState keeps the button hidden and inactive.
        this.closed = true;
        this.visible = false;
        this.active = false;
        super.onWindowClose();
    }
}
