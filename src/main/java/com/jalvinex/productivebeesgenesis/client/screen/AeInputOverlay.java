/*
 * Holds OverlayTarget, a record that groups a Mekanism screen, its side configuration window, the
 * block entity and the transmission type being configured; the class itself cannot be created.
 */
package com.jalvinex.productivebeesgenesis.client.screen;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class AeInputOverlay {

    private AeInputOverlay() {
    }

    public record OverlayTarget(
            GuiMekanism<?> gui,
            GuiSideConfiguration<?> sideConfig,
            BlockEntity tile,
            TransmissionType type
    ) {
    }
}
