package com.jalvinex.productivebeesgenesis.client.resource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;

import mekanism.client.gui.element.button.MekanismButton;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class ResourceMachinePanelTest {
    @Test
    void theMachineScreenShowsTheAccountsBalancesInItsResourceTab() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            host.boundCentrifuge();
            host.produce(2);

            // The player right-clicks the machine: its screen opens with the resource tab beside it.
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiResourceTab.class));
            host.until("the resource window", () -> !host.widgets(GuiResourceWindow.class).isEmpty());
            // The window opens on the production rates; its view button switches to the stored balances.
            String production = Component.translatable("resource.productivebeesgenesis.view.production").getString();
            host.click(host.widgets(MekanismButton.class).stream()
                    .filter(button -> button.getMessage().getString().equals(production)).findFirst().orElseThrow());
            // Two stone combs made 2 x 5000 FE for Dev's account; the window shows the server's balance.
            host.untilShown("10K");
            assertTrue(host.shown("Energy"), host.describe());
        }
    }
}
