/*
 * Copies one recipe from a source collection into each target collection, rewriting its
 * bee-specific parts to the target bee, and returns the rewritten collection texts as a migration
 * plan along with how many recipes were replaced. supports limits templating to recipes with at
 * most one owner that are either machine recipes or one of seven listed types. For each target,
 * plan retargets a deep copy, can disable the target bee's recipes on the same route, copies any
 * machine source receipt, then validates the structure and enforces size limits.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Copies a recipe from one bee collection into other collections, retargeting it to each bee. */
public final class BeeDesignerRecipeTemplates {
	private BeeDesignerRecipeTemplates() {}

	public static boolean supports(JsonObject recipe) {
		// A recipe naming several owners is rejected, because retargeting moves a single bee.
		if (BeeDesignerLifecycle.recipeOwners(recipe).size() > 1)
			return false;
		if (BeeDesignerMachineRecipes.host(recipe) != null)
			return true;
		return switch (BeeDesignerDocument.text(recipe, "type", "")) {
			case "minecraft:crafting_shaped", "minecraft:crafting_shapeless",
					"productivebees:bottler", "productivebees:bee_breeding",
					"productivebees:bee_conversion", "productivebees:bee_spawning",
					"productivebees:bee_fishing" ->
					true;
			default -> false;
		};
	}

	public static Plan plan(
			JsonObject sourceCollection,
			String recipeId,
			Map<String, String> targets,
			boolean replaceSameType) {
		String oldOwner = sourceCollection.get("id").getAsString();
		JsonObject source = sourceCollection.getAsJsonObject("recipes")
				.getAsJsonObject(recipeId);
		// The source recipe must also belong to the source collection's own bee.
		if (!supports(source) || !BeeDesignerReader.belongs(source, oldOwner))
			throw new IllegalArgumentException("designer.error.recipe_template");
		// Each original id maps to itself, so the plan renames no collection.
		Map<String, String> sources = new LinkedHashMap<>(), originals = new LinkedHashMap<>();
		int replaced = 0;
		long total = 0;
		for (var target : targets.entrySet()) {
			JsonObject collection = BeeDesignerProtocol.parse(target.getValue());
			String newOwner = collection.get("id").getAsString();
			if (collection.has("_editor_recovery") || BeeDesignerLifecycle.deleted(collection))
				throw new IllegalArgumentException("designer.error.collection_unfinished");
			JsonObject copy = source.deepCopy();
			retarget(copy, oldOwner, newOwner);
			ResourceLocation owner = ResourceLocation.parse(newOwner);
			ResourceLocation original = ResourceLocation.parse(recipeId);
			// Copying into the source collection keeps the recipe id and overwrites it; otherwise,
			// owner a:b and recipe c:d give a:bee_designer/b/template/c/d.
			String key = oldOwner.equals(newOwner) ? recipeId : owner.getNamespace()
					+ ":bee_designer/" + owner.getPath() + "/template/"
					+ original.getNamespace() + "/" + original.getPath();
			JsonObject recipes = collection.getAsJsonObject("recipes");
			List<String> replaceKeys = new ArrayList<>();
			if (replaceSameType)
				for (var candidate : recipes.entrySet()) {
					JsonObject value = candidate.getValue().getAsJsonObject();
					Set<String> owners = BeeDesignerLifecycle.recipeOwners(value);
					// A recipe is replaced only if it is not the key being written, shares type
					// and machine, belongs to the target bee, and names no other owner.
					if (!candidate.getKey().equals(key)
							&& sameRoute(value, copy) && BeeDesignerReader.belongs(value, newOwner)
							&& (owners.isEmpty() || owners.equals(Set.of(newOwner))))
						replaceKeys.add(candidate.getKey());
				}
			// Each replaced recipe leaves recipes and machine_sources and is added once to
			// disabled_recipes, which is created if absent.
			for (String replacedKey : replaceKeys) {
				recipes.remove(replacedKey);
				if (collection.has("machine_sources"))
					collection.getAsJsonObject("machine_sources").remove(replacedKey);
				JsonArray disabled = collection.has("disabled_recipes")
						? collection.getAsJsonArray("disabled_recipes") : new JsonArray();
				JsonPrimitive item = new JsonPrimitive(replacedKey);
				if (!disabled.contains(item))
					disabled.add(item);
				collection.add("disabled_recipes", disabled);
			}
			replaced += replaceKeys.size();
			BeeDesignerMachineRecipes.recipeIdentity(copy, key);
			recipes.add(key, copy);
			// The 64-recipe limit is checked after the copy is added, so a full collection fails
			// even when replacements made room elsewhere.
			if (recipes.size() > 64)
				throw new IllegalArgumentException("designer.error.machine_entries");
			if (sourceCollection.has("machine_sources") && sourceCollection.getAsJsonObject(
					"machine_sources").has(recipeId)) {
				JsonObject sourceReceipt = sourceCollection.getAsJsonObject("machine_sources")
						.getAsJsonObject(recipeId).deepCopy();
				// The copied receipt records which source recipe it came from.
				sourceReceipt.addProperty("copied_from_recipe", recipeId);
				BeeDesignerDocument.object(collection, "machine_sources")
						.add(key, sourceReceipt);
			}
			BeeDesignerCompiler.validateStructure(collection);
			// A copy that no longer belongs to the target bee after retargeting is rejected.
			if (!BeeDesignerReader.belongs(copy, newOwner))
				throw new IllegalArgumentException("designer.error.recipe_template");
			String text = collection.toString();
			// The byte total sums over all targets, so the 8 MiB cap applies to the whole plan,
			// not to each collection.
			total += text.getBytes(StandardCharsets.UTF_8).length;
			if (total > 8388608L)
				throw new IllegalArgumentException("designer.error.collection_bytes");
			sources.put(newOwner, text);
			originals.put(newOwner, newOwner);
		}
		return new Plan(new BeeDesignerMigration.Plan(sources, originals, List.of()), replaced);
	}

