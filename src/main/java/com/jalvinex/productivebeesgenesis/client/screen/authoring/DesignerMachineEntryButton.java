/*
 * A button row that shows one machine-recipe material (an item, fluid, chemical or energy) with
 * its icon, name, amount and chance, and runs the supplied action when clicked. The constructor
 * decodes the entry's JSON once into an item stack, a fluid stack or a resource output and builds
 * the label from it. renderWidget then draws whichever of these was decoded. fitted() and
 * identityOnly() adjust width and label and return the same button for chaining, and renderDetails
 * supplies the item tooltip that item rows do not get from setTooltip.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

final class DesignerMachineEntryButton extends DesignerTheme.Action {
    private final Component name;
    private Component label;
    /**
     * At most one of item, fluid and resource is set for an entry; rendering checks them in this
     * order and draws the first that is set.
     */
    private ItemStack item = ItemStack.EMPTY;
    private FluidStack fluid = FluidStack.EMPTY;
    private ResourceProductionRecipe.Output resource;

    DesignerMachineEntryButton(int x, int y, int width, BeeDesignerMachineRecipes.Entry entry,
            Runnable action) {
        super(x, y, width, Component.empty(), action);
        setHeight(20);
        // Fallback name is the translated kind; it stays when the kind is none of the four handled
        // ones or the decoded item is empty.
        Component content = Component.translatable("designer.option." + entry.kind());
        // Any runtime failure while decoding replaces the name with the invalid-material text,
        // including a null level, a bad JSON shape or a fluid ingredient that matches nothing.
        try {
            RegistryAccess access = Minecraft.getInstance().level.registryAccess();
            if (entry.kind().equals("item")) {
                item = BeeDesignerMachineRecipes.decodeItem(entry, access);
                content = item.isEmpty() ? content : BeeDesignerClient.itemName(item);
            } else if (entry.kind().equals("fluid")) {
                // The entry's JSON is copied so the forced amount of 1 never leaks into the
                // recipe; only the fluid's identity is used here.
                JsonObject fluidJson = entry.value().deepCopy();
                fluidJson.addProperty("amount", 1);
                fluid = SizedFluidIngredient.FLAT_CODEC.parse(access
                        .createSerializationContext(JsonOps.INSTANCE), fluidJson)
                        .getOrThrow().getFluids()[0];
                content = fluid.getHoverName();
            } else if (entry.kind().equals("chemical") || entry.kind().equals("energy")) {
                // A minimal output with amount "1" is built only so the resource codec produces a
                // key for the name and icon.
                JsonObject output = new JsonObject();
                output.addProperty("kind", entry.kind());
                output.addProperty("amount", "1");
                if (entry.kind().equals("chemical")) {
                    output.addProperty("id", chemicalId(entry.value()));
                } else {
                    output.addProperty("energy_type", "FE");
                }
                resource = ResourceProductionRecipe.Output.CODEC.parse(JsonOps.INSTANCE, output)
                        .getOrThrow();
                content = ResourceVisuals.name(resource.key());
            }
        } catch (RuntimeException exception) {
            content = Component.translatable("designer.machine_invalid_material");
        }
        // Amount comes from the material value and chance from the surrounding node, both
        // defaulting to "1".
        String amount = BeeDesignerDocument.text(entry.value(), entry.amountKey(), "1");
        String chance = BeeDesignerDocument.text(entry.node(), entry.chanceKey(), "1");
        name = content.copy();
        // For example, amount "250" and chance "0.5" give "Water × 250 · 0.5"; the chance suffix
        // is dropped only when the text is exactly "1".
        label = content.copy().append(" × " + amount)
                .append(chance.equals("1") ? "" : " · " + chance);
        setMessage(label);
        // Item rows get their tooltip from renderDetails instead.
        if (item.isEmpty()) setTooltip(Tooltip.create(label));
    }

    void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!item.isEmpty()) {
            // The copy keeps the custom name off the stack the button draws.
            ItemStack stack = item.copy();
            stack.set(DataComponents.CUSTOM_NAME, BeeDesignerClient.itemName(item));
            graphics.renderTooltip(DesignerFonts.body(), stack, mouseX, mouseY);
        }
    }

    Component summary() { return label; }

    DesignerMachineEntryButton fitted() {
        // Width is label width plus 34, clamped to 104..300 and never wider than the current
        // width; a 50px label gives max(104, 84) = 104.
        setWidth(Math.min(getWidth(), Math.max(104,
                Math.min(300, DesignerFonts.body().width(label) + 34))));
        return this;
    }

    DesignerMachineEntryButton identityOnly() {
        // Drops the amount and chance suffix, leaving only the material name.
        label = name;
        setMessage(label);
        if (item.isEmpty()) setTooltip(Tooltip.create(label));
        return this;
    }

    /**
     * Depth-first search: a primitive "chemical" field at this level wins; otherwise nested values
     * are searched in order and the first non-empty result returns; arrays and primitives give "".
     */
    private static String chemicalId(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            if (object.has("chemical") && object.get("chemical").isJsonPrimitive()) {
                return object.get("chemical").getAsString();
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                String found = chemicalId(entry.getValue());
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        DesignerTheme.panel(graphics, isHoveredOrFocused() ? "button_hover" : "input",
                getX(), getY(), getWidth(), 20);
        // The icon sits 2px inside the frame and the text starts at x+23, cut to width-26 so it
        // never overlaps the icon.
        if (!item.isEmpty()) graphics.renderItem(item, getX() + 2, getY() + 2);
        else if (!fluid.isEmpty()) DesignerResourceButton.drawFluid(graphics, fluid, getX() + 2, getY() + 2);
        else if (resource != null) {
            graphics.pose().pushPose();
            graphics.pose().translate(getX() + 2, getY() + 2, 0);
            ResourceVisuals.draw(graphics, resource.key());
            graphics.pose().popPose();
        }
        Font font = DesignerFonts.body();
        graphics.drawString(font, font.plainSubstrByWidth(label.getString(), getWidth() - 26),
                getX() + 23, getY() + 6, DesignerFormScreen.FOREGROUND, false);
    }
}
