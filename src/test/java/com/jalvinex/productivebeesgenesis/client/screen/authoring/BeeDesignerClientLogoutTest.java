/*
 * Checks that leaving the world closes the designer screen and drops the world's designer data on
 * the client: the retired ash bee's English name and its retired tooltip line. designedBees seeds
 * one retired bee with an English name. The test waits until both the name and the two-line
 * tooltip are present before it disconnects, so the later checks show data being removed, not data
 * that never arrived.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** What the designer's client keeps from a world once the player leaves it. */
@Tag("client")
class BeeDesignerClientLogoutTest {
    private static final String ASH = "custombees:ash_bee";

    @Test
    void leavingTheWorldClosesTheDesignerAndDropsTheWorldsBeeNamesAndRetiredBees() {
        try (DesignerClientHost host = new DesignerClientHost(BeeDesignerClientLogoutTest::designedBees)) {
            // The translation key the designer uses for the ash bee's name, checked before and
            // after the disconnect.
            String key = BeeDesignerDocument.translationKey(ASH);
            ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
            comb.set(ModDataComponents.BEE_TYPE.get(), ResourceLocation.parse(ASH));
            host.open();
            // Both conditions must hold at once: the name resolves to "Ash Bee" and the comb has
            // the retired line.
            host.until("the world's bee names", () -> Language.getInstance().getOrDefault(key, "").equals("Ash Bee")
                    && Screen.getTooltipFromItem(host.minecraft, comb).size() == 2);

            host.minecraft.disconnect();
            // One frame lets the client act on the disconnect before the checks run.
            host.frame();
            assertNull(host.minecraft.screen);
            // With the key itself as the default, getting the key back means no translation for it
            // is left.
            assertEquals(key, Language.getInstance().getOrDefault(key, key));
            // A one-line tooltip means the retired line is gone along with the world.
            assertEquals(1, Screen.getTooltipFromItem(host.minecraft, comb).size());
        }
    }

    /** The world's designer pack: the ash bee, named in English, was deleted through the designer. */
    private static void designedBees(Path world) {
        JsonObject ash = BeeDesignerDocument.create(ASH);
        // The document from create has a "names" object, and the English name is added to it.
        ash.getAsJsonObject("names").addProperty("en_us", "Ash Bee");
        JsonObject index = new JsonObject();
        // Only the retired form of the ash bee goes into the index, with no live entry beside it.
        index.add(ASH, BeeDesignerLifecycle.retire(ash, 0L, UUID.randomUUID()));
        MekApiaryTest.pack(world, Map.of("productivebeesgenesis/bee_designer/index.json", index.toString()));
    }
}
