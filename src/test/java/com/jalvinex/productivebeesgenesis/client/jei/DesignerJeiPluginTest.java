/*
 * Saves a designer draft with one machine recipe to disk, then opens it through the designer's
 * menus and checks how JEI treats the resulting form screen. It checks the GUI bounds and the
 * extra area JEI reads from the screen, the drop targets JEI offers for an item and for a fluid,
 * and the recipe lookup the form's "View in JEI" button asks for. The steps must run in this
 * order, because each click needs the screen that the previous wait confirmed.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.option;
import static com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost.tr;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDrafts;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerScreen;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerFormScreen;

import java.io.IOException;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("client-mods")
class DesignerJeiPluginTest {
    /**
     * One id serves as the draft's bee, the catalog entry to click and the spawn egg that JEI's
     * focus is compared against.
     */
    private static final String BEE = "custombees:jei_bee";

    @Test
    void jeiLaysOutAroundTheDesignerFormTakesDropsAndShowsTheRecipeOutput() throws IOException {
        try (DesignerClientHost host = new DesignerClientHost()) {
            host.until("JEI to start", () -> JeiStarter.runtime() != null);
            JeiRuntime jei = JeiStarter.runtime();
            // A draft with one machine recipe: a honey bottle in, the bee's spawn egg out.
            JsonObject draft = BeeDesignerDocument.create(BEE);
            String recipeId = "custombees:bee_designer/jei_bee/machine/1";
            draft.getAsJsonObject("recipes").add(recipeId, BeeDesignerMachineRecipes.create(BeeDesignerMachineRecipes.Host.MMR,
                    "modular_machinery_reborn:machine_recipe", "modular_machinery_reborn:hive", BEE));
            BeeDesignerDrafts.save(host.gameDir().resolve("bee-designer"), draft);

            host.useItem();
            host.untilShown(tr("new"));
            host.click(tr("catalog_drafts"));
            host.until("the draft", () -> host.find(BEE).isPresent());
            host.until(DesignerFormScreen.class);
            host.click(BEE);
            host.until(BeeDesignerScreen.class);
            host.untilShown("#E8BC39");
            host.click(option("acquisition"));
            host.click(tr("edit_entry"));
            // The view_jei button appearing marks the machine recipe's entry editor as open, and
            // only then is the form captured.
            host.until("the machine recipe", () -> host.find(tr("view_jei")).isPresent());
            DesignerFormScreen form = host.until(DesignerFormScreen.class);

            // JEI places its overlay beside the editor frame and keeps off the item tray.
            IGuiProperties gui = jei.guiProperties(form);
            assertNotNull(gui, host.describe());
            // JEI's GUI rectangle must match the editor frame exactly; both sides are compared as
            // [x, y, width, height] lists.
            assertEquals(bounds(form.editorBounds()), List.of(gui.guiLeft(), gui.guiTop(), gui.guiXSize(), gui.guiYSize()));
            // A non-zero width keeps the next assertion from passing on an empty tray rectangle.
            assertTrue(form.inventoryBounds().getWidth() > 0, host.describe());
            // JEI must see exactly one extra area, and it must be the item tray.
            assertEquals(List.of(bounds(form.inventoryBounds())), jei.extraAreas().stream().map(DesignerJeiPluginTest::bounds).toList());

            // A copper ingot dragged out of JEI drops on the item entry in view (the input), not a fluid.
            var targets = jei.ghostTargets(form, VanillaTypes.ITEM_STACK, new ItemStack(Items.COPPER_INGOT));
            // Exactly one drop target must exist for an item, the entry in view. The fluid query
            // on the next line must find none.
            assertEquals(1, targets.size(), targets.toString());
            assertTrue(jei.ghostTargets(form, NeoForgeTypes.FLUID_STACK, new FluidStack(Fluids.WATER, 1000)).isEmpty());
            // Accepting the stack through the target replaces the honey bottle input. The
            // following two checks see the copper ingot shown and the honey bottle gone.
            targets.getFirst().accept(new ItemStack(Items.COPPER_INGOT));
            host.untilShown(Items.COPPER_INGOT.getDescriptionId());
            assertFalse(host.shown(Items.HONEY_BOTTLE.getDescription().getString()), host.describe());

            // "View in JEI" opens JEI's recipes of the recipe's item output, the bee's spawn egg.
            host.click(tr("view_jei"));
            // The absence of the unavailable message shows that the click reached JEI rather than
            // falling back.
            assertFalse(host.shown(tr("jei_unavailable")), host.describe());
            // Takes the first focus of the latest show request and casts it to read its role and
            // ingredient.
            var focus = (JeiRuntime.Focus<?>) jei.shown().getLast().getFirst();
            assertEquals(RecipeIngredientRole.OUTPUT, focus.role());
            // ItemStack.matches compares item, count and components, so the egg must carry the
            // same bee data as BeeDesignerEggs builds.
            assertTrue(ItemStack.matches(BeeDesignerEggs.egg(BEE), (ItemStack) focus.ingredient()), focus.toString());
        }
    }

    /**
     * Flattens a Rect2i to [x, y, width, height] so that rectangles compare as lists and print
     * readably in failures.
     */
    private static List<Integer> bounds(Rect2i area) {
        return List.of(area.getX(), area.getY(), area.getWidth(), area.getHeight());
    }
}
