package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceSideConfig;

import mekanism.api.RelativeSide;
import mekanism.client.gui.element.button.BasicColorButton;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.tab.GuiConfigTypeTab;
import mekanism.client.gui.element.tab.window.GuiSideConfigurationTab;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class GuiResourceSideConfigPageTest {
    @Test
    void theSideConfigWindowSwitchesAChemicalSideThatTheServerKeeps() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            host.boundCentrifuge();
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            // Mekanism's side configuration window gets this mod's chemical page (ResourceSideConfigurationMixin).
            host.click(host.widget(GuiSideConfigurationTab.class));
            host.click(host.widgets(GuiConfigTypeTab.class).stream()
                    .filter(tab -> tab.getTransmissionType() == TransmissionType.CHEMICAL).findFirst().orElseThrow());
            GuiResourceSideConfigPage page = host.widget(GuiResourceSideConfigPage.class);
            BasicColorButton top = ClientHost.find(BasicColorButton.class, page.children()).getFirst();
            // The page edits once the server's reply arrived; chemicals leave every face by default, so a
            // click on the top face takes it out and leaves the other five.
            host.until("the server's side config", () -> top.active);
            String output = Component.translatable("resource.productivebeesgenesis.sides.output").getString();
            String none = Component.translatable("resource.productivebeesgenesis.sides.none").getString();
            host.until("the page to show the top face as output", () -> top.getTooltip().toString().contains(output));
            host.click(top);
            int allButTop = ResourceSideConfig.ALL_SIDES & ~(1 << RelativeSide.TOP.ordinal());
            host.until("the server to keep the top face off", () -> host.onServer(() ->
                    ResourceHiveHost.existing(host.level().getBlockEntity(ClientHost.MACHINE)).nativeConfig()
                            .mask(ResourceNativeType.CHEMICAL) == allButTop));
            // The next reply shows the server's config on the page: the top face is no output now.
            host.until("the page to show the top face as none", () -> top.getTooltip().toString().contains(none));
        }
    }

    @Test
    void theNativeSideConfigWindowListsExperienceWhosePageEditsAfterOneClick() {
        String installed = System.getProperty("host.mods");
        System.setProperty("host.mods", installed == null ? "experiencelib" : installed + ",experiencelib");
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            host.boundCentrifuge();
            host.use(ClientHost.MACHINE);
            host.until(GuiMekMachine.class);
            host.click(host.widget(GuiSideConfigurationTab.class));
            // The tab on Mekanism's side configuration opens the window of the native resource types, which lists
            // experience (its icon is the experience bottle); one click on it shows its page, which gets the server's sides.
            host.click(host.widget(GuiResourceSideConfigTab.class));
            GuiResourceSideConfig window = host.widget(GuiResourceSideConfig.class);
            String experience = Component.translatable("resource.productivebeesgenesis.sides.type.experience").getString();
            host.click(ClientHost.find(MekanismButton.class, window.children()).stream()
                    .filter(button -> button.getTooltip() != null && button.getTooltip().toString().contains(experience))
                    .findFirst().orElseThrow());
            GuiResourceSideConfigPage page = ClientHost.find(GuiResourceSideConfigPage.class, window.children()).getFirst();
            BasicColorButton top = ClientHost.find(BasicColorButton.class, page.children()).getFirst();
            host.until("the server's experience sides", () -> top.active);
        } finally {
            if (installed == null) System.clearProperty("host.mods");
            else System.setProperty("host.mods", installed);
        }
    }
}
