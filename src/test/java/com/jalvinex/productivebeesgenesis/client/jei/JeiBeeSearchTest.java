package com.jalvinex.productivebeesgenesis.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.client.ClientHost;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import mezz.jei.gui.ingredients.IngredientFilter;
import mezz.jei.library.startup.JeiStarter;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client-mods")
class JeiBeeSearchTest {
    @Test
    void jeisSearchFindsAPublishedBeeByItsDesignerNameAndIdButNotByItsOldId() {
        try (ClientHost host = new ClientHost(JeiBeeSearchTest::publishedBee)) {
            host.until("JEI to start", () -> JeiStarter.runtime() != null);
            IngredientFilter search = JeiStarter.runtime().ingredientFilter();
            // The bee's English name comes from the server after JEI indexed its list (on joining).
            search.setFilterText("Garnet Drone");
            host.until("the search to find the bee by its name", () -> !bees(search).isEmpty());
            assertEquals(List.of("custombees:ruby"), bees(search));
            // Its id finds it too; the id it was renamed from is no bee of JEI's list.
            search.setFilterText("custombees:");
            assertEquals(List.of("custombees:ruby"), bees(search));
        }
    }

    private static List<String> bees(IngredientFilter search) {
        return search.getElements().stream().filter(BeeIngredient.class::isInstance)
                .map(bee -> ((BeeIngredient) bee).getBeeType().toString()).toList();
    }

    /** A designer-published bee renamed from custombees:old_ruby, as its pack holds it: the bee, its old id's tombstone, its names. */
    private static void publishedBee(Path world) {
        Map<String, String> files = Map.of(
                "custombees/productivebees/ruby.json", "{\"flowerType\":\"blocks\"}",
                "custombees/productivebees/old_ruby.json", "{\"flowerType\":\"blocks\",\"pbg_migrated_to\":\"custombees:ruby\"}",
                "productivebeesgenesis/bee_designer/index.json",
                "{\"custombees:ruby\":{\"id\":\"custombees:ruby\",\"names\":{\"en_us\":\"Garnet Drone\"}}}");
        MekApiaryTest.pack(world, files);
    }
}
