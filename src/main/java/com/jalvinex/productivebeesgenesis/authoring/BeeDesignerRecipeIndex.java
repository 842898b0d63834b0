/*
 * Builds, for each server, a map from bee id to the live recipes whose output or subject is that
 * bee, and keeps a bounded cache of JSON encodings of recipes. forServer must be called on the
 * server thread; it rebuilds the index when the recipe manager instance, the designer source
 * generation or the recipe version differs from the values the index captured. The constructor
 * walks every recipe, keeps only supported serializer types, and resolves owners through typed
 * recipe checks, falling back to encoding the recipe and reading machine outputs or centrifuge
 * components. recipes then returns one bee's list in id order.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.google.gson.JsonObject;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeFishingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;
import cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BottlerRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

/** Per-server index of live recipes by the bee they belong to, with a bounded cache of encoded recipes. */
final class BeeDesignerRecipeIndex {
	/**
	 * Keyed by server; forServer's thread check is what keeps access to this plain HashMap on one
	 * thread, and clear drops a server's entry.
	 */
	private static final Map<MinecraftServer, BeeDesignerRecipeIndex> SERVERS = new HashMap<>();

	private final RecipeManager manager;
	private final long generation;
	private final long recipeVersion;
	private final Map<ResourceLocation, List<RecipeHolder<?>>> byBee = new HashMap<>();
	/**
	 * Access order puts the least recently used entry first in iteration, which is the entry
	 * encode evicts first.
	 */
	private final Map<ResourceLocation, Encoded> encoded = new LinkedHashMap<>(64, .75F, true);
	/**
	 * Running total of the UTF-8 sizes of cached entries, raised on every put and lowered on every
	 * eviction.
	 */
	private int bytes;

	private BeeDesignerRecipeIndex(MinecraftServer server) {
		manager = server.getRecipeManager();
		generation = BeeDesignerSources.generation;
		recipeVersion = ProductiveBeesGenesis.RECIPE_VERSION.get();
		for (RecipeHolder<?> holder : manager.getRecipes()) {
			String type = BuiltInRegistries.RECIPE_SERIALIZER
					.getKey(holder.value().getSerializer()).toString();
			// A recipe is kept if the compiler lists its serializer id or its namespace is one of
			// the three machine namespaces; anything else never reaches byBee.
			if (!BeeDesignerCompiler.RECIPE_TYPES.contains(type)
					&& !Set.of("modern_industrialization", "mbd2", "modular_machinery_reborn")
							.contains(ResourceLocation.parse(type).getNamespace()))
				continue;
			try {
				for (ResourceLocation owner : owners(holder, type, server))
					byBee.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(holder);
			} catch (RuntimeException error) {
				// One unreadable recipe aborts the whole build, and the message key carries the
				// recipe id after the pipe.
				throw new IllegalArgumentException("designer.error.recipe_read|" + holder.id(), error);
			}
		}
		// Sorting by id string gives each bee's list a stable order whatever order the recipe
		// manager returns.
		byBee.replaceAll((ignored, values) -> values.stream()
				.sorted(Comparator.comparing(value -> value.id().toString())).toList());
	}

	static BeeDesignerRecipeIndex forServer(MinecraftServer server) {
		if (!server.isSameThread())
			throw new IllegalStateException("Bee recipe indexing requires the server thread");
		BeeDesignerRecipeIndex index = SERVERS.get(server);
		// Any one mismatch forces a rebuild; for example a new RecipeManager instance after a
		// reload rebuilds even when the generation and version are unchanged.
		if (index == null || index.manager != server.getRecipeManager()
				|| index.generation != BeeDesignerSources.generation
				|| index.recipeVersion != ProductiveBeesGenesis.RECIPE_VERSION.get())
			SERVERS.put(server, index = new BeeDesignerRecipeIndex(server));
		return index;
	}

