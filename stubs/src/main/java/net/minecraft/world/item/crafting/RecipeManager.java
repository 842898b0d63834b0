// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the recipes loaded from data packs.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.ICondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds recipes by id and by type; apply filters NeoForge-conditioned JSON files and parses them,
 * and replaceRecipes rebuilds both maps, replacing them whole so each lookup sees one consistent
 * set.
 */
public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecipeManager.class);
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();
    private Map<RecipeType<?>, List<RecipeHolder<?>>> byType = Map.of();

    /**
     * Reads recipe files (id -> JSON, as found under data/&lt;ns&gt;/recipe/) through {@link Recipe#CODEC} and
     * replaces all recipes; a file that does not parse is logged and skipped. As in NeoForge, a file whose
     * "neoforge:conditions" are not all met is left out before it is parsed (conditions see the registries' tags).
     */
    public void apply(Map<ResourceLocation, JsonElement> files, HolderLookup.Provider registries) {
        var ops = registries.createSerializationContext(JsonOps.INSTANCE);
        ICondition.IContext context = registries instanceof RegistryAccess access ? new ICondition.IContext() {
            @Override
            public <T> Map<ResourceLocation, Collection<Holder<T>>> getAllTags(ResourceKey<? extends Registry<T>> registry) {
                return access.registryOrThrow(registry).getTags().collect(
                        Collectors.toMap(pair -> pair.getFirst().location(), pair -> pair.getSecond().stream().toList()));
            }
        } : ICondition.IContext.EMPTY;
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        files.forEach((id, json) -> {
            if (!conditionsMet(id, json, ops, context)) return;
            Recipe.CODEC.parse(ops, json)
                    .ifSuccess(recipe -> recipes.add(new RecipeHolder<>(id, recipe)))
                    .ifError(error -> LOGGER.error("Parsing error loading recipe {}: {}", id, error.message()));
        });
        replaceRecipes(recipes);
        LOGGER.info("Loaded {} recipes", byName.size());
    }

    private static boolean conditionsMet(ResourceLocation id, JsonElement json, DynamicOps<JsonElement> ops, ICondition.IContext context) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("neoforge:conditions")) return true;
        var conditions = ICondition.LIST_CODEC.parse(ops, json.getAsJsonObject().get("neoforge:conditions"));
        if (conditions.isError()) {
            LOGGER.error("Parsing error loading recipe {}: {}", id, conditions.error().orElseThrow().message());
            return false;
        }
        return conditions.getOrThrow().stream().allMatch(condition -> condition.test(context));
    }

    /** Replaces every recipe with the given ones (a later holder with the same id wins). */
    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> names = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : recipes) names.put(holder.id(), holder);
        Map<RecipeType<?>, List<RecipeHolder<?>>> types = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : names.values()) {
            types.computeIfAbsent(holder.value().getType(), type -> new ArrayList<>()).add(holder);
        }
        types.replaceAll((type, list) -> List.copyOf(list));
        this.byName = Collections.unmodifiableMap(names);
        this.byType = Collections.unmodifiableMap(types);
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List<RecipeHolder<T>>) (List<?>) byType.getOrDefault(type, List.of());
    }

    /** The recipes of a type that match the input, in load order. */
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        // Minecraft sorts these matches by the result item's description id; this stub does not
        // sort them.
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).toList();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        // Minecraft returns empty for an empty input before testing any recipe; this stub tests
        // the type's recipes even then.
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public Collection<ResourceLocation> getRecipeIds() {
        return byName.keySet();
    }
}
