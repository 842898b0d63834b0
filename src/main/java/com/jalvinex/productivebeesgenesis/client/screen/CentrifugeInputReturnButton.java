package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import mekanism.client.gui.element.button.MekanismButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A small marker in the factory screen's top-right corner for factories that pull their input from
 * ME: input a lane cannot process goes back to the ME network it came from (the server does this by
 * itself), and the tooltip says so. It takes no clicks.
 */
public final class CentrifugeInputReturnButton extends MekanismButton {
    private CentrifugeInputReturnButton(GuiMekCentrifugeFactory gui, int x, int y) {
        super(gui, x, y, 12, 12, Component.literal("R"), null, null);
        setButtonBackground(ButtonBackground.DIGITAL);
        setTooltip(Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae2_input.return")));
    }

    /** The marker for the factory at pos, or null when AE2 is absent or the factory takes no ME input. */
    @Nullable
    public static CentrifugeInputReturnButton createForFactory(GuiMekCentrifugeFactory gui, int imageWidth, BlockPos pos) {
        var level = Minecraft.getInstance().level;
        if (!Ae2IntegrationLoader.isAe2Loaded() || level == null || !(level.getBlockEntity(pos) instanceof IAe2InputHost)) {
            return null;
        }
        return new CentrifugeInputReturnButton(gui, imageWidth - 18, 4);
    }
}
