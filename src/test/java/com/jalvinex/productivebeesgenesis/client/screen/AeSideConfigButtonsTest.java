package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;

import mekanism.client.gui.element.tab.window.GuiSideConfigurationTab;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The AE buttons Mekanism's side configuration window gets with AE2 installed (tag "client-ae2": host.mods=ae2). */
@Tag("client-ae2")
class AeSideConfigButtonsTest {
    @Test
    void aTogglesTheServersMeItemOutputAndIOpensTheInputFilterWindow() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            host.boundCentrifuge();
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiSideConfigurationTab.class));
            boolean before = host.onServer(() -> state(host).isAeItemOutputEnabled());
            // The window opens on the item tab: "A" flips the item push into ME on the server.
            AeOutputButton output = host.widget(AeOutputButton.class);
            host.until("the A button to be active", () -> output.active);
            host.click(output);
            host.until("the server to flip the ME item output", () -> host.onServer(() -> state(host).isAeItemOutputEnabled() != before));
            // "I" opens the input filter window, and the server gives the machine a filter it edits.
            host.click(host.widget(AeInputButton.class));
            host.untilShown("AE2 Input Filter");
            host.until("the server's input filter", () -> host.onServer(() -> state(host).getAeInputFilter() != null));
        }
    }

    private static Ae2OutputStateHolder state(ClientHost host) {
        return ((TileEntityMekCentrifuge) host.level().getBlockEntity(ClientHost.MACHINE)).productivebeesgenesis$getAe2StateHolder();
    }
}
