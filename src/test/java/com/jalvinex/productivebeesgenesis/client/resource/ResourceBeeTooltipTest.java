/*
 * Checks that a resource bee's comb tooltip grows by four support lines once the server's resource
 * catalog reaches the client, and that a bee without a resource recipe keeps one line. comb builds
 * the stacks, and text resolves each expected line from its translation key. The test waits for
 * the tooltip to grow before it compares the exact list.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.client.ClientHost;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class ResourceBeeTooltipTest {
    @Test
    void aResourceBeesCombTellsInItsTooltipThatItsBeeMakesResources() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            ItemStack stone = comb("productivebees:stone");
            // The tooltip the client shows on hover, once the server's resource catalog has arrived.
            host.until("the resource catalog", () -> Screen.getTooltipFromItem(host.minecraft, stone).size() > 1);
            // The order is fixed: name, title, pb_unsupported, machines, feedback, which is five
            // lines in all.
            assertEquals(List.of(stone.getHoverName().getString(),
                            text("title"), text("pb_unsupported"), text("machines"), text("feedback")),
                    Screen.getTooltipFromItem(host.minecraft, stone).stream().map(Component::getString).toList());
            // A bee the catalog has no resource recipe for keeps its plain tooltip.
            assertEquals(1, Screen.getTooltipFromItem(host.minecraft, comb("productivebees:iron")).size());
        }
    }

    private static ItemStack comb(String bee) {
        ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
        comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse(bee));
        return comb;
    }

    private static String text(String line) {
        // Each suffix goes under one prefix. For example, "title" becomes
        // resource.productivebeesgenesis.bee_support.title, which is then resolved to the client's
        // text.
        return Component.translatable("resource.productivebeesgenesis.bee_support." + line).getString();
    }
}
