/*
 * Shows the client resource catalog in JEI as two recipe categories, production at the apiary and
 * centrifuging at the centrifuge, plus a custom ingredient for each distinct recipe output. At
 * registration it snapshots ResourceClientCatalog.recipes() into static fields. Once the runtime
 * arrives, refresh() diffs the current catalog against those snapshots and adds, removes, hides or
 * unhides ingredients and recipes in place rather than registering again. discard() forgets the
 * runtime and every snapshot, and clear() runs one last refresh before discarding. All state is
 * static and shared, so refresh() does nothing until onRuntimeAvailable has stored a runtime.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.apiary.MekApiaryBlock;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceClientCatalog;
import com.jalvinex.productivebeesgenesis.client.resource.ResourceVisuals;
import com.jalvinex.productivebeesgenesis.init.ModBlocks;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeBlock;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

@JeiPlugin
public final class ResourceJeiPlugin implements IModPlugin {
    /**
     * Both recipe types carry ResourceJeiRecipe, so the single list builder recipes() feeds either
     * one, chosen by its boolean.
     */
    public static final RecipeType<ResourceJeiRecipe> PRODUCTION =
            RecipeType.create("productivebeesgenesis", "resource_production", ResourceJeiRecipe.class);
    public static final RecipeType<ResourceJeiRecipe> CENTRIFUGING =
            RecipeType.create("productivebeesgenesis", "resource_centrifuging", ResourceJeiRecipe.class);

    /**
     * Null before onRuntimeAvailable and again after discard(); refresh() treats null as "nothing
     * to update".
     */
    private static IJeiRuntime runtime;
    /**
     * These four lists must mirror exactly what JEI currently holds, because refresh() decides
     * what to add, hide or remove by comparing against them.
     */
    private static List<ResourceRecipeView> shown = List.of();
    private static List<ResourceJeiRecipe> shownProduction = List.of();
    private static List<ResourceJeiRecipe> shownCentrifuging = List.of();
    private static List<ResourceIngredient> ingredients = List.of();

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("productivebeesgenesis:resource_viewer");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper helper = registration.getJeiHelpers().getGuiHelper();
        // The flag passed here (false = production, true = centrifuging) must agree with the flag
        // recipes() is given for the matching recipe type.
        registration.addRecipeCategories(
                new ResourceRecipeCategory(helper, false, new ItemStack(ModBlocks.MEK_APIARY.get())),
                new ResourceRecipeCategory(helper, true, new ItemStack(ModBlocks.MEK_CENTRIFUGE.get()))
        );
    }

    @Override
    public void registerIngredients(IModIngredientRegistration registration) {
        // Kept so that a later refresh() can diff the registered ingredients against the new
        // catalog.
        ingredients = ingredients(ResourceClientCatalog.recipes());
        registration.register(ResourceIngredient.TYPE, ingredients, new ResourceIngredient.Helper(),
                new ResourceIngredient.Renderer(), ResourceIngredient.CODEC);
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        shown = ResourceClientCatalog.recipes();
        shownProduction = recipes(shown, false);
        shownCentrifuging = recipes(shown, true);
        registration.addRecipes(PRODUCTION, shownProduction);
        registration.addRecipes(CENTRIFUGING, shownCentrifuging);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
        refresh();
    }

    @Override
    public void onRuntimeUnavailable() {
        discard();
    }

    /**
     * Keeps the views whose centrifuging flag matches the request. Production views yield one
     * entry; centrifuging views yield two, with a second argument of false and true. A catalog of
     * 2 production views and 1 centrifuging view therefore gives 2 entries for false and 2 for
     * true. The result is immutable, so the equals checks in refresh() and updateRecipes compare
     * stable lists.
     */
    public static List<ResourceJeiRecipe> recipes(List<ResourceRecipeView> catalog, boolean centrifuging) {
        ArrayList<ResourceJeiRecipe> result = new ArrayList<>();
        for (ResourceRecipeView recipe : catalog) {
            if (recipe.centrifuging() == centrifuging) {
                result.add(new ResourceJeiRecipe(recipe, false));
                if (centrifuging) {
                    result.add(new ResourceJeiRecipe(recipe, true));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds one ingredient per output key, each with the fixed arguments 1L and 1. Duplicates are
     * dropped by ResourceIngredient equality, and first-seen order is kept.
     */
    private static List<ResourceIngredient> ingredients(List<ResourceRecipeView> catalog) {
        return catalog.stream()
                .flatMap(recipe -> recipe.outputs().stream())
                .map(output -> new ResourceIngredient(output.key(), 1L, 1))
                .distinct()
                .toList();
    }

    public static void refresh() {
        if (runtime == null) {
            return;
        }
        List<ResourceRecipeView> next = ResourceClientCatalog.recipes();
        List<ResourceIngredient> nextIngredients = ingredients(next);
        // Returns early when neither the recipes nor the ingredients changed, which avoids any JEI
        // calls.
        if (shown.equals(next) && ingredients.equals(nextIngredients)) {
            return;
        }
        IRecipeManager recipeManager = runtime.getRecipeManager();
        IIngredientManager ingredientManager = runtime.getIngredientManager();
        // The hash sets make each membership test constant-time. Removed items keep their old
        // order and added items keep their new order.
        HashSet<ResourceIngredient> previous = new HashSet<>(ingredients);
        HashSet<ResourceIngredient> current = new HashSet<>(nextIngredients);
        List<ResourceIngredient> removed = ingredients.stream().filter(ingredient -> !current.contains(ingredient)).toList();
        List<ResourceIngredient> added = nextIngredients.stream().filter(ingredient -> !previous.contains(ingredient)).toList();
        if (!removed.isEmpty()) {
            ingredientManager.removeIngredientsAtRuntime(ResourceIngredient.TYPE, removed);
        }
        if (!added.isEmpty()) {
            ingredientManager.addIngredientsAtRuntime(ResourceIngredient.TYPE, added);
        }
        // The fields are replaced only after the JEI calls, so the snapshots always describe what
        // JEI was last told.
        shownProduction = updateRecipes(recipeManager, PRODUCTION, shownProduction, recipes(next, false));
        shownCentrifuging = updateRecipes(recipeManager, CENTRIFUGING, shownCentrifuging, recipes(next, true));
        shown = next;
        ingredients = nextIngredients;
    }

    /**
     * Makes JEI show exactly next for this type and returns the instances now shown. Where it can,
     * it reuses instances JEI already knows: first from previous, then from a lookup that includes
     * hidden recipes. For example, with previous [A,B] and next [B,C], where C was hidden by an
     * earlier call, A is hidden, B is reused and C is unhidden. Nothing is added, and the result
     * is [B,C].
     */
    static List<ResourceJeiRecipe> updateRecipes(
            IRecipeManager manager,
            RecipeType<ResourceJeiRecipe> type,
            List<ResourceJeiRecipe> previous,
            List<ResourceJeiRecipe> next
    ) {
        if (previous.equals(next)) {
            return previous;
        }
        // With nothing to show, every previous recipe is hidden and the JEI lookup is skipped.
        if (next.isEmpty()) {
            if (!previous.isEmpty()) {
                manager.hideRecipes(type, previous);
            }
            return List.of();
        }

        Set<ResourceJeiRecipe> nextSet = new HashSet<>(next);
        Map<ResourceJeiRecipe, ResourceJeiRecipe> retained = new HashMap<>();
        for (ResourceJeiRecipe recipe : previous) {
            if (nextSet.contains(recipe)) {
                retained.putIfAbsent(recipe, recipe);
            }
        }
        // JEI is queried only when previous could not cover every requested recipe;
        // try-with-resources closes the lookup stream.
        if (retained.size() < nextSet.size()) {
            try (Stream<ResourceJeiRecipe> lookup = manager.createRecipeLookup(type).includeHidden().get()) {
                lookup.filter(nextSet::contains).forEach(recipe -> retained.putIfAbsent(recipe, recipe));
            }
        }

        Set<ResourceJeiRecipe> previousSet = new HashSet<>(previous);
        List<ResourceJeiRecipe> toHide = previous.stream().filter(recipe -> !nextSet.contains(recipe)).toList();
        List<ResourceJeiRecipe> mutable = new ArrayList<>(next.size());
        List<ResourceJeiRecipe> toUnhide = new ArrayList<>();
        List<ResourceJeiRecipe> toAdd = new ArrayList<>();
        for (ResourceJeiRecipe requested : next) {
            ResourceJeiRecipe recipe = retained.get(requested);
            // Unknown to JEI, so the recipe is added. Putting it into retained makes a duplicate
            // later in next reuse it rather than add it twice.
            if (recipe == null) {
                recipe = requested;
                retained.put(recipe, recipe);
                toAdd.add(recipe);
            } else if (!previousSet.contains(recipe)) {
                toUnhide.add(recipe);
            }
            mutable.add(recipe);
        }
        if (!toHide.isEmpty()) {
            manager.hideRecipes(type, toHide);
        }
        if (!toUnhide.isEmpty()) {
            manager.unhideRecipes(type, toUnhide);
        }
        if (!toAdd.isEmpty()) {
            manager.addRecipes(type, toAdd);
        }
        return List.copyOf(mutable);
    }

    /**
     * Pushes the latest catalog into JEI first, then forgets everything; later refresh() calls do
     * nothing until a runtime is supplied again.
     */
    public static void clear() {
        refresh();
        discard();
    }

    private static void discard() {
        runtime = null;
        shown = List.of();
        ingredients = List.of();
        shownProduction = List.of();
        shownCentrifuging = List.of();
        // Also clears ResourceVisuals, so clearing JEI state resets those visuals as well.
        ResourceVisuals.clear();
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Every registered block that is an instance of either block class becomes a catalyst, so
        // subclasses under other registry ids count too.
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block instanceof MekApiaryBlock) {
                registration.addRecipeCatalyst(new ItemStack(block), PRODUCTION);
            } else if (block instanceof MekCentrifugeBlock) {
                registration.addRecipeCatalyst(new ItemStack(block), CENTRIFUGING);
            }
        }
    }
}
