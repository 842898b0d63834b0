/*
 * Recognizes bees registered by Productive Bees itself and limits designer documents for them to
 * recipe edits. document() builds a marked document with an empty definition. supportsRecipe()
 * decides which recipes such a document may carry. validate() rejects any submitted document that
 * changes definition, names, lifecycle or production nodes, or that includes an unsupported
 * recipe.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.init.ModEntities;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class BeeDesignerNativeBees {
    /** Required in every template that exposes a recipe from an otherwise untouched Productive Bees bee. */
    public static final String RECIPES_ONLY = "native_recipes_only";
    /**
     * Recipes whose type is not listed here can still pass supportsRecipe through a machine host.
     */
    private static final Set<String> RECIPE_TYPES = Set.of(
            "productivebees:advanced_beehive",
            "productivebees:centrifuge",
            "productivebees:item_conversion",
            "productivebees:block_conversion",
            "productivebees:bee_breeding",
            "productivebees:bee_conversion",
            "productivebees:bee_spawning",
            "productivebees:bee_fishing",
            "productivebees:bottler",
            "minecraft:crafting_shaped",
            "minecraft:crafting_shapeless"
    );

    private BeeDesignerNativeBees() {}

    /** The vanilla bee and registered hive or solitary bees count; the configurable bee does not. */
    public static boolean contains(ResourceLocation id) {
        // The vanilla bee is accepted before the registry and list checks.
        if (EntityType.getKey(EntityType.BEE).equals(id)) return true;
        // Otherwise the id must be registered, must not be the configurable bee, and must belong
        // to the hive or solitary bee entries.
        return BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                && !ModEntities.CONFIGURABLE_BEE.getId().equals(id)
                && (ModEntities.HIVE_BEES.getEntries().stream().anyMatch(holder -> holder.getId().equals(id))
                || ModEntities.SOLITARY_BEES.getEntries().stream().anyMatch(holder -> holder.getId().equals(id)));
    }

    public static boolean recipesOnly(JsonObject root) {
        // Only a JSON boolean true counts as the marker.
        JsonElement marker = root.get(RECIPES_ONLY);
        return marker != null && marker.isJsonPrimitive() && marker.getAsJsonPrimitive().isBoolean()
                && marker.getAsBoolean();
    }

    static JsonObject document(ResourceLocation bee) {
        if (!contains(bee)) throw new IllegalArgumentException("designer.error.bee_missing|" + bee);
        JsonObject root = BeeDesignerDocument.create(bee.toString());
        root.addProperty(RECIPES_ONLY, true);
        // Replaced with an empty object because validate rejects any non-empty definition.
        root.add("definition", new JsonObject());
        return root;
    }

    public static boolean supportsRecipe(JsonObject recipe) {
        return RECIPE_TYPES.contains(BeeDesignerDocument.text(recipe, "type", ""))
                || BeeDesignerMachineRecipes.host(recipe) != null;
    }

    static void validate(JsonObject root) {
        // The id must be a valid resource location, or parse throws before any scope check.
        ResourceLocation bee = ResourceLocation.parse(root.get("id").getAsString());
        // The definition path must equal the bee id, definition and names must be empty, and
        // lifecycle and production-node keys must be absent; any failure names the bee in the
        // error.
        if (!contains(bee) || !recipesOnly(root) || !root.get("definition_path").getAsString().equals(bee.toString())
                || !root.getAsJsonObject("definition").isEmpty() || !root.getAsJsonObject("names").isEmpty()
                || root.has("_editor_lifecycle") || root.has("production_nodes")) {
            throw new IllegalArgumentException("designer.error.native_recipe_scope|" + bee);
        }
        // Every recipe must be supported; one unsupported recipe rejects the whole document.
        for (Map.Entry<String, JsonElement> recipe : root.getAsJsonObject("recipes").entrySet()) {
            if (!supportsRecipe(recipe.getValue().getAsJsonObject())) {
                throw new IllegalArgumentException("designer.error.native_recipe_scope|" + bee);
            }
        }
    }
}
