/*
 * Looks up the bee data for a flowering recipe's bee type and turns it into a container
 * requirement. When one exists, it lays out a JEI recipe with the bee as an input slot and a
 * render-only requirement icon that carries extra tooltip lines. The icon is an AE2 cell only when
 * AE2 is loaded and a client level exists, and paper otherwise. The AE2 display class is called
 * only inside that guarded branch.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.apiary.ContainerFlower;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ContainerFlowerDisplay;

import cy.jdkdigital.productivebees.common.recipe.BeeFloweringRecipe;
import cy.jdkdigital.productivebees.compat.jei.ProductiveBeesJeiPlugin;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.fml.ModList;

/**
 * Builds recipe widgets and tooltips without constructing AE2 on flower-only installs.
 */
public final class ContainerFlowerJei {
    /**
     * Draws the stack at the slot's origin and gives it one fixed title line as its tooltip. The
     * requirement details are added by the slot's rich tooltip callback instead.
     */
    private static final IIngredientRenderer<ItemStack> CONTAINER_ICON = new IIngredientRenderer<>() {
        @Override
        public void render(GuiGraphics graphics, ItemStack ingredient) {
            graphics.renderItem(ingredient, 0, 0);
        }

        @Override
        public java.util.List<Component> getTooltip(ItemStack ingredient, TooltipFlag tooltipFlag) {
            return java.util.List.of(Component.translatable("jei.productivebeesgenesis.container_flower.title"));
        }
    };

    private ContainerFlowerJei() {}

    /**
     * Returns null when no bee data is registered for the recipe's bee type; otherwise it returns
     * whatever the requirement parser builds from that data.
     */
    public static ContainerFlower requirement(BeeFloweringRecipe recipe) {
        CompoundTag bee = BeeReloadListener.INSTANCE.getData(recipe.bee().getBeeType());
        return bee == null ? null : ContainerFlower.fromData(bee);
    }

    /**
     * Returns false and adds no slots when there is no requirement. It returns true only after
     * both the bee slot and the requirement slot are added.
     */
    public static boolean setRecipe(IRecipeLayoutBuilder builder, BeeFloweringRecipe recipe) {
        ContainerFlower requirement = requirement(recipe);
        if (requirement == null) {
            return false;
        }

        builder.addSlot(RecipeIngredientRole.INPUT, 29, 12)
                .addIngredient(ProductiveBeesJeiPlugin.BEE_INGREDIENT, recipe.bee())
                .setSlotName("source");

        builder.addSlot(RecipeIngredientRole.RENDER_ONLY, 26, 51)
                .addItemStack(display(requirement))
                .setSlotName("container_requirement")
                .setCustomRenderer(VanillaTypes.ITEM_STACK, CONTAINER_ICON)
                .addRichTooltipCallback((view, tooltip) -> {
                    tooltip.add(requirement.description());
                    tooltip.add(Component.translatable("jei.productivebeesgenesis.container_flower.single"));
                    tooltip.add(Component.translatable("jei.productivebeesgenesis.container_flower.feeder"));
                });
        return true;
    }

    private static ItemStack display(ContainerFlower requirement) {
        // Without a client level there is no registry access to build the cell with, so paper is
        // shown even if AE2 is loaded.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level != null && ModList.get().isLoaded("ae2")) {
            return Ae2ContainerFlowerDisplay.cell(requirement, level.registryAccess());
        }
        return new ItemStack(Items.PAPER);
    }
}
