/*
 * Converts item, fluid and chemical stacks into JSON selection objects tagged with a "kind", and
 * reads them back, then turns those selections into recipe and bee-rule fragments such as
 * ingredients, outputs, bottler fluids and flower fields. Item and fluid stacks are encoded with
 * their codecs through the registry-aware serialization context of the given provider, and they
 * are reset to count or amount 1 on both encode and decode, so a selection records identity and
 * components but not quantity. Chemicals are kept as a registry id only. Bad input surfaces as
 * IllegalArgumentException or as the exception thrown by a codec's getOrThrow.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public final class BeeDesignerSelections {
    private BeeDesignerSelections() {
    }

    /**
     * Picks the encoder by runtime type; null and every type other than the three stack classes
     * throw.
     */
    public static JsonObject selection(Object object, HolderLookup.Provider registries) {
        return switch (object) {
            case ItemStack stack -> item(stack, registries);
            case FluidStack fluid -> fluid(fluid, registries);
            case ChemicalStack chemical -> chemical(chemical);
            case null, default -> throw new IllegalArgumentException("Unsupported selection");
        };
    }

    public static JsonObject item(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty item selection");
        // The count is forced to 1 so that quantity never becomes part of the selection, while
        // data components stay in the encoded stack.
        var encoded = ItemStack.CODEC.encodeStart(
                        registries.createSerializationContext(JsonOps.INSTANCE), stack.copyWithCount(1))
                .getOrThrow();
        var json = new JsonObject();
        json.addProperty("kind", "item");
        json.add("stack", encoded);
        return json;
    }

    public static JsonObject fluid(FluidStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty fluid selection");
        var encoded = FluidStack.CODEC.encodeStart(
                        registries.createSerializationContext(JsonOps.INSTANCE), stack.copyWithAmount(1))
                .getOrThrow();
        var json = new JsonObject();
        json.addProperty("kind", "fluid");
        json.add("stack", encoded);
        return json;
    }

    /**
     * Only the registry id is stored, so the chemical amount of the stack is dropped.
     */
    public static JsonObject chemical(ChemicalStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty chemical selection");
        var json = new JsonObject();
        json.addProperty("kind", "chemical");
        json.addProperty("id",
                MekanismAPI.CHEMICAL_REGISTRY.getKey(stack.getChemical()).toString());
        return json;
    }

    /**
     * The kind is checked before parsing, and the parsed stack is reset to count 1 even if the
     * stored JSON carries a larger count.
     */
    public static ItemStack item(JsonObject selection, HolderLookup.Provider registries) {
        requireKind(selection, "item");
        var stack = ItemStack.CODEC
                .parse(registries.createSerializationContext(JsonOps.INSTANCE),
                        selection.get("stack"))
                .getOrThrow();
        return stack.copyWithCount(1);
    }

    public static FluidStack fluid(JsonObject selection, HolderLookup.Provider registries) {
        requireKind(selection, "fluid");
        var stack = FluidStack.CODEC
                .parse(registries.createSerializationContext(JsonOps.INSTANCE),
                        selection.get("stack"))
                .getOrThrow();
        return stack.copyWithAmount(1);
    }

    /**
     * Any component patch is rejected because a bare registry id cannot carry components; the
     * exception message is passed on unchanged.
     */
    public static String plainItemId(ItemStack stack) {
        if (stack.isEmpty() || !stack.getComponentsPatch().isEmpty())
            throw new IllegalArgumentException("designer.error.flower_components");
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public static String plainFluidId(JsonObject selection, HolderLookup.Provider registries) {
        var fluid = fluid(selection, registries);
        if (fluid.isEmpty() || !fluid.getComponentsPatch().isEmpty())
            throw new IllegalArgumentException("designer.error.flower_components");
        return BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString();
    }

    /**
     * The existing object is deep-copied so the caller's JSON is left unchanged, and "tag" is
     * removed so the fluid id becomes the only match. An amount of 250 is added only when none is
     * present, so {"tag":…,"amount":1000} becomes {"fluid":id,"amount":1000}.
     */
    public static JsonObject bottlerFluid(JsonObject selection, JsonObject existing, HolderLookup.Provider registries) {
        var id = plainFluidId(selection, registries);
        var result = existing == null ? new JsonObject() : existing.deepCopy();
        result.remove("tag");
        result.addProperty("fluid", id);
        if (!result.has("amount")) result.addProperty("amount", 250);
        return result;
    }

    public static JsonElement ingredient(
            JsonObject selection, HolderLookup.Provider registries, boolean exact) {
        var stack = item(selection, registries);
        // Without exact matching only the item type survives, so stacks with components must use
        // exact mode or their components would be silently lost.
        if (!exact && !stack.getComponentsPatch().isEmpty()) {
            throw new IllegalArgumentException(
                    "Component-bearing materials require exact matching");
        }
        // Exact mode builds a strict DataComponentIngredient from the stack's components, and
        // loose mode matches the item alone.
        var ingredient = exact
                ? DataComponentIngredient.of(true, stack)
                : Ingredient.of(stack.getItem());
        return Ingredient.CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), ingredient)
                .getOrThrow();
    }

    public static JsonObject itemOutput(
            JsonObject selection, HolderLookup.Provider registries, int min, int max, double chance) {
        // Requires 1 <= min <= max <= 536,870,911; for example min 2 with max 1 is rejected, as is
        // min 0.
        if (min < 1 || max < min || max > 536_870_911)
            throw new IllegalArgumentException("Invalid item output range");
        probability(chance);
        var result = new JsonObject();
        // Outputs always use an exact ingredient, so any components of the selected item are kept.
        result.add("item", ingredient(selection, registries, true));
        result.addProperty("min", min);
        result.addProperty("max", max);
        result.addProperty("chance", chance);
        return result;
    }

    public static JsonElement fluidOutput(
            JsonObject selection, HolderLookup.Provider registries, int amount) {
        if (amount < 1 || amount > 536_870_911)
            throw new IllegalArgumentException("Invalid fluid output amount");
        var fluid = fluid(selection, registries);
        // Components are rejected because the flat sized-fluid encoding used below stores only the
        // fluid and its amount.
        if (!fluid.getComponentsPatch().isEmpty())
            throw new IllegalArgumentException(
                    "PB fluid output does not preserve fluid components; use an exact AE fluid key");
        // The amount comes from copyWithAmount on the normalized stack, so a selection of amount 1
        // yields the requested amount.
        return SizedFluidIngredient.FLAT_CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE),
                        SizedFluidIngredient.of(
                                fluid.copyWithAmount(amount)))
                .getOrThrow();
    }

    /**
     * The amount is stored as the given string, and the chance is not range-checked here; both are
     * checked only by the Output codec in resourceOutput.
     */
    public static JsonObject chemicalOutput(JsonObject selection, String amount, double chance) {
        requireKind(selection, "chemical");
        var result = new JsonObject();
        result.addProperty("kind", "chemical");
        result.add("id", selection.get("id"));
        result.addProperty("amount", amount);
        result.addProperty("chance", chance);
        return resourceOutput(result);
    }

    public static JsonObject resourceOutput(JsonObject output) {
        // The parse only validates and its result is discarded; the deep copy keeps later edits to
        // the returned object away from the input.
        ResourceProductionRecipe.Output.CODEC.parse(JsonOps.INSTANCE, output).getOrThrow();
        return output.deepCopy();
    }

    /**
     * Every kind branch first builds its fields in a separate object, so a failed check throws
     * before the rule is touched. Only after that are all flower-related fields cleared and the
     * new ones copied in. This leaves exactly one flower setting and also drops flowerTag,
     * flowerType, inverseFlower and postPollination.
     */
    public static void flower(
            JsonObject rule, JsonObject selection, boolean container, HolderLookup.Provider registries) {
        var kind = selection.get("kind").getAsString();
        var updates = new JsonObject();
        if (kind.equals("item")) {
            var stack = item(selection, registries);
            if (!stack.getComponentsPatch().isEmpty())
                throw new IllegalArgumentException(
                        "PB item and block flowers match registry identity, not item components");
            // For a container, the item has to be a BlockItem and its block id is stored as
            // flowerBlock instead of flowerItem.
            if (container) {
                if (!(stack.getItem() instanceof BlockItem blockItem))
                    throw new IllegalArgumentException("Selected item is not a block");
                updates.addProperty("flowerBlock",
                        BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).toString());
            } else {
                updates.addProperty("flowerItem",
                        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        } else if (kind.equals("fluid")) {
            var stack = fluid(selection, registries);
            if (!stack.getComponentsPatch().isEmpty())
                throw new IllegalArgumentException(
                        "PB fluid flowers match registry identity, not fluid components");
            updates.addProperty("flowerFluid",
                    BuiltInRegistries.FLUID.getKey(stack.getFluid()).toString());
        } else if (kind.equals("chemical")) {
            // Reuses chemicalOutput so the id is validated by the Output codec with amount "1" and
            // chance 1, and then strips the chance, which a flower does not use.
            var resource = chemicalOutput(selection, "1", 1D);
            resource.remove("chance");
            updates.add("flowerResource", resource);
        } else if (kind.equals("block")) {
            var id = ResourceLocation.parse(selection.get("id").getAsString());
            // Air is rejected even though it is a registered block id.
            if (!BuiltInRegistries.BLOCK.containsKey(id)
                    || BuiltInRegistries.BLOCK.get(id) == Blocks.AIR)
                throw new IllegalArgumentException("Unknown flower block");
            updates.addProperty("flowerBlock", id.toString());
        } else {
            throw new IllegalArgumentException("Unsupported flower selection: " + kind);
        }
        // Clear every previous flower setting before applying the new one
        for (var field : new String[]{"flowerItem", "flowerBlock", "flowerFluid", "flowerTag",
                "flowerResource", "flowerType", "inverseFlower", "postPollination"}) rule.remove(field);
        updates.entrySet().forEach(entry -> rule.add(entry.getKey(), entry.getValue()));
    }

    private static void probability(double chance) {
        // Double.isFinite rules out NaN and infinities before the range check, because every
        // comparison with NaN is false.
        if (!Double.isFinite(chance) || chance < 0D || chance > 1D) {
            throw new IllegalArgumentException("Chance must be finite and in [0, 1]");
        }
    }

    private static void requireKind(JsonObject selection, String kind) {
        // A missing "kind" falls back to the empty string, so the check fails instead of throwing
        // a null error.
        if (!kind.equals(BeeDesignerDocument.text(selection, "kind", "")))
            throw new IllegalArgumentException("Expected " + kind + " selection");
    }
}
