/*
 * A button that shows one production output, either a fluid or a resource, read from JSON, with a
 * 16 px icon and a text label. refreshDisplay re-parses the JSON only when its content, the global
 * recipe version or the client language has changed. fitted and every render call it, so edits to
 * the shared JSON show up on the next frame. When parsing fails, the label falls back to plain
 * text built from the JSON's kind and id or fluid fields.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

final class DesignerResourceButton extends DesignerTheme.Action {
    private final JsonObject output;
    private final boolean fluid;
    /**
     * A deep copy of the last JSON that was parsed, so that in-place edits to output are caught by
     * equals.
     */
    private JsonObject observed;
    private long recipeVersion;
    private Language language;
    private FluidStack fluidStack = FluidStack.EMPTY;
    private ResourceProductionRecipe.Output resource;
    private Component label = Component.empty();

    DesignerResourceButton(int x, int y, int width, JsonObject output, boolean fluid, Runnable action) {
        super(x, y, width, Component.empty(), action);
        setHeight(20);
        this.output = output;
        this.fluid = fluid;
    }

    DesignerResourceButton fitted() {
        refreshDisplay();
        // Width is the label width plus 38, clamped to 104..260 and never wider than the given
        // width. A label 150 px wide gives 188, and one 20 px wide gives 104.
        setWidth(Math.min(getWidth(), Math.max(104, Math.min(260, DesignerFonts.body().width(label) + 38))));
        return this;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A 20 px background, then an 18 px slot inset by 1. The icon is drawn 16 px square, inset
        // by 2.
        DesignerTheme.panel(graphics, isHoveredOrFocused() ? "button_hover" : "input", getX(), getY(), getWidth(), 20);
        DesignerTheme.panel(graphics, "slot", getX() + 1, getY() + 1, 18, 18);
        refreshDisplay();
        if (!fluidStack.isEmpty()) {
            drawFluid(graphics, fluidStack, getX() + 2, getY() + 2);
        } else if (resource != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(getX() + 2, getY() + 2, 0F);
            ResourceVisuals.draw(graphics, resource.key());
            graphics.pose().popPose();
        }
        // The label starts at x + 24 and is cut to width - 28 so it stays inside the button.
        graphics.drawString(DesignerFonts.body(), DesignerFonts.body().plainSubstrByWidth(
            label.getString(), getWidth() - 28), getX() + 24, getY() + 6, DesignerFormScreen.FOREGROUND, false);
    }

    private void refreshDisplay() {
        long recipes = ProductiveBeesGenesis.RECIPE_VERSION.get();
        Language currentLanguage = Language.getInstance();
        if (output.equals(observed) && recipeVersion == recipes && language == currentLanguage) return;
        observed = output.deepCopy();
        recipeVersion = recipes;
        language = currentLanguage;
        fluidStack = FluidStack.EMPTY;
        resource = null;
        try {
            if (fluid) {
                // Fluid parsing uses the current level's registry access. Any RuntimeException
                // thrown here, including when there is no level or the ingredient lists no fluids,
                // falls through to the catch.
                var ingredient = SizedFluidIngredient.FLAT_CODEC.parse(
                    Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE), output).getOrThrow();
                fluidStack = ingredient.getFluids()[0];
                // The label is the fluid's name and its amount, for example "Water · 1000 mB".
                label = fluidStack.getHoverName().copy().append(" · " + fluidStack.getAmount() + " mB");
            } else {
                resource = ResourceProductionRecipe.Output.CODEC.parse(JsonOps.INSTANCE, output).getOrThrow();
                label = ResourceVisuals.name(resource.key()).copy()
                    .append(" · ").append(ResourceVisuals.quantity(resource.key(), resource.exactAmount(), 1));
            }
        } catch (RuntimeException ignored) {
            fluidStack = FluidStack.EMPTY;
            resource = null;
            // The fallback text joins kind (defaulting to "fluid" or "?") with id, falling back to
            // the fluid field.
            label = Component.literal(BeeDesignerDocument.text(output, "kind", fluid ? "fluid" : "?")
                + " · " + BeeDesignerDocument.text(output, "id", BeeDesignerDocument.text(output, "fluid", "")));
        }
        // The message and tooltip always match the newest label, including the fallback.
        setMessage(label);
        setTooltip(Tooltip.create(label));
    }

    static void drawFluid(GuiGraphics graphics, FluidStack stack, int x, int y) {
        var extensions = IClientFluidTypeExtensions.of(stack.getFluid());
        ResourceLocation texture = extensions.getStillTexture(stack);
        // A fluid with no still texture draws no icon.
        if (texture == null) return;
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
        int color = extensions.getTintColor(stack);
        // The tint's RGB bytes become float colour channels with alpha forced to 1. The colour is
        // reset to white after the blit so later drawing is not tinted.
        graphics.setColor((color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, 1F);
        graphics.blit(x, y, 0, 16, 16, sprite);
        graphics.setColor(1F, 1F, 1F, 1F);
    }
}
