// Stand-in for Mekanism's mekanism.common.recipe.MekanismRecipeType: a Mekanism recipe type with its per-level recipe list and input cache, only the members this mod calls.
package mekanism.common.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import mekanism.api.MekanismAPI;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.basic.BasicItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.CommonWorldTickHandler;
import mekanism.common.recipe.lookup.cache.IInputRecipeCache;
import mekanism.common.recipe.lookup.cache.InputRecipeCache;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Recipes are read from the level's recipe manager and kept until its recipes are replaced (a
 * reload) or {@link CommonWorldTickHandler#flushTagAndRecipeCaches} asks for a flush.
 */
public class MekanismRecipeType<INPUT extends RecipeInput, RECIPE extends MekanismRecipe<INPUT>, INPUT_CACHE extends IInputRecipeCache>
        implements RecipeType<RECIPE>, IMekanismRecipeTypeProvider<INPUT, RECIPE, INPUT_CACHE> {

    private static final List<MekanismRecipeType<?, ?, ?>> TYPES = new ArrayList<>();

    /** Vanilla furnace recipes seen as item-to-item recipes (energized smelter, smelting factories). */
    public static final MekanismRecipeType<SingleRecipeInput, ItemStackToItemStackRecipe, InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> SMELTING =
            new MekanismRecipeType<>("smelting", type -> new InputRecipeCache.SingleItem<>(type, ItemStackToItemStackRecipe::getInput),
                    MekanismRecipeType::vanillaSmelting);

    private final ResourceLocation registryName;
    private final INPUT_CACHE inputCache;
    private final BiFunction<MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE>, Level, List<RecipeHolder<RECIPE>>> loader;
    /** Per recipe manager: the recipe collection the list was built from, and the list. */
    private final Map<RecipeManager, Cached<RECIPE>> cachedRecipes = new WeakHashMap<>();

    private record Cached<RECIPE extends Recipe<?>>(Object source, List<RecipeHolder<RECIPE>> recipes) {
    }

    /** A type whose recipes are the recipe manager's recipes of this type. */
    public MekanismRecipeType(String name, Function<MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE>, INPUT_CACHE> inputCacheCreator) {
        this(name, inputCacheCreator, (type, level) -> level.getRecipeManager().getAllRecipesFor(type));
    }

    private MekanismRecipeType(String name, Function<MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE>, INPUT_CACHE> inputCacheCreator,
            BiFunction<MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE>, Level, List<RecipeHolder<RECIPE>>> loader) {
        this.registryName = MekanismAPI.rl(name);
        this.inputCache = inputCacheCreator.apply(this);
        this.loader = loader;
        TYPES.add(this);
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    @Override
    public MekanismRecipeType<INPUT, RECIPE, INPUT_CACHE> getRecipeType() {
        return this;
    }

    @Override
    public INPUT_CACHE getInputCache() {
        return inputCache;
    }

    @Override
    public List<RecipeHolder<RECIPE>> getRecipes(@Nullable Level level) {
        // A null level gives an empty list in this stub, whereas Mekanism first falls back to the
        // client's level or the server's overworld and returns no recipes only when that also
        // fails.
        if (level == null) {
            return List.of();
        }
        flushIfRequested();
        RecipeManager manager = level.getRecipeManager();
        // A reload replaces the manager's recipe collection, which makes the cached list stale.
        Object source = manager.getRecipes();
        synchronized (cachedRecipes) {
            Cached<RECIPE> cached = cachedRecipes.get(manager);
            if (cached == null || cached.source() != source) {
                List<RecipeHolder<RECIPE>> recipes = new ArrayList<>();
                for (RecipeHolder<RECIPE> holder : loader.apply(this, level)) {
                    if (!holder.value().isIncomplete()) {
                        recipes.add(holder);
                    }
                }
                cached = new Cached<>(source, Collections.unmodifiableList(recipes));
                cachedRecipes.put(manager, cached);
            }
            return cached.recipes();
        }
    }

    /** Forgets the cached recipes and input caches of this type. */
    public void clearCaches() {
        synchronized (cachedRecipes) {
            cachedRecipes.clear();
        }
        inputCache.clear();
    }

    /** Clears every type's caches when a flush was asked for. */
    public static void flushIfRequested() {
        if (CommonWorldTickHandler.flushTagAndRecipeCaches) {
            CommonWorldTickHandler.flushTagAndRecipeCaches = false;
            for (MekanismRecipeType<?, ?, ?> type : TYPES) {
                type.clearCaches();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<RecipeHolder<ItemStackToItemStackRecipe>> vanillaSmelting(
            MekanismRecipeType<SingleRecipeInput, ItemStackToItemStackRecipe, InputRecipeCache.SingleItem<ItemStackToItemStackRecipe>> type,
            Level level) {
        List<RecipeHolder<ItemStackToItemStackRecipe>> converted = new ArrayList<>();
        for (RecipeHolder<?> holder : level.getRecipeManager().getAllRecipesFor((RecipeType<Recipe<SingleRecipeInput>>) (RecipeType<?>) RecipeType.SMELTING)) {
            Recipe<?> recipe = holder.value();
            List<Ingredient> ingredients = recipe.getIngredients();
            ItemStack output = recipe.getResultItem(level.registryAccess());
            if (ingredients.size() == 1 && !output.isEmpty()) {
                converted.add(new RecipeHolder<>(holder.id(),
                        new BasicItemStackToItemStackRecipe(ItemStackIngredient.of(ingredients.getFirst()), output, type, null)));
            }
        }
        return converted;
    }

    @Override
    public String toString() {
        return registryName.toString();
    }
}
