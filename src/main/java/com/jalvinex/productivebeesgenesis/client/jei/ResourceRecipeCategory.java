/*
 * Lays out and draws a JEI category for resource recipes, with one instance per mode. Centrifuging
 * shows an item input, and production shows the bee as its input. setRecipe places the input and
 * output slots, turning each output into a ResourceIngredient in a grid four columns wide. draw
 * paints the bee name, the time, amount labels on the same grid and a footer. The recipe's block
 * flag selects 4 portions instead of 1 and a separate name prefix.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeView;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory;

import java.math.BigDecimal;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ResourceRecipeCategory implements IRecipeCategory<ResourceJeiRecipe> {
    /**
     * Chooses the recipe type, title key and input slot, and whether the processing time is drawn.
     */
    private final boolean centrifuging;
    private final IDrawable icon;

    public ResourceRecipeCategory(IGuiHelper helper, boolean centrifuging, ItemStack icon) {
        this.centrifuging = centrifuging;
        this.icon = helper.createDrawableIngredient(VanillaTypes.ITEM_STACK, icon);
    }

    public RecipeType<ResourceJeiRecipe> getRecipeType() {
        return centrifuging ? ResourceJeiPlugin.CENTRIFUGING : ResourceJeiPlugin.PRODUCTION;
    }

    public Component getTitle() {
        return Component.translatable("jei.productivebeesgenesis.resource_"
                + (centrifuging ? "centrifuging" : "production"));
    }

    /**
     * Slot and text coordinates below assume this 176 by 144 canvas.
     */
    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 144;
    }

    public IDrawable getIcon() {
        return icon;
    }

    public ResourceLocation getRegistryName(ResourceJeiRecipe recipe) {
        // Prefixes the path so both variants of one recipe get distinct names: an id ns:foo
        // becomes ns:resource_single/foo or ns:resource_block/foo.
        return recipe.recipe().id().withPrefix(recipe.block() ? "resource_block/" : "resource_single/");
    }

    public void setRecipe(IRecipeLayoutBuilder builder, ResourceJeiRecipe value, IFocusGroup focuses) {
        ResourceRecipeView recipe = value.recipe();
        if (centrifuging) {
            // A centrifuge recipe is built from the view only to get its input stack, whose form
            // depends on the block flag.
            ItemStack input = new ResourceCentrifugeRecipe(
                    recipe.bee(), recipe.outputs(), recipe.processingTime()).input(value.block());
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.INPUT, 8, 38)
                    .addItemStack(input).setStandardSlotBackground();
            if (recipe.includePbOutputs()) {
                slot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable(
                        "jei.productivebeesgenesis.resource_includes_pb")));
            }
        } else {
            // Looks the bee up by its id string; when the bee or the bee ingredient type is
            // missing, no input slot is added and only the outputs show.
            BeeIngredient ingredient = BeeIngredientFactory.getOrCreateList()
                    .get(recipe.bee().toString());
            Object type = PbCompatRefs.getBeeIngredientType();
            if (ingredient != null && type instanceof IIngredientType<?> ingredientType) {
                addBee(builder, (IIngredientType<BeeIngredient>) ingredientType, ingredient);
            }
        }
        for (int index = 0; index < recipe.outputs().size(); index++) {
            ResourceProductionRecipe.Output output = recipe.outputs().get(index);
            // Outputs fill a grid four wide: index 5 gives column 1, row 1, so its slot sits at x
            // 52 + 30 = 82, y 28 + 24 = 52.
            int column = index % 4;
            int row = index / 4;
            // Each slot holds the output at the recipe's portion count, and its tooltip shows the
            // chance as a percentage. For example, 0.125 times 100 gives 12.500, then 12.5.
            // toPlainString matters for 1.0, which strips to 1E+2 but prints as 100.
            builder.addSlot(RecipeIngredientRole.OUTPUT, 52 + column * 30, 28 + row * 24)
                    .addIngredient(ResourceIngredient.TYPE, new ResourceIngredient(
                            output.key(), output.exactAmount(), value.portions()))
                    .setStandardSlotBackground()
                    .setSlotName("resource_" + index)
                    .addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable(
                            "jei.productivebeesgenesis.resource_chance",
                            BigDecimal.valueOf(output.chance()).multiply(BigDecimal.valueOf(100))
                                    .stripTrailingZeros().toPlainString())));
        }
    }

    private static void addBee(IRecipeLayoutBuilder builder, IIngredientType<?> type,
                               BeeIngredient ingredient) {
        // Places the bee as the input at (4, 30); production layouts have no other input slot.
        builder.addSlot(RecipeIngredientRole.INPUT, 4, 30)
                .addIngredient((IIngredientType<BeeIngredient>) type, ingredient);
    }

    public void draw(ResourceJeiRecipe value, IRecipeSlotsView slots, GuiGraphics graphics,
                     double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        // The entity name needs a client level, so a placeholder key is used when there is no
        // level or no known bee.
        BeeIngredient ingredient = BeeIngredientFactory.getOrCreateList()
                .get(value.recipe().bee().toString());
        Component bee = ingredient == null || Minecraft.getInstance().level == null
                ? Component.translatable("jei.productivebeesgenesis.resource_unknown_bee")
                : ingredient.getCachedEntity(Minecraft.getInstance().level).getName();
        // When the chosen name is a translation key missing from the current language, the raw bee
        // id is shown instead.
        if (bee.getContents() instanceof TranslatableContents contents
                && !Language.getInstance().has(contents.getKey())) {
            bee = Component.literal(value.recipe().bee().toString());
        }
        // Cut to 174 pixels so text starting at x 1 stays inside the 176-wide canvas.
        graphics.drawString(font, font.substrByWidth(bee, 174).getString(), 1, 2, 0xFF404040, false);
        if (centrifuging) {
            graphics.drawString(font, Component.translatable(
                    "jei.productivebeesgenesis.resource_time", value.recipe().processingTime()),
                    1, 14, 0xFF606060, false);
        }
        // The arrow sits between the input slot and the first output column.
        graphics.drawString(font, "->", 30, 42, 0xFF606060, false);
        for (int index = 0; index < value.recipe().outputs().size(); index++) {
            ResourceProductionRecipe.Output output = value.recipe().outputs().get(index);
            String quantity = ResourceVisuals.amount(output.key(), output.exactAmount(), value.portions());
            // Labels share the slot grid but sit 17 pixels lower. Anything wider than 28 pixels
            // would spill into the next 30-pixel column, so it becomes an ellipsis.
            if (font.width(quantity) > 28) {
                quantity = "...";
            }
            graphics.drawString(font, quantity, 52 + index % 4 * 30, 45 + index / 4 * 24,
                    0xFF404040, false);
        }
        // The footer line says whether amounts are for four rolls or the base amount.
        graphics.drawString(font, font.substrByWidth(Component.translatable(value.block()
                ? "jei.productivebeesgenesis.resource_four_rolls"
                : "jei.productivebeesgenesis.resource_base_amount"), 174).getString(),
                1, 128, 0xFF606060, false);
    }
}