	private static boolean sameRoute(JsonObject first, JsonObject second) {
		// Missing type or machine fields compare as equal defaults, so two recipes lacking both
		// count as the same route.
		return BeeDesignerDocument.text(first, "type", "").equals(BeeDesignerDocument.text(
				second, "type", "")) && BeeDesignerDocument.text(first, "machine", "").equals(
				BeeDesignerDocument.text(second, "machine", ""));
	}

	private static void retarget(JsonObject recipe, String oldOwner, String newOwner) {
		BeeDesignerDocument.rewriteSelfConditions(recipe, oldOwner, newOwner);
		// Machine recipes retarget only their output entries and skip the type switch.
		if (BeeDesignerMachineRecipes.host(recipe) != null) {
			BeeDesignerMachineRecipes.retargetOutputs(recipe, oldOwner, newOwner);
			return;
		}
		switch (recipe.get("type").getAsString()) {
			case "minecraft:crafting_shaped", "minecraft:crafting_shapeless",
					"productivebees:bottler" ->
					recipe.add("result", BeeDesignerEggs.retarget(recipe
							.getAsJsonObject("result"), newOwner));
			case "productivebees:bee_breeding" -> recipe.addProperty("offspring", newOwner);
			case "productivebees:bee_conversion" -> recipe.addProperty("result", newOwner);
			case "productivebees:bee_fishing" -> recipe.addProperty("bee", newOwner);
			case "productivebees:bee_spawning" -> {
				JsonArray array = recipe.getAsJsonArray("results");
				// Only string entries equal to the old owner change; every other spawn result is
				// left as is.
				for (int index = 0; index < array.size(); index++)
					if (array.get(index).isJsonPrimitive()
							&& oldOwner.equals(array.get(index).getAsString()))
						array.set(index, new JsonPrimitive(newOwner));
			}
			// Any type outside the cases above is rejected with the template error key.
			default -> throw new IllegalArgumentException("designer.error.recipe_template");
		}
	}

	public record Plan(BeeDesignerMigration.Plan drafts, int replaced) {}
}
