/*
 * Checks on a headless client that a configurable honeycomb of a designer bee that was retired
 * gets a second tooltip line, while the comb of a live designer bee keeps a one-line tooltip.
 * designedBees runs on the world folder when the host is built and writes the designer index into
 * a data pack, and comb builds the stacks. The extra line shows up only after the server's bee
 * names reach the client, so the test waits for that before it compares exact lines.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.jalvinex.productivebeesgenesis.client.ClientHost;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client")
class ResourceBeeRetiredTooltipTest {
    @Test
    void aCombOfADesignerBeeDeletedFromTheWorldSaysSoInItsTooltip() {
        try (ClientHost host = new ClientHost(ResourceBeeRetiredTooltipTest::designedBees)) {
            // The comb of the retired bee is the one whose tooltip is polled below.
            ItemStack ash = comb("custombees:ash_bee");
            // The tooltip the client shows on hover, once the server's bee names have arrived.
            host.until("the designer's bee names", () -> Screen.getTooltipFromItem(host.minecraft, ash).size() > 1);
            // The list must match exactly: the comb's hover name first, then the retired-item
            // line. Both are resolved through the client's language, so the check holds whatever
            // text the key maps to.
            assertEquals(List.of(ash.getHoverName().getString(), Component.translatable("designer.retired_item").getString()),
                    Screen.getTooltipFromItem(host.minecraft, ash).stream().map(Component::getString).toList());
            // A designer bee still in the world keeps its plain tooltip.
            assertEquals(1, Screen.getTooltipFromItem(host.minecraft, comb("custombees:pine_bee")).size());
        }
    }

    /** The world's designer pack: the ash bee was deleted through the designer, the pine bee is live. */
    private static void designedBees(Path world) {
        // The index maps each bee id to its designer document.
        JsonObject index = new JsonObject();
        // The ash bee's entry is stored as the document returned by retire, not the document from
        // create.
        index.add("custombees:ash_bee", BeeDesignerLifecycle.retire(BeeDesignerDocument.create("custombees:ash_bee"), 0L, UUID.randomUUID()));
        index.add("custombees:pine_bee", BeeDesignerDocument.create("custombees:pine_bee"));
        // The index is written as a single file at this path in the world's data pack.
        MekApiaryTest.pack(world, Map.of("productivebeesgenesis/bee_designer/index.json", index.toString()));
    }

    private static ItemStack comb(String bee) {
        ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
        // Setting the BEE_TYPE component to the bee id ties the configurable honeycomb to that
        // bee.
        comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse(bee));
        return comb;
    }
}
