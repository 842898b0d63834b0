/*
 * Decides whether a centrifuge input arriving from AE2 may be accepted. Each resource output of
 * the matching centrifuge recipe must be available, extractable from the host's account and fit in
 * it, and must have somewhere to go: ME storage or a neighbouring receiver. prepare must run
 * before the other calls each tick, because it snapshots the host, level, storage, account and
 * recipe index, and wipes every cache when any of these change or clear() was called. Checks flow
 * from decision(AEItemKey) to decision(recipe), then evaluate, then probe. Results are cached per
 * resource in routes and per recipe in checks, and rejected recipes queue in waiting for
 * refreshWaitingRecipes to retry. Probes are capped per tick and by shared cost budgets, so a
 * recipe can come back DEFERRED and resume its scan on a later tick.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceManualOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRecipeIndex;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceSideConfig;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

final class Ae2ResourceInputGate {
    /**
     * Size limit for routes; once reached, the earliest-inserted resource is dropped to make room.
     */
    private static final int MAX_RESOURCES = 256;
    /**
     * Shared limit for recipes, checks and waiting: recipes stops caching, checks evicts an entry,
     * and decision(recipe) stops queueing.
     */
    private static final int MAX_RECIPES = 256;
    /**
     * Limits probe() calls per tick and also how many waiting recipes one refresh pass retries.
     */
    private static final int MAX_PROBES_PER_TICK = 4;
    /**
     * Ticks an accepted probe or recipe result is reused; rejected results are reused for
     * REJECTED_TICKS instead.
     */
    private static final int ACCEPTED_TICKS = 20;
    private static final int REJECTED_TICKS = 40;

    /**
     * Per-resource probe cache, insertion-ordered so eviction at the size limit removes the oldest
     * route.
     */
    private final LinkedHashMap<ResourceKey, Route> routes = new LinkedHashMap<>();
    /**
     * Per-recipe availability cache, keyed by identity; it is only emptied when prepare
     * invalidates.
     */
    private final IdentityHashMap<ResourceCentrifugeRecipe, Boolean> recipes = new IdentityHashMap<>();
    private final IdentityHashMap<ResourceCentrifugeRecipe, RecipeCheck> checks = new IdentityHashMap<>();
    /**
     * Recipes that were rejected, in insertion order so refreshWaitingRecipes retries them front
     * to back.
     */
    private final LinkedHashSet<ResourceCentrifugeRecipe> waiting = new LinkedHashSet<>();
    /**
     * Tick of the last refresh pass, so the pass runs at most once per tick.
     */
    private long refreshTick = Long.MIN_VALUE;

    private ServerLevel level;
    private BlockEntity host;
    private Ae2OutputStateHolder holder;
    private Ae2PushBuffers buffers;
    private MEStorage storage;
    private IActionSource actionSource;
    private ResourceRecipeIndex recipeIndex;
    private boolean registrationFailed;
    private boolean resourceReloadBlocked;
    private long recipeVersion = Long.MIN_VALUE;
    private long tick;
    private long probeTick = Long.MIN_VALUE;
    private int probes;
    private boolean meEnabled;
    private long nativeRevision;
    private ResourceSideConfig nativeConfig;
    private ResourceAccount account;
    private ResourceAccount.Reference source;
    private boolean accountReady = true;
    /**
     * Volatile so a clear() from another thread is seen by the next prepare, which then drops all
     * caches.
     */
    private volatile boolean invalidated;

    /**
     * Must be called before any decision in a tick, because later methods read the fields it sets
     * and assume level, holder and buffers are current.
     */
    void prepare(IAe2InputHost input, Ae2OutputStateHolder holder, Ae2PushBuffers buffers,
                 MEStorage storage, long currentTick) {
        // The host only counts when it is both a BlockEntity and a centrifuge tile; otherwise it
        // and everything derived from it stay null.
        BlockEntity currentHost = input instanceof BlockEntity blockEntity
                && input instanceof IMekCentrifugeTile ? blockEntity : null;
        ServerLevel currentLevel = currentHost == null
                || !(currentHost.getLevel() instanceof ServerLevel serverLevel) ? null : serverLevel;
        ResourceHiveHost structuredHost = currentHost == null
                ? null : ResourceHiveHost.existing(currentHost);
        ResourceAccount.Reference currentSource = structuredHost == null
                ? null : structuredHost.reference();
        ResourceAccount currentAccount = null;
        // Without a structured source the account is treated as ready; a failing account lookup
        // marks it not ready, so evaluate rejects every recipe.
        boolean currentAccountReady = true;
        if (currentSource != null) {
            try {
                currentAccount = structuredHost.account(currentHost);
                currentAccountReady = currentAccount.canExtract(currentSource);
            } catch (RuntimeException | LinkageError error) {
                currentAccountReady = false;
                report(currentHost, error);
            }
        }
        boolean currentMeEnabled = input.productivebeesgenesis$isOutputPushEnabled()
                && (structuredHost == null || structuredHost.meOutputEnabled());
        long currentRecipeVersion = ProductiveBeesGenesis.RECIPE_VERSION.get();
        boolean currentReloadBlocked = currentLevel != null
                && ResourceRuntime.reloadBlocked(currentLevel.getServer());
        long currentNativeRevision = structuredHost == null
                ? 0L : structuredHost.nativeConfig().revision();
        // Any change to the inputs that cached decisions depend on discards every route,
        // availability result, recipe check and waiting entry. The native config is compared by
        // identity as well as by revision.
        if (invalidated || this.host != currentHost || this.storage != storage
                || this.recipeVersion != currentRecipeVersion
                || this.meEnabled != currentMeEnabled
                || this.nativeRevision != currentNativeRevision
                || this.nativeConfig != (structuredHost == null ? null : structuredHost.nativeConfig())
                || this.account != currentAccount
                || !Objects.equals(this.source, currentSource)
                || this.accountReady != currentAccountReady
                || this.resourceReloadBlocked != currentReloadBlocked) {
            invalidated = false;
            routes.clear();
            recipes.clear();
            checks.clear();
            waiting.clear();
            // The action source is only rebuilt on invalidation, using the grid node when it
            // exists and an empty source otherwise.
            actionSource = holder.getAe2GridNode() instanceof IManagedGridNode managedNode
                    && managedNode.getNode() != null
                    ? IActionSource.ofMachine(managedNode::getNode)
                    : IActionSource.empty();
        }
        this.host = currentHost;
        this.level = currentLevel;
        // When recipe registration has failed, no index is loaded and later checks fall back to
        // the unmanaged-admission rule.
        this.registrationFailed = currentLevel != null
                && ResourceRuntime.recipeRegistrationFailed(currentLevel.getServer());
        this.recipeIndex = null;
        if (currentLevel != null && !registrationFailed) {
            try {
                recipeIndex = ResourceRuntime.recipes(currentLevel.getServer());
            } catch (IllegalStateException error) {
                // An index failure is only tolerated when it coincides with a registration
                // failure; any other IllegalStateException is rethrown.
                if (!ResourceRuntime.recipeRegistrationFailed(currentLevel.getServer())) {
                    throw error;
                }
                registrationFailed = true;
            }
        }
        this.resourceReloadBlocked = currentReloadBlocked;
        this.holder = holder;
        this.buffers = buffers;
        this.storage = storage;
        this.tick = currentTick;
        this.recipeVersion = currentRecipeVersion;
        this.meEnabled = currentMeEnabled;
        this.nativeRevision = currentNativeRevision;
        this.nativeConfig = structuredHost == null ? null : structuredHost.nativeConfig();
        this.account = currentAccount;
        this.source = currentSource;
        this.accountReady = currentAccountReady;
        // The probe counter resets only on the first prepare of a new tick, so several prepares in
        // one tick share MAX_PROBES_PER_TICK.
        if (probeTick != currentTick) {
            probeTick = currentTick;
            probes = 0;
        }
    }

    void clear() {
        invalidated = true;
    }

    boolean hasWaitingRecipes() {
        return !waiting.isEmpty();
    }

    /**
     * Retries up to four waiting recipes from the front. Accepted recipes notify the holder and
     * leave the queue; the rest are re-appended, which rotates the queue. For example, with
     * [A,B,C,D,E], A and B rejected, C accepted and D rejected, the result is [E,A,B,D].
     */
    void refreshWaitingRecipes() {
        if (refreshTick == tick) {
            return;
        }
        refreshTick = tick;
        int limit = Math.min(MAX_PROBES_PER_TICK, waiting.size());
        for (int index = 0; index < limit; index++) {
            ResourceCentrifugeRecipe recipe = waiting.iterator().next();
            waiting.remove(recipe);
            if (decision(recipe) == Decision.ACCEPTED) {
                holder.onResourceOutputRecovered();
            } else {
                waiting.add(recipe);
            }
        }
    }

    /**
     * Coarse check that ignores routing and space. In degraded mode only unmanaged inputs pass.
     * Without an index, or for an input with no matching recipe, it passes. An exception fails it.
     */
    boolean resourcesAvailable(AEItemKey input) {
        if (registrationFailed || resourceReloadBlocked) {
            return ResourceRuntime.centrifugeAdmission(
                    level.getServer(), input.getReadOnlyStack())
                    == ResourceRuntime.CentrifugeAdmission.UNMANAGED;
        }
        if (recipeIndex == null || recipeIndex.centrifugeRecipes().isEmpty()) {
            return true;
        }
        try {
            RecipeHolder<ResourceCentrifugeRecipe> recipe = recipeIndex.centrifuge(input.getReadOnlyStack());
            return recipe == null || available(recipe.value());
        } catch (RuntimeException | LinkageError error) {
            report(input, error);
            return false;
        }
    }

    /**
     * A recipe is available only if every output resource is available on the server, and the loop
     * stops at the first missing one. Results are cached until recipes holds 256 entries, after
     * which they are recomputed each call.
     */
    private boolean available(ResourceCentrifugeRecipe recipe) {
        Boolean cached = recipes.get(recipe);
        if (cached != null) {
            return cached;
        }

        boolean complete = true;
        for (var output : recipe.outputs()) {
            if (!ResourceRuntime.available(level.getServer(), output.key())) {
                complete = false;
                break;
            }
        }
        if (recipes.size() < MAX_RECIPES) {
            recipes.put(recipe, complete);
        }
        return complete;
    }

    /**
     * Anything other than ACCEPTED, including DEFERRED, refuses the input.
     */
    boolean canReceive(AEItemKey input) {
        return decision(input) == Decision.ACCEPTED;
    }

    /**
     * Inputs without a managed recipe are accepted. An accepted recipe with an account must also
     * fit the whole batch: the per-unit maximum is scaled by the unit count of this stack, and if
     * that does not fit, the recipe is queued for retry.
     */
    Decision decision(AEItemKey input) {
        if (registrationFailed || resourceReloadBlocked) {
            return resourcesAvailable(input) ? Decision.ACCEPTED : Decision.REJECTED;
        }
        if (recipeIndex == null || recipeIndex.centrifugeRecipes().isEmpty()) {
            return Decision.ACCEPTED;
        }
        try {
            RecipeHolder<ResourceCentrifugeRecipe> recipe = recipeIndex.centrifuge(input.getReadOnlyStack());
            if (recipe == null) {
                return Decision.ACCEPTED;
            }
            Decision decision = decision(recipe.value());
            if (decision == Decision.ACCEPTED && account != null) {
                // The check exists here because evaluate created it on this accepted path, with
                // maximum set since account is non-null.
                RecipeCheck check = checks.get(recipe.value());
                long units = recipe.value().units(input.getReadOnlyStack());
                var batchOutputs = scaledMaximum(check, units);
                if (!ResourceHiveHost.existing(host).fitsExact(account, batchOutputs)) {
                    waiting.add(recipe.value());
                    return Decision.REJECTED;
                }
            }
            return decision;
        } catch (RuntimeException | LinkageError error) {
            report(input, error);
            return Decision.REJECTED;
        }
    }

    /**
     * Decides for a recipe and reports the routing result to the production monitor, except
     * DEFERRED, which is not a final answer. Rejections enter waiting if there is room, and
     * acceptances leave it.
     */
    Decision decision(ResourceCentrifugeRecipe recipe) {
        if (registrationFailed || resourceReloadBlocked) {
            return Decision.REJECTED;
        }
        Decision decision = evaluate(recipe);
        var structuredHost = host == null ? null : ResourceHiveHost.existing(host);
        if (structuredHost != null && decision != Decision.DEFERRED) {
            structuredHost.productionMonitor().route(
                    recipe.outputs(), decision == Decision.REJECTED);
        }
        if (decision == Decision.REJECTED && waiting.size() < MAX_RECIPES) {
            waiting.add(recipe);
        } else if (decision == Decision.ACCEPTED) {
            waiting.remove(recipe);
        }
        return decision;
    }

    /**
     * Checks run cheapest first: account readiness and availability, then per-output
     * extractability, then whether the planned maximum fits the account, and only then output
     * probing.
     */
    private Decision evaluate(ResourceCentrifugeRecipe recipe) {
        try {
            if (!accountReady || !available(recipe)) {
                return Decision.REJECTED;
            }
            if (account != null) {
                for (var output : recipe.outputs()) {
                    if (!account.canExtract(source, output.key())) {
                        return Decision.REJECTED;
                    }
                }
            }
            RecipeCheck check = checks.get(recipe);
            if (check == null) {
                // IdentityHashMap has no insertion order, so this evicts whichever entry its
                // iteration yields first.
                if (checks.size() >= MAX_RECIPES) {
                    checks.remove(checks.keySet().iterator().next());
                }
                check = new RecipeCheck();
                checks.put(recipe, check);
            }
            if (account != null) {
                var context = host instanceof PbRecipeContext value ? value : null;
                int currentProductivity = context == null ? 1 : context.productivityModifier();
                double currentStability = context == null ? 0.0D : context.stabilityBonus();
                // The planned maximum depends on productivity and stability, so it is replanned
                // when either changes, and the scaled copy is dropped with it.
                if (check.maximum == null || check.productivity != currentProductivity
                        || check.stability != currentStability) {
                    check.maximum = ResourceProductionApi.planCentrifuging(
                            recipe, currentProductivity, currentStability, 0L).maximumExact();
                    check.scaledMaximum = null;
                    check.productivity = currentProductivity;
                    check.stability = currentStability;
                }
                if (!ResourceHiveHost.existing(host).fitsExact(account, check.maximum)) {
                    return Decision.REJECTED;
                }
            }
            // A second call in the same tick returns the stored decision, so a scan deferred
            // earlier this tick stays DEFERRED rather than probing again.
            if (check.evaluatedTick == tick) {
                return check.decision;
            }
            check.evaluatedTick = tick;
            // Reuse the previous result until its accept/reject window has elapsed.
            if (check.checkedAt != Long.MIN_VALUE && tick >= check.checkedAt
                    && tick - check.checkedAt < (check.decision == Decision.ACCEPTED
                    ? ACCEPTED_TICKS : REJECTED_TICKS)) {
                return check.decision;
            }
            // The cursor is deliberately not reset, so a scan deferred after two outputs resumes
            // at the third output on a later tick.
            check.checkedAt = Long.MIN_VALUE;
            check.decision = Decision.DEFERRED;
            List<ResourceProductionRecipe.Output> outputs = recipe.outputs();
            while (check.cursor < outputs.size()) {
                Decision probe = probe(outputs.get(check.cursor).key());
                if (probe == Decision.DEFERRED) {
                    return probe;
                }
                if (probe == Decision.REJECTED) {
                    // A rejected output restarts the next scan from the first output.
                    check.cursor = 0;
                    check.checkedAt = tick;
                    check.decision = probe;
                    return probe;
                }
                check.cursor++;
            }
            check.cursor = 0;
            check.checkedAt = tick;
            check.decision = Decision.ACCEPTED;
            return check.decision;
        } catch (RuntimeException | LinkageError error) {
            report(recipe, error);
            return Decision.REJECTED;
        }
    }

    // Simulates inserting one unit into ME storage, falling back to neighbouring receivers.
    private Decision probe(ResourceKey resource) {
        Route route = routes.get(resource);
        // Uses the same accept and reject windows as the recipe-level cache, per resource.
        if (route != null && route.checkedAt != Long.MIN_VALUE && tick >= route.checkedAt
                && tick - route.checkedAt
                < (route.accepted ? ACCEPTED_TICKS : REJECTED_TICKS)) {
            return route.accepted ? Decision.ACCEPTED : Decision.REJECTED;
        }
        // A deferred answer uses no probe slot and leaves the route untouched.
        if (probes >= MAX_PROBES_PER_TICK) {
            return Decision.DEFERRED;
        }

        var gate = buffers.insertCostTracker;
        // Budgets are tracked per storage, or per server when there is no storage.
        Object finiteScope = storage == null ? level.getServer() : storage;
        if (Ae2GlobalInsertBudget.isExhausted(tick) || gate.isExhausted(tick)
                || !holder.tryAcquireNetworkWork(finiteScope, tick)
                || !holder.tryAcquireResourceProbe(finiteScope, tick)) {
            return Decision.DEFERRED;
        }
        probes++;
        // Routes are created only after the budgets allow a probe, so deferred resources never
        // fill the cache.
        if (route == null) {
            route = new Route();
            if (routes.size() >= MAX_RESOURCES) {
                routes.remove(routes.keySet().iterator().next());
            }
            routes.put(resource, route);
        }
        boolean accepted = false;
        try {
            // The resolved flag separates "not yet resolved" from a resolution that returned null;
            // a null key skips ME storage.
            if (!route.resolved) {
                route.key = Ae2ResourceKeyBridge.resolve(level.registryAccess(), resource);
                route.resolved = true;
            }
            // EMC resources are never offered to ME storage and can only be accepted by a
            // neighbour.
            if (meEnabled && storage != null && route.key != null
                    && !ResourceTypes.EMC.equals(resource)) {
                long inserted = buffers.measuredStorage.prepare(
                        storage, tick, gate).insert(
                        route.key, 1L, Actionable.SIMULATE, actionSource);
                // A simulated insert of one unit may only report 0 or 1; anything else counts as
                // an error and the resource is rejected.
                if (inserted < 0L || inserted > 1L) {
                    throw new IllegalStateException("Invalid resource acceptance probe");
                }
                accepted = inserted == 1L;
            }
            // The neighbour check is timed, and the finally block charges its cost to the gate,
            // the holder and the global budget even if it throws.
            if (!accepted) {
                long started = System.nanoTime();
                try {
                    accepted = ResourceManualOutput.canReceiveNeighbor(host, resource);
                } finally {
                    long elapsed = Math.max(0L, System.nanoTime() - started);
                    gate.recordForNetwork(finiteScope, tick, elapsed);
                    holder.recordNetworkCost(finiteScope, tick, elapsed, 150000L);
                    Ae2GlobalInsertBudget.recordCost(tick, elapsed);
                }
            }
        } catch (RuntimeException | LinkageError error) {
            report(resource, error);
        }
        // The result is stored even after an error, so a failing resource stays rejected for
        // REJECTED_TICKS before it is probed again.
        route.checkedAt = tick;
        route.accepted = accepted;
        return accepted ? Decision.ACCEPTED : Decision.REJECTED;
    }

    /**
     * A single batch reuses the unscaled maximum. Otherwise each amount is multiplied and cached
     * by batch count: {X:3} at 4 batches gives {X:12}, a repeat call with 4 reuses it, and a call
     * with 5 rebuilds it.
     */
    private static Map<ResourceKey, BigInteger> scaledMaximum(
            RecipeCheck check, long batches) {
        if (batches == 1L) {
            return check.maximum;
        }
        if (check.scaledMaximum == null || check.scaledUnits != batches) {
            var scale = BigInteger.valueOf(batches);
            var scaled = new LinkedHashMap<ResourceKey, BigInteger>();
            for (var output : check.maximum.entrySet()) {
                scaled.put(output.getKey(), output.getValue().multiply(scale));
            }
            check.scaledUnits = batches;
            check.scaledMaximum = scaled;
        }
        return check.scaledMaximum;
    }

    /**
     * Logs a throttled warning naming the subject and the error, and leaves the caller's rejection
     * or skip in place.
     */
    private static void report(Object subject, Throwable error) {
        LogThrottle.warn("ae2_resource_input_gate",
                "扩展资源取料检查失败，本轮跳过且保留原料 key={}: {}", subject, error.toString());
    }

    /**
     * DEFERRED means the probe budget ran out before all outputs were checked, and the caller
     * should try again on a later tick.
     */
    enum Decision { ACCEPTED, REJECTED, DEFERRED }

    /**
     * Cached probe state for one resource: its resolved AE key, and whether and when it last
     * accepted.
     */
    private static final class Route {
        AEKey key;
        boolean resolved;
        long checkedAt = Long.MIN_VALUE;
        boolean accepted;
    }

    /**
     * Per-recipe scan state: the resume cursor, the cached decision and its timing, and the
     * planned maximum with the inputs it was planned from, plus its last scaled copy.
     */
    private static final class RecipeCheck {
        int cursor;
        long checkedAt = Long.MIN_VALUE;
        long evaluatedTick = Long.MIN_VALUE;
        Decision decision = Decision.DEFERRED;
        int productivity;
        double stability;
        Map<ResourceKey, BigInteger> maximum;
        long scaledUnits;
        Map<ResourceKey, BigInteger> scaledMaximum;
    }
}
