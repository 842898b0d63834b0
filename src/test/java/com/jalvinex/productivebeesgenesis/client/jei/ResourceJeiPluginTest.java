/*
 * Two JEI checks against a running client. The first waits for the resource recipes the plugin
 * adds once the server's catalog arrives. It then checks the centrifuging recipe's two views, its
 * resource slot, JEI's resource ingredient list and which machine items JEI shows as catalysts.
 * The second writes a datapack with a bee whose flower is water in a container, plus a plain bee,
 * and checks that the flowering category gains a requirement slot only for the first.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.ApiaryRegistrar;
import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeContainerRegistrar;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe;
import cy.jdkdigital.productivebees.compat.jei.BeeFloweringRecipeCategory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;


@Tag("client-mods")
class ResourceJeiPluginTest {
    @Test
    void jeiListsTheResourceRecipesTheServerSyncedWithTheMachinesAsCatalysts() {
        try (ClientHost host = new ClientHost(ClientHost::energyRecipe)) {
            // JEI starts as the client joins; the server's catalog arrives after and the plugin adds its recipes.
            host.until("JEI to list the resource recipes", () -> JeiStarter.runtime() != null
                    && !JeiStarter.runtime().recipes(ResourceJeiPlugin.CENTRIFUGING).isEmpty());
            JeiRuntime jei = JeiStarter.runtime();

            // The one centrifuging recipe shows for a single comb and for a comb block (four rolls).
            List<ResourceJeiRecipe> recipes = jei.recipes(ResourceJeiPlugin.CENTRIFUGING);
            // The one recipe appears twice, first for a single comb (block false) and then for a
            // comb block (block true).
            assertEquals(List.of(false, true), recipes.stream().map(ResourceJeiRecipe::block).toList());
            assertEquals(ResourceLocation.parse("productivebees:stone"), recipes.getFirst().recipe().bee());
            var block = jei.layout(ResourceJeiPlugin.CENTRIFUGING, recipes.get(1));
            // The block view's first resource slot holds a single FE ingredient whose last
            // argument is 4, the four rolls of a comb block.
            assertEquals(List.of(new ResourceIngredient(ResourceTypes.FE, 5000, 4)),
                    block.slot("resource_0").orElseThrow().ingredients());
            assertEquals(1, block.slots(RecipeIngredientRole.INPUT).size());
            // The production category has no recipes with this catalog, yet its catalyst is still
            // registered, as checked at the end.
            assertTrue(jei.recipes(ResourceJeiPlugin.PRODUCTION).isEmpty());
            // JEI's resource ingredient list holds exactly one entry, an FE ingredient built with
            // 1 and 1.
            assertEquals(List.of(new ResourceIngredient(ResourceTypes.FE, 1, 1)), jei.ingredients(ResourceIngredient.TYPE));

            // Every centrifuge (single and factories) catalyses centrifuging, the apiary production.
            List<Item> centrifuges = jei.catalysts(ResourceJeiPlugin.CENTRIFUGING).stream().map(ItemStack::getItem).toList();
            // The single centrifuge and every factory item must be among the centrifuging
            // catalysts, and other catalysts may also be present.
            assertTrue(centrifuges.contains(MekCentrifugeContainerRegistrar.MEK_CENTRIFUGE_ITEM.get()), centrifuges.toString());
            MekCentrifugeContainerRegistrar.MEK_CENTRIFUGE_FACTORY_ITEMS.values()
                    .forEach(item -> assertTrue(centrifuges.contains(item.get()), centrifuges.toString()));
            // The production category has exactly one catalyst, the apiary item.
            assertEquals(List.of(ApiaryRegistrar.MEK_APIARY_ITEM.get()),
                    jei.catalysts(ResourceJeiPlugin.PRODUCTION).stream().map(ItemStack::getItem).toList());
        }
    }

    @Test
    void theBeeModsFloweringCategoryShowsAContainerFlowerBeesRequirement() {
        try (ClientHost host = new ClientHost(ResourceJeiPluginTest::rainBee)) {
            host.until("JEI to start", () -> JeiStarter.runtime() != null);
            JeiRuntime jei = JeiStarter.runtime();
            BeeFloweringRecipe rain = flowering(jei, "test:rain_bee");
            var layout = jei.layout(BeeFloweringRecipeCategory.TYPE, rain);

            var requirement = layout.slot("container_requirement").orElseThrow();
            // RENDER_ONLY means the requirement is drawn in the layout but does not take part as
            // an input or output of the recipe.
            assertEquals(RecipeIngredientRole.RENDER_ONLY, requirement.role());
            assertEquals(Items.PAPER, ((ItemStack) requirement.ingredients().getFirst()).getItem());
            // The requirement slot's tooltip must have exactly four lines.
            assertEquals(4, requirement.tooltip().size(), requirement.tooltip().toString());
            assertEquals(List.of(rain.bee()), layout.slot("source").orElseThrow().ingredients());

            // A bee without one keeps the category's own layout.
            var stone = jei.layout(BeeFloweringRecipeCategory.TYPE, flowering(jei, "test:plain_bee"));
            // The plain bee gets no requirement slot and keeps only the category's one slot.
            assertTrue(stone.slot("container_requirement").isEmpty());
            assertEquals(1, stone.slots().size());
        }
    }

    /**
     * Finds a bee's flowering recipe by its type id; orElseThrow fails the test if JEI does not
     * list that bee.
     */
    private static BeeFloweringRecipe flowering(JeiRuntime jei, String bee) {
        return jei.recipes(BeeFloweringRecipeCategory.TYPE).stream()
                .filter(recipe -> recipe.bee().getBeeType().toString().equals(bee)).findFirst().orElseThrow();
    }

    /** A bee whose flower is a bucket's worth of water in a container, and a plain one. */
    private static void rainBee(Path world) {
        try {
            // Traced: pack is world/datapacks/rain/data/test/productivebees, and three getParent
            // calls climb to world/datapacks/rain, the pack root where pack.mcmeta belongs.
            Path pack = Files.createDirectories(world.resolve("datapacks/rain/data/test/productivebees"));
            Files.writeString(pack.getParent().getParent().getParent().resolve("pack.mcmeta"),
                    "{\"pack\":{\"pack_format\":48,\"description\":\"rain\"}}");
            Files.writeString(pack.resolve("rain_bee.json"), """
                    {"flowerType": "blocks", "flowerResource": {"kind": "fluid", "id": "minecraft:water", "amount": "1000"}}""");
            Files.writeString(pack.resolve("plain_bee.json"), "{\"flowerType\": \"blocks\"}");
        } catch (IOException exception) {
            // Rethrown unchecked because rainBee declares no checked exceptions.
            throw new UncheckedIOException(exception);
        }
    }
}
