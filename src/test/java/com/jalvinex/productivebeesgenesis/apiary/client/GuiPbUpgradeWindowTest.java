package com.jalvinex.productivebeesgenesis.apiary.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekCentrifugeFactory;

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
}
