package com.jalvinex.productivebeesgenesis.apiary.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;

import mekanism.client.gui.element.slot.GuiVirtualSlot;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class GuiPbUpgradeWindowTest {
    @Test
    void theFactorysUpgradeTabListsItsUpgradesAndRegistersTheirSlotHints() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:elite_mek_centrifuge_factory");
            host.use(ClientHost.MACHINE);
            host.until(GuiMekCentrifugeFactory.class);
            host.click(host.widget(GuiPbUpgradeTab.class));
            // One row per upgrade a centrifuge takes, installed count against its limit.
            host.untilShown("Bee Upgrades");
            assertTrue(host.shown("Parallel Upgrade: 0/4"), host.describe());
            // The grey copy of each upgrade's item texture is registered for the empty upgrade slot
            // (the item textures here are blank, so the greying itself shows nothing).
            assertTrue(host.minecraft.getTextureManager().getTexture(GuiPbUpgradeWindow.hint(PbUpgradeType.PARALLEL), null)
                    instanceof PbSlotHintTexture);
        }
    }

    @Test
    void theApiarysUpgradeTabShowsItsOwnUpgradesAndInstallsOneItTakes() {
        try (ClientHost host = new ClientHost(world -> { })) {
            host.run("setblock 1 64 1 productivebeesgenesis:mek_apiary");
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiPbUpgradeTab.class));
            // The apiary's rows and limits, none of the centrifuge-only upgrades.
            host.untilShown("Stack Upgrade: 0/4");
            assertFalse(host.shown("Parallel Upgrade"), host.describe());
            // The player, holding a stack upgrade on the cursor, clicks the window's upgrade input slot (its first slot);
            // the apiary installs the upgrade, and the window shows it.
            host.onServer(() -> {
                host.player.containerMenu.setCarried(PbUpgradeType.STACK.createStack(1));
                return null;
            });
            host.click(host.widget(GuiVirtualSlot.class));
            host.untilShown("Stack Upgrade: 1/4");
        }
    }
}
