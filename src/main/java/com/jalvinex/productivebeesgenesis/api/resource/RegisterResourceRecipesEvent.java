/*
 * Collects resource production and centrifuge recipes that listeners register during one event,
 * keyed by recipe id in registration order. It also records every bee named by a registration
 * attempt. All calls must come from the thread that built the event. Registration is allowed only
 * until finish seals it, and finishedCentrifuging is readable only after that. The declared bee
 * sets stay readable in either state, so a caller can report the bees involved even when
 * registration failed.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.ApiStatus;

/**
 * Synchronous registration; all methods must run on the thread that created the event.
 */
public final class RegisterResourceRecipesEvent extends Event {

    private final long revision;
    /**
     * Captured at construction; every method except revision and the constructor compares the
     * current thread against it.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Production and centrifuge recipes live in separate maps, but an id may appear in only one of
     * them; insertion order is kept so the finished lists follow registration order.
     */
    private final LinkedHashMap<ResourceLocation, RecipeHolder<ResourceProductionRecipe>> recipes = new LinkedHashMap<>();
    private final Set<ResourceLocation> declaredBees = new HashSet<>();
    private final LinkedHashMap<ResourceLocation, RecipeHolder<ResourceCentrifugeRecipe>> centrifuging = new LinkedHashMap<>();
    /**
     * Cleared once by finish and never set again, so any later registration or a second finish
     * throws.
     */
    private boolean open = true;
    private final Set<ResourceLocation> declaredCentrifugeBees = new HashSet<>();

    @ApiStatus.Internal
    public RegisterResourceRecipesEvent(long revision) {
        if (revision < 0) throw new IllegalArgumentException("Invalid resource recipe revision");
        this.revision = revision;
    }

    public long revision() {
        return revision;
    }

    public void register(ResourceLocation id, ResourceProductionRecipe recipe) {
        checkOpen();
        Objects.requireNonNull(id);
        Objects.requireNonNull(recipe);
        // The bee is recorded before the duplicate check, so a bee whose registration is rejected
        // as a duplicate still appears in declaredBeeTypes.
        declaredBees.add(recipe.bee());
        if (recipes.containsKey(id) || centrifuging.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate resource recipe: " + id);
        }
        recipes.put(id, new RecipeHolder<>(id, recipe));
    }

    public void register(ResourceLocation id, ResourceLocation bee, List<ResourceProductionRecipe.Output> outputs) {
        checkOpen();
        Objects.requireNonNull(id);
        // The bee is declared before the recipe constructor runs, so it is still reported if
        // constructing the recipe throws.
        declaredBees.add(Objects.requireNonNull(bee));
        register(id, new ResourceProductionRecipe(bee, outputs));
    }

    @ApiStatus.Internal
    public java.util.Set<ResourceLocation> declaredBeeTypes() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Registration belongs to its server thread");
        }
        // Checks only the thread, not the open flag, so it returns a copy both during and after
        // registration.
        return java.util.Set.copyOf(declaredBees);
    }

    @ApiStatus.Internal
    public java.util.Set<ResourceLocation> declaredCentrifugeBeeTypes() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Registration belongs to its server thread");
        }
        return java.util.Set.copyOf(declaredCentrifugeBees);
    }

    public void registerCentrifuging(ResourceLocation id, ResourceCentrifugeRecipe recipe) {
        checkOpen();
        Objects.requireNonNull(id);
        Objects.requireNonNull(recipe);
        declaredCentrifugeBees.add(recipe.bee());
        if (recipes.containsKey(id) || centrifuging.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate resource recipe: " + id);
        }
        centrifuging.put(id, new RecipeHolder<>(id, recipe));
    }

    @ApiStatus.Internal
    public List<RecipeHolder<ResourceCentrifugeRecipe>> finishedCentrifuging() {
        // Unlike finish, this requires the event to be sealed already; calling it before finish
        // throws.
        if (open || Thread.currentThread() != owner) {
            throw new IllegalStateException("Registration is not finished");
        }
        return List.copyOf(centrifuging.values());
    }

    /**
     * Seals the registration phase and returns an immutable copy of accepted recipes.
     */
    @ApiStatus.Internal
    public List<RecipeHolder<ResourceProductionRecipe>> finish() {
        // Going through checkOpen makes finish a one-time call: a second call sees open false and
        // throws.
        checkOpen();
        open = false;
        return List.copyOf(recipes.values());
    }

    private void checkOpen() {
        if (Thread.currentThread() != owner || !open) {
            throw new IllegalStateException("Resource recipes can only be registered during the synchronous event");
        }
    }
}