	List<RecipeHolder<?>> recipes(ResourceLocation bee) {
		// A bee with no recipes gets an empty immutable list rather than null.
		return byBee.getOrDefault(bee, List.of());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Set<ResourceLocation> owners(RecipeHolder<?> holder, String type, MinecraftServer server) {
		// Cheap typed checks run first, then crafting results, then the Modern Industrialization
		// runtime lookup, and only then the costlier JSON encoding.
		var recipe = holder.value();
		if (recipe instanceof AdvancedBeehiveRecipe value)
			return Set.of(owner(value.ingredient));
		if (recipe instanceof BeeBreedingRecipe value)
			return Set.of(owner(value.offspring));
		if (recipe instanceof BeeConversionRecipe value)
			return Set.of(owner(value.result));
		if (recipe instanceof BeeFishingRecipe value)
			return Set.of(owner(value.output));
		if (recipe instanceof BeeSpawningRecipe value)
			return owners(value.output);
		if (recipe instanceof BlockConversionRecipe value)
			return owners(value.bees);
		if (recipe instanceof ItemConversionRecipe value)
			return owners(value.bees);
		if (recipe instanceof ResourceProductionRecipe value)
			return Set.of(value.bee());
		if (recipe instanceof BottlerRecipe value) {
			ResourceLocation bee = BeeDesignerEggs.bee(value.result);
			return bee == null ? Set.of() : Set.of(bee);
		}
		if (recipe instanceof ResourceCentrifugeRecipe value)
			return Set.of(value.bee());
		if (type.equals("minecraft:crafting_shaped")
				|| type.equals("minecraft:crafting_shapeless")) {
			ResourceLocation bee = BeeDesignerEggs.bee(recipe.getResultItem(server.registryAccess()));
			// A result item that BeeDesignerEggs maps to no bee gives an empty owner set, so the
			// recipe is left out of the index.
			return bee == null ? Set.of() : Set.of(bee);
		}
		if (ResourceLocation.parse(type).getNamespace()
				.equals("modern_industrialization")) {
			Set<ResourceLocation> mi = BeeDesignerMachineRuntime.outputBees(recipe);
			// A null answer falls through to the encoded-JSON route below.
			if (mi != null)
				return mi;
		}
		// This call also fills the encoded cache, so a later encode for the same recipe is a cache
		// hit.
		JsonObject encoded = encode(holder, server);
		Set<ResourceLocation> result = new HashSet<>();
		if (BeeDesignerMachineRecipes.host(encoded) != null) {
			for (BeeDesignerMachineRecipes.Entry entry : BeeDesignerMachineRecipes.entries(encoded)) {
				// Only item outputs decide ownership; input entries and entries of any other kind
				// are skipped.
				if (entry.input() || !entry.kind().equals("item"))
					continue;
				ResourceLocation bee = BeeDesignerEggs.bee(BeeDesignerMachineRecipes.itemIdentity(entry));
				if (bee != null)
					result.add(bee);
			}
		} else if (type.equals("productivebees:centrifuge")
				&& encoded.get("ingredient") instanceof JsonObject ingredient) {
			JsonObject components = ingredient.getAsJsonObject("components");
			if (components != null) {
				// tryParse returns null for text that is not a valid id, so such text adds no
				// owner.
				ResourceLocation bee = ResourceLocation.tryParse(BeeDesignerDocument.text(components,
						"productivebees:bee_type", ""));
				if (bee != null)
					result.add(bee);
			}
		}
		return Set.copyOf(result);
	}

	private static Set<ResourceLocation> owners(List<Supplier<BeeIngredient>> values) {
		Set<ResourceLocation> result = new HashSet<>();
		for (Supplier<BeeIngredient> value : values)
			result.add(owner(value));
		return Set.copyOf(result);
	}

	private static ResourceLocation owner(Supplier<BeeIngredient> value) {
		BeeIngredient ingredient = value.get();
		// Throwing here is caught by the constructor and rethrown with the recipe_read key.
		if (ingredient == null)
			throw new IllegalArgumentException(
					"Bee ingredient is unavailable in the current resource generation");
		return ingredient.getBeeType();
	}

	JsonObject encode(RecipeHolder<?> holder, MinecraftServer server) {
		Encoded entry = encoded.get(holder.id());
		// Callers always get a copy, so editing the returned object cannot change the cached
		// entry.
		if (entry != null)
			return entry.source.deepCopy();
		JsonObject source = BeeDesignerReader.encode(holder, server.registryAccess());
		int size = source.toString().getBytes(StandardCharsets.UTF_8).length;
		// Encodings over 28000 bytes are still returned but are never cached.
		if (size <= 28000) {
			// Evict least recently used entries until the new one fits.
			while (!encoded.isEmpty() && (encoded.size() >= 4096
					|| bytes + size > 2 * 1024 * 1024)) {
				ResourceLocation eldest = encoded.keySet().iterator().next();
				bytes -= encoded.remove(eldest).bytes;
			}
			encoded.put(holder.id(), new Encoded(source.deepCopy(), size));
			bytes += size;
		}
		return source;
	}

	static void clear(MinecraftServer server) {
		SERVERS.remove(server);
	}

	private record Encoded(JsonObject source, int bytes) {}
}
