/*
 * Packs a world with the Myriad bee, a honey bee and a centrifuge recipe for the Myriad comb whose
 * output list is empty. It then reads the slots JEI lays out for that centrifuge recipe and for
 * the Myriad bee's advanced beehive recipe. Since the recipe JSON names no outputs, any output
 * slot found under MyriadJeiOutputs.SLOT_PREFIX comes from the plugin, and the test checks that
 * those slots hold the other bee's comb and sit after the hive's own comb.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.MyriadCreationsHiveTest;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.compat.jei.AdvancedBeehiveRecipeCategory;
import cy.jdkdigital.productivebees.compat.jei.CentrifugeRecipeCategory;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client-mods")
class MyriadJeiOutputsTest {
    @Test
    void myriadRecipesShowTheOtherBeesHoneycombsAsRandomOutputs() {
        // The world files are written by bees before the host starts, so JEI indexes the Myriad
        // recipes on joining.
        try (ClientHost host = new ClientHost(MyriadJeiOutputsTest::bees)) {
            host.until("JEI to start", () -> JeiStarter.runtime() != null);
            JeiRuntime jei = JeiStarter.runtime();

            // The Myriad comb's centrifuge recipe: three random slots cycling through the honey bee's comb.
            var centrifuge = jei.layout(CentrifugeRecipeCategory.TYPE, jei.recipes(CentrifugeRecipeCategory.TYPE).getFirst());
            // Slots 0, 1 and 2 must each be outputs cycling through vanilla honeycomb only, the
            // comb of the pack's one other bee.
            for (int index = 0; index < 3; index++) {
                var slot = centrifuge.slot(MyriadJeiOutputs.SLOT_PREFIX + index).orElseThrow();
                assertEquals(RecipeIngredientRole.OUTPUT, slot.role());
                assertEquals(List.of(Items.HONEYCOMB), slot.ingredients().stream().map(stack -> ((ItemStack) stack).getItem()).toList());
            }
            // The centrifuge layout carries exactly two text lines.
            assertEquals(2, centrifuge.texts().size());

            // The Myriad bee's hive recipe: its own comb, then the random slots after it.
            AdvancedBeehiveRecipe myriad = jei.recipes(AdvancedBeehiveRecipeCategory.TYPE).stream()
                    .filter(recipe -> PBConstants.MYRIADCREATIONS_TYPE.equals(recipe.ingredient.get().getBeeType())).findFirst().orElseThrow();
            var hive = jei.layout(AdvancedBeehiveRecipeCategory.TYPE, myriad);
            assertEquals(87, hive.slot(MyriadJeiOutputs.SLOT_PREFIX + 0).orElseThrow().x());
            // There are four outputs in all: the bee's own comb plus the three random slots
            // checked above.
            assertEquals(4, hive.slots(RecipeIngredientRole.OUTPUT).size());
        }
    }

    /** The Myriad bee with a comb of its own and its comb's centrifuge recipe, and a honey bee. */
    private static void bees(Path world) {
        // Copied into a HashMap so the recipe can be added without changing the shared BEES map.
        Map<String, String> files = new HashMap<>(MyriadCreationsHiveTest.BEES);
        // An empty outputs array, so every output slot JEI shows for this recipe is added by the
        // plugin.
        files.put("productivebees/recipe/myriad_comb.json", """
                {"type":"productivebees:centrifuge","ingredient":{"type":"neoforge:components",
                 "items":"productivebees:configurable_honeycomb","components":{"productivebees:bee_type":"productivebees:myriadcreations"}},
                 "outputs":[]}""");
        MekApiaryTest.pack(world, files);
    }
}
