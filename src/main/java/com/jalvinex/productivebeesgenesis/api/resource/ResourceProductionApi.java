/*
 * Builds the merged recipe index for a revision and turns recipes into roll plans. collect reads
 * datapack recipes, posts a RegisterResourceRecipesEvent for listener registrations, seals it, and
 * merges both sources so datapack entries override event entries by id. Any runtime or linkage
 * failure in that process is rethrown as RegistrationFailure, carrying the bee types from the
 * datapack lists and those declared through the event. plan flattens a bee's production outputs
 * from an index, and planCentrifuging raises the output chances of one centrifuge recipe.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeIndex;
import com.jalvinex.productivebeesgenesis.resource.ResourceRollPlan;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.ApiStatus;

public final class ResourceProductionApi {
    public static final int API_VERSION = 1;

    private ResourceProductionApi() {
    }

    public static ResourceRecipeIndex snapshot(MinecraftServer server) {
        return ResourceRuntime.recipes(server);
    }

    public static ResourceRollPlan plan(
            ResourceRecipeIndex revision,
            ResourceLocation bee,
            double allRollChance,
            int centrifugeRolls,
            long randomStep
    ) {
        // Outputs of every recipe for the bee are concatenated in the order forBee returns them; a
        // bee with no recipes is rejected rather than given an empty plan.
        List<RecipeHolder<ResourceProductionRecipe>> recipes = revision.forBee(bee);
        if (recipes.isEmpty()) throw new IllegalArgumentException("No resource production recipe for " + bee);

        return new ResourceRollPlan(
                recipes.stream()
                        .flatMap(recipe -> recipe.value().outputs().stream())
                        .toList(),
                allRollChance,
                centrifugeRolls,
                randomStep
        );
    }

    /**
     * Adds the chance bonus to every output that can drop at all, capped at 1.
     */
    public static ResourceRollPlan planCentrifuging(
            ResourceCentrifugeRecipe recipe,
            int rolls,
            double chanceBonus,
            long seed
    ) {
        // Rolls must be at least one and the bonus finite and within 0 to 1; NaN fails isFinite.
        if (rolls < 1 || !Double.isFinite(chanceBonus) || chanceBonus < 0 || chanceBonus > 1) {
            throw new IllegalArgumentException("Invalid resource centrifuge modifiers");
        }
        List<ResourceProductionRecipe.Output> outputs = recipe.outputs().stream()
                .map(output -> new ResourceProductionRecipe.Output(
                        output.key(),
                        output.exactAmount(),
                        output.chance() == 0D ? 0D : Math.min(1D, output.chance() + chanceBonus)
                ))
                .toList();
        return new ResourceRollPlan(outputs, rolls, 0, seed);
    }

    @ApiStatus.Internal
    public static ResourceRecipeIndex collect(
            long revision,
            Collection<RecipeHolder<ResourceProductionRecipe>> datapackRecipes
    ) {
        return collect(revision, datapackRecipes, List.of());
    }

    /**
     * Merges event-registered recipes with datapack recipes; a datapack recipe replaces any
     * event recipe with the same id.
     */
    @ApiStatus.Internal
    public static ResourceRecipeIndex collect(
            long revision,
            Collection<RecipeHolder<ResourceProductionRecipe>> datapackRecipes,
            Collection<RecipeHolder<ResourceCentrifugeRecipe>> datapackCentrifuging
    ) {
        RegisterResourceRecipesEvent event = new RegisterResourceRecipesEvent(revision);
        // Datapack bees are gathered before the event is posted, so the failure report includes
        // them even when a listener throws.
        Set<ResourceLocation> datapackBees = new HashSet<>();
        Set<ResourceLocation> datapackCentrifugeBees = new HashSet<>();
        for (RecipeHolder<ResourceProductionRecipe> recipe : datapackRecipes) {
            datapackBees.add(recipe.value().bee());
        }
        for (RecipeHolder<ResourceCentrifugeRecipe> recipe : datapackCentrifuging) {
            datapackCentrifugeBees.add(recipe.value().bee());
        }
        // Set only after finish returns, telling the catch block whether the event still needs
        // sealing.
        boolean finished = false;
        try {
            NeoForge.EVENT_BUS.post(event);
            List<RecipeHolder<ResourceProductionRecipe>> eventRecipes = event.finish();
            finished = true;
            LinkedHashMap<ResourceLocation, RecipeHolder<ResourceProductionRecipe>> merged = new LinkedHashMap<>();
            for (RecipeHolder<ResourceProductionRecipe> recipe : eventRecipes) {
                // Event recipes go in first so a datapack recipe with the same id overwrites it in
                // place; if the event registered a and b and the datapack supplies b and c, the
                // order becomes a, the datapack b, then c.
                merged.put(recipe.id(), recipe);
            }
            LinkedHashMap<ResourceLocation, RecipeHolder<ResourceCentrifugeRecipe>> mergedCentrifuging =
                    new LinkedHashMap<>();
            for (RecipeHolder<ResourceCentrifugeRecipe> recipe : event.finishedCentrifuging()) {
                mergedCentrifuging.put(recipe.id(), recipe);
            }
            // One id set spans both datapack lists, so an id repeated within a list or shared
            // between production and centrifuge datapack recipes throws.
            Set<ResourceLocation> ids = new HashSet<>();
            for (RecipeHolder<ResourceProductionRecipe> recipe : datapackRecipes) {
                if (ids.add(recipe.id())) {
                    merged.put(recipe.id(), recipe);
                    // Dropping any event centrifuge recipe with this id keeps each id in only one
                    // kind of recipe.
                    mergedCentrifuging.remove(recipe.id());
                } else {
                    throw new IllegalArgumentException("Duplicate datapack recipe id");
                }
            }
            for (RecipeHolder<ResourceCentrifugeRecipe> recipe : datapackCentrifuging) {
                if (ids.add(recipe.id())) {
                    mergedCentrifuging.put(recipe.id(), recipe);
                    // This can only remove an event production recipe, since a datapack production
                    // recipe with this id would already have failed the id check.
                    merged.remove(recipe.id());
                } else {
                    throw new IllegalArgumentException("Duplicate datapack recipe id");
                }
            }
            return ResourceRecipeIndex.build(revision, merged.values(), mergedCentrifuging.values());
        } catch (RuntimeException | LinkageError failure) {
            if (!finished) {
                try {
                    // Seals the event after a listener or finish failed so no later registration
                    // reaches it; if sealing also throws, that exception is attached as
                    // suppressed.
                    event.finish();
                } catch (RuntimeException closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
            }
            // The declared bee getters check only the thread, so they work whether or not sealing
            // succeeded.
            datapackBees.addAll(event.declaredBeeTypes());
            datapackCentrifugeBees.addAll(event.declaredCentrifugeBeeTypes());
            throw new RegistrationFailure(failure, datapackBees, datapackCentrifugeBees);
        }
    }

    @ApiStatus.Internal
    public static final class RegistrationFailure extends IllegalStateException {
        private final Set<ResourceLocation> beeTypes;
        private final Set<ResourceLocation> centrifugeBeeTypes;

        private RegistrationFailure(
                Throwable failure,
                Set<ResourceLocation> beeTypes,
                Set<ResourceLocation> centrifugeBeeTypes
        ) {
            super("Resource recipe registration failed", failure);
            this.beeTypes = Set.copyOf(beeTypes);
            this.centrifugeBeeTypes = Set.copyOf(centrifugeBeeTypes);
        }

        public Set<ResourceLocation> beeTypes() {
            return this.beeTypes;
        }

        public Set<ResourceLocation> centrifugeBeeTypes() {
            return this.centrifugeBeeTypes;
        }
    }
}
