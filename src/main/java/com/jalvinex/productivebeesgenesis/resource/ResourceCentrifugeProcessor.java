/*
 * Runs one lane of a resource centrifuge against a hive host's resource account, turning an input
 * stack into reserved, then committed, resource outputs. The static tick entry point gates on
 * runtime admission and output availability. It then resolves or creates the host and hands off to
 * a per-host processor instance, whose advance method plans ticks, simulates debits, reserves a
 * ticket, performs the real energy and input debits, and commits or defers completion. The
 * instance caches decoded lane work, per-lane templates and per-recipe encodings and roll
 * envelopes, and it tracks per-lane failures for throttled logging. The remaining static helpers
 * answer input, work and lane-state queries for the entity, falling back to the source account
 * when the host account cannot be resolved.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.mek.PbVirtualTickPlan;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import mekanism.common.lib.security.ISecurityTile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceCentrifugeProcessor {
    /**
     * Decoded work per lane, reused only while the account, raw tag and registry provider are the
     * same instances as when decoded.
     */
    private final Map<Integer, Cached> decoded = new HashMap<>();
    /**
     * Fresh-work templates per lane, cleared together with encodedRecipes whenever the recipe
     * revision or the registry access instance changes.
     */
    private final Map<Integer, ResourceCentrifugeWork> templates = new HashMap<>();
    private static final int MAX_RECIPE_TEMPLATES = 128;
    /**
     * Keyed by recipe identity, not equality, and capped at MAX_RECIPE_TEMPLATES entries.
     */
    private final Map<ResourceCentrifugeRecipe, RecipeTemplate> encodedRecipes = new IdentityHashMap<>();
    /**
     * Starts at Long.MIN_VALUE so the first advance compares it against the live revision and
     * resets the caches.
     */
    private long templateRevision = Long.MIN_VALUE;
    private HolderLookup.Provider templateProvider;
    /**
     * One record per failing lane, kept until a completion on that lane removes it and logs
     * recovery.
     */
    private final Map<Integer, LaneFailure> laneFailures = new HashMap<>();

    /**
     * Returns UNMANAGED when the lane has no managed work and no recipe, BLOCKED when work cannot
     * proceed this call, and WORKING only from advance.
     */
    public static Result tick(Access access, int budget) {
        if (access.entity().getLevel() instanceof ServerLevel level) {
            var admission = ResourceRuntime.centrifugeAdmission(level.getServer(), access.input());
            // An unavailable runtime blocks without returning input, so the stack stays in the
            // machine.
            if (admission == ResourceRuntime.CentrifugeAdmission.UNAVAILABLE) return Result.BLOCKED;
            // When the runtime does not manage this input, existing lane work or a blocked lane
            // still has to finish. Such work is held back while recipes are reloading or
            // unavailable.
            if (admission == ResourceRuntime.CentrifugeAdmission.UNMANAGED) {
                if (!hasWork(access.entity(), access.lane())) return Result.UNMANAGED;
                if (ResourceRuntime.reloadBlocked(level.getServer())
                        || ResourceRuntime.recipesUnavailable(level.getServer())) return Result.BLOCKED;
            }
            // A recipe is only looked up for READY admission, so existing work on an unmanaged
            // input proceeds with holder null.
            var holder = admission == ResourceRuntime.CentrifugeAdmission.READY
                    ? ResourceRuntime.recipes(level.getServer()).centrifuge(access.input()) : null;
            // When a matched recipe's outputs are not available, input is handed back unless the
            // existing host's lane is blocked or its account cannot be resolved, in which case the
            // stack is kept for the pending lane state.
            if (holder != null && !ResourceInputAdmission.outputsAvailable(
                    level.getServer(), holder.value())) {
                var existingHost = ResourceHiveHost.existing(access.entity());
                if (existingHost != null && existingHost.reference() != null) {
                    try {
                        var account = existingHost.account(access.entity());
                        if (laneBlocked(account, access.lane())) return Result.BLOCKED;
                    } catch (IllegalStateException ignored) {
                        return Result.BLOCKED;
                    }
                }
                access.returnInput();
                return Result.BLOCKED;
            }
            // Without a new recipe and with no pending work there is nothing to continue.
            if (holder == null && !hasWork(access.entity(), access.lane())) return Result.UNMANAGED;
            // A host is only created for a new recipe. Continuing work needs an existing host, and
            // a failed creation falls back to any existing one.
            var host = holder == null ? ResourceHiveHost.existing(access.entity())
                    : ResourceHiveHost.ensureMechanical(access.entity());
            if (host == null) host = ResourceHiveHost.existing(access.entity());
            // No usable reference: without a recipe the lane is simply unmanaged, while with one
            // the creation failed and the lane is blocked.
            if (host == null || host.reference() == null) return holder == null ? Result.UNMANAGED : Result.BLOCKED;
            if (holder != null) {
                host.productionMonitor().observe(access.lane(), holder.value().outputs(),
                        ResourceProductionSnapshot.State.WAITING_OUTPUT, level.getGameTime());
            }
            try {
                var account = host.account(access.entity());
                // The account's own lane work is the authority here; hasWork may have been
                // satisfied only by a blocked lane state.
                if (holder == null && account.centrifugeWork(access.lane()) == null) return Result.UNMANAGED;
                // The processor is created lazily and stored on the host, so its caches live as
                // long as that host object.
                if (host.centrifugeProcessor == null) host.centrifugeProcessor = new ResourceCentrifugeProcessor();
                // A negative budget is clamped to zero ticks before planning.
                return host.centrifugeProcessor.advance(access, host, account, level, Math.max(0, budget), holder);
            } catch (IllegalStateException exception) {
                // An existing status is kept, so a more specific earlier reason is not
                // overwritten.
                if (host.status().isEmpty()) host.status("invalid_resource_host");
                // Input is handed back only when canReturnUnstartedInput proves that nothing on
                // the source account depends on it.
                if (canReturnUnstartedInput(access, host, level)) access.returnInput();
                return Result.BLOCKED;
            }
        }
        return Result.UNMANAGED;
    }

    /**
     * True only when the account store is valid and persisted, and the source account belongs to
     * the entity's owner. That account must also have no binding, no work or blocked state on this
     * lane, no production or transfer ticket and no isolated requests. An entity that is not an
     * ISecurityTile is compared against null.
     */
    private static boolean canReturnUnstartedInput(Access access, ResourceHiveHost host,
                                                   ServerLevel level) {
        ResourceAccounts accounts = ResourceRuntime.accounts(level.getServer()).accounts();
        if (accounts.hasInvalidData() || !accounts.persistenceFailure().isEmpty()) return false;
        ResourceAccount source = accounts.find(host.reference().sourceId());
        if (source == null || !source.owner().equals(access.entity()
                instanceof ISecurityTile tile
                ? tile.getOwnerUUID() : null)) return false;
        return source.binding() == null && source.centrifugeWork(access.lane()) == null
                && !laneBlocked(source, access.lane()) && source.productionTicket() == null
                && source.transferTicket() == null && !source.hasIsolatedRequests();
    }

    /**
     * Reports whether any lane's stored work, decoded through the processor cache, expects an
     * input with the same item and components as the given stack; counts are ignored. Any runtime
     * failure yields false.
     */
    public static boolean hasPendingInput(BlockEntity entity, ItemStack input) {
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (host == null || host.reference() == null || entity.getLevel() == null) return false;
        try {
            ResourceAccount account = retainedAccount(entity, host);
            if (account == null) return false;
            if (account.centrifugeWork.isEmpty()) {
                return false;
            }
            if (host.centrifugeProcessor == null) host.centrifugeProcessor = new ResourceCentrifugeProcessor();
            for (var entry : account.centrifugeWork.entrySet()) {
                if (ItemStack.isSameItemSameComponents(input, host.centrifugeProcessor.decodedWork(
                        account,
                        entry.getKey(),
                        entry.getValue(),
                        entity.getLevel().registryAccess()
                ).input)) return true;
            }
            return false;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A blocked lane counts as work, so callers keep the lane managed until it is cleared.
     */
    public static boolean hasWork(BlockEntity entity, int lane) {
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (host == null || host.reference() == null) return false;
        try {
            var account = retainedAccount(entity, host);
            return account != null && (laneBlocked(account, lane) || account.centrifugeWork(lane) != null);
        } catch (IllegalStateException exception) {
            return false;
        }
    }

    /**
     * Prefers the host-resolved account and falls back to originalAccount when resolution throws
     * IllegalStateException. It can still return null.
     */
    private static ResourceAccount retainedAccount(BlockEntity entity, ResourceHiveHost host) {
        try {
            return host.account(entity);
        } catch (IllegalStateException exception) {
            return originalAccount(entity, host);
        }
    }

    /**
     * Looks the source account up directly and accepts it only on a server level, for a security
     * tile with a non-null owner equal to the account owner.
     */
    private static ResourceAccount originalAccount(BlockEntity entity, ResourceHiveHost host) {
        if (!(entity.getLevel() instanceof ServerLevel level)
                || !(entity instanceof ISecurityTile tile) || tile.getOwnerUUID() == null) return null;
        var account = ResourceRuntime.accounts(level.getServer()).accounts()
                .find(host.reference().sourceId());
        return account != null && account.owner().equals(tile.getOwnerUUID()) ? account : null;
    }

    /**
     * Null means the lane holds no work and accepts any input. EMPTY means the lane is blocked,
     * unresolved or failed, so no input is acceptable. Otherwise a copy of the stored work's input
     * is returned, so callers cannot mutate the cached stack.
     */
    public static ItemStack requiredLaneInput(BlockEntity entity, int lane) {
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (host == null || host.reference() == null) return null;
        try {
            ResourceAccount account = retainedAccount(entity, host);
            if (account == null) return ItemStack.EMPTY;
            if (laneBlocked(account, lane)) return ItemStack.EMPTY;
            CompoundTag raw = account.centrifugeWork(lane);
            if (raw == null) {
                // Dropping the cached decode keeps a stale entry from answering after the lane's
                // work is gone.
                if (host.centrifugeProcessor != null) host.centrifugeProcessor.decoded.remove(lane);
                return null;
            }
            if (host.centrifugeProcessor == null) {
                host.centrifugeProcessor = new ResourceCentrifugeProcessor();
            }
            return host.centrifugeProcessor
                    .decodedWork(
                            account, lane, raw, entity.getLevel().registryAccess()
                    ).input
                    .copy();
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Cache hits require reference equality of account, tag and provider. A replaced tag with
     * equal contents is therefore decoded again, which ties the cache to the exact stored
     * instance.
     */
    private ResourceCentrifugeWork decodedWork(ResourceAccount account, int lane, CompoundTag raw,
                                               HolderLookup.Provider provider) {
        Cached cached = decoded.get(lane);
        if (cached == null || cached.account() != account || cached.raw() != raw
                || cached.provider() != provider) {
            cached = new Cached(account, raw, provider,
                    ResourceCentrifugeWork.load(raw, provider));
            decoded.put(lane, cached);
        }
        return cached.work();
    }

    /**
     * When full, one entry is evicted before insertion. IdentityHashMap has no defined order, so
     * which recipe is dropped is unspecified.
     */
    private RecipeTemplate recipeTemplate(ResourceCentrifugeRecipe recipe) {
        RecipeTemplate cached = encodedRecipes.get(recipe);
        if (cached == null) {
            cached = new RecipeTemplate(recipe);
            if (encodedRecipes.size() >= MAX_RECIPE_TEMPLATES) {
                encodedRecipes.remove(encodedRecipes.keySet().iterator().next());
            }
            encodedRecipes.put(recipe, cached);
        }
        return cached;
    }

    /**
     * Reuses the recipe's encoded form and re-encodes the input only when the cached stack differs
     * in item or components, then stamps both onto the work.
     */
    private void encodeTemplate(ResourceCentrifugeWork work, HolderLookup.Provider provider) {
        RecipeTemplate cached = recipeTemplate(work.recipe);
        if (cached.input == null
                || !ItemStack.isSameItemSameComponents(cached.input, work.input)) {
            cached.encodedInput = work.input.save(provider);
            cached.input = work.input;
        }
        work.encodeTemplate(cached.encodedRecipe, cached.encodedInput);
    }

    /**
     * With no host the lane is READY. If the host account cannot be resolved, the lane is READY
     * only when the source account has neither work nor a blocked state on it, and UNRESOLVED
     * otherwise or when no such account is found.
     */
    public static ResourceAccount.CentrifugeLaneState laneState(BlockEntity entity, int lane) {
        ResourceHiveHost host = ResourceHiveHost.existing(entity);
        if (host == null || host.reference() == null) return ResourceAccount.CentrifugeLaneState.READY;
        try {
            ResourceAccount account = host.account(entity);
            return account.centrifugeLaneState(lane);
        } catch (IllegalStateException exception) {
            ResourceAccount account = originalAccount(entity, host);
            if (account == null) return ResourceAccount.CentrifugeLaneState.UNRESOLVED;
            return account.centrifugeWork(lane) == null && !laneBlocked(account, lane)
                    ? ResourceAccount.CentrifugeLaneState.READY
                    : ResourceAccount.CentrifugeLaneState.UNRESOLVED;
        }
    }

    private static boolean laneBlocked(ResourceAccount account, int lane) {
        return account.centrifugeLaneState(lane) != ResourceAccount.CentrifugeLaneState.READY;
    }

    /**
     * Step order matters. Every check and simulated debit runs before a ticket is reserved. After
     * reservation, any failure throws so that the catch suspends the ticket instead of silently
     * dropping reserved resources.
     */
    private Result advance(Access access, ResourceHiveHost host, ResourceAccount account,
                           ServerLevel level, int budget, RecipeHolder<ResourceCentrifugeRecipe> newRecipe) {
        ResourceAccount.Ticket ticket = null;
        try {
            if (laneBlocked(account, access.lane())) {
                return Result.BLOCKED;
            }
            // When the account refuses extraction for this host, input is returned because no work
            // has started from it.
            if (!account.canExtract(host.reference())) {
                access.returnInput();
                return Result.BLOCKED;
            }
            if (!access.canOperate()) return Result.BLOCKED;
            // Lanes are limited to 0..255. A bad lane throws into the catch below, which reports
            // an invalid plan without a ticket.
            if (access.lane() < 0 || access.lane() >= 256) {
                throw new IllegalArgumentException("Invalid centrifuge lane");
            }
            // A copy is taken so later checks compare the live slot against the stack as it was
            // before any debit.
            ItemStack input = access.input().copy();
            if (input.isEmpty()) return Result.BLOCKED;
            CompoundTag raw = account.centrifugeWork(access.lane());
            long revision = ResourceRuntime.recipes(level.getServer()).revision();
            RegistryAccess provider = level.registryAccess();
            // A reload or a new registry access makes cached templates, encodings and rolls stale,
            // so all are dropped together.
            if (templateRevision != revision || templateProvider != provider) {
                templates.clear();
                encodedRecipes.clear();
                templateRevision = revision;
                templateProvider = provider;
            }
            ResourceCentrifugeWork work;
            // No stored work means a new operation must start, which needs a matched recipe.
            if (raw == null) {
                if (newRecipe == null) return Result.UNMANAGED;
                ResourceCentrifugeWork template = templates.get(access.lane());
                // A template is reused only for the same revision, recipe instance, recipe id and
                // input item and components. A count change alone keeps it.
                if (template == null || template.revision != revision
                        || template.recipe != newRecipe.value()
                        || !template.recipeId.equals(newRecipe.id())
                        || !ItemStack.isSameItemSameComponents(template.input, input)) {
                    CompoundTag local = newRecipe.value().includePbOutputs()
                            ? access.ordinaryRecipe() : null;
                    // Recipes that include ordinary outputs need the machine's own recipe
                    // snapshot; without it the lane blocks with a status.
                    if (newRecipe.value().includePbOutputs() && local == null) {
                        host.status("missing_pb_recipe");
                        return Result.BLOCKED;
                    }
                    template = new ResourceCentrifugeWork(newRecipe.id(), newRecipe.value(),
                            input, 0, 0L, revision, local);
                    encodeTemplate(template, provider);
                    templates.put(access.lane(), template);
                }
                // Each fresh start derives work with zero progress and a new random seed from the
                // shared template.
                work = template.advance(0, level.random.nextLong());
            } else {
                work = decodedWork(account, access.lane(), raw, level.registryAccess());
                // Stored work must match the slot's item and components, otherwise the lane blocks
                // rather than finishing with a different input.
                if (!ItemStack.isSameItemSameComponents(input, work.input)) {
                    host.status("work_input_changed");
                    return Result.BLOCKED;
                }
            }
            // Any unavailable output resource hands the input back and blocks.
            for (var requiredOutput : work.recipe.outputs()) {
                if (!ResourceRuntime.available(level.getServer(), requiredOutput.key())) {
                    access.returnInput();
                    return Result.BLOCKED;
                }
            }
            var outputAvailability = access.outputAvailability(work.recipe);
            // UNAVAILABLE records a waiting-output state and returns input. DEFERRED only blocks
            // and keeps the input for a later try.
            if (outputAvailability != OutputAvailability.AVAILABLE) {
                if (outputAvailability == OutputAvailability.UNAVAILABLE) {
                    host.productionMonitor().observe(access.lane(), work.recipe.outputs(),
                            ResourceProductionSnapshot.State.WAITING_OUTPUT, level.getGameTime());
                    access.returnInput();
                }
                return Result.BLOCKED;
            }
            host.productionMonitor().observe(access.lane(), work.recipe.outputs(),
                    ResourceProductionSnapshot.State.WAITING_WORK, level.getGameTime());
            // Units scale the roll envelope. The single-unit envelope is cached separately from
            // larger ones.
            int units = work.recipe.units(input);
            int productivity = access.productivity();
            double stability = access.stability();
            RecipeTemplate cached = recipeTemplate(work.recipe);
            Rolls rolls = cached.rolls;
            // Rolls are rebuilt when productivity or stability differs. Stability is compared as
            // an exact double.
            if (rolls == null || rolls.productivity != productivity || rolls.stability != stability) {
                rolls = new Rolls(work.recipe, productivity, stability);
                cached.rolls = rolls;
            }
            ResourceRollPlan rollPlan = rolls.plan;
            Map<ResourceKey, BigInteger> blockEnvelope = rolls.maximum(units);
            // The account caps how many inputs fit, given the per-operation envelope, the stack
            // size and host capacity. Zero means nothing fits, so the input goes back.
            long maximum = account.maximumCentrifugeInputs(host.reference(), blockEnvelope,
                    input.getCount(), host.capacity());
            if (maximum == 0L) {
                access.returnInput();
                return Result.BLOCKED;
            }
            LocalPlan localPlan = work.ordinaryRecipe == null ? null
                    : access.localPlan(work.ordinaryRecipe);
            if (work.ordinaryRecipe != null) {
                if (localPlan == null) {
                    host.status("missing_pb_recipe");
                    return Result.BLOCKED;
                }
                // The local plan can lower the cap further, possibly to zero, which the parallel
                // check then blocks on.
                maximum = Math.min(maximum, localPlan.maximumInputs((int) maximum));
            }
            // Parallelism is at least one requested but never more than the cap; for example a cap
            // of 3 and parallel 8 gives 3.
            int parallel = (int) Math.min(maximum, Math.max(1, access.parallel()));
            if (parallel == 0) {
                return Result.BLOCKED;
            }
            int time = Math.max(1, access.requiredTicks(work.recipe.processingTime()));
            long energyPerTick = access.energyPerTick();
            if (energyPerTick < 0L) throw new IllegalArgumentException("Negative energy cost");
            int eligibleTicks = budget;
            // Existing work whose recipe no longer matches, or whose ordinary recipe is from an
            // older revision, is only allowed enough ticks to finish its paid operation. With time
            // 100 and paidTicks 70 at most 30 ticks run.
            if (raw != null && (newRecipe == null || !newRecipe.id().equals(work.recipeId)
                    || !newRecipe.value().equals(work.recipe)
                    || work.ordinaryRecipe != null
                    && work.revision != ResourceRuntime.recipes(level.getServer()).revision())) {
                eligibleTicks = Math.min(eligibleTicks, Math.max(0, time - work.paidTicks));
            }
            // Results are read as ticks executed, operations completed and progress left over for
            // the next work, given paid progress, budget, time, parallelism, cap, per-tick cost
            // and stored energy.
            var tickPlan = PbVirtualTickPlan.create(work.paidTicks, eligibleTicks, time, parallel,
                    (int) maximum, energyPerTick, access.energy());
            int advancedTicks = tickPlan.executedTicks();
            int complete = tickPlan.completedOperations();
            int nextTicks = tickPlan.remainingProgress();
            // Nothing advanced and nothing completed means energy or budget allowed no progress.
            if (advancedTicks == 0 && complete == 0) {
                return Result.BLOCKED;
            }
            var localBatch = localPlan != null && complete != 0
                    ? localPlan.prepare(complete, work.seed) : null;
            long totalEnergy = tickPlan.energyUsed();
            // Both debits are simulated first and must match exactly before anything is reserved.
            if (access.consumeEnergy(totalEnergy, true) != totalEnergy) {
                return Result.BLOCKED;
            }
            if (complete > 0 && !exact(access.consume(complete, true), input, complete)) {
                return Result.BLOCKED;
            }
            // multiplyExact throws on overflow, which the catch handles as an invalid plan because
            // no ticket exists yet.
            long batchUnits = Math.multiplyExact((long) complete, units);
            // A single operation reuses the per-operation envelope; a batch needs the envelope for
            // the total units.
            var blockMaximum = complete <= 1 ? blockEnvelope : rolls.maximumBatch(batchUnits);
            if (!host.fitsExact(account, blockMaximum)) {
                return Result.BLOCKED;
            }
            var retry = work.evidence(level.registryAccess());
            // No leftover progress clears the lane. Otherwise the next work keeps the seed when no
            // operation completed and draws a new one when some did.
            ResourceCentrifugeWork nextWork = nextTicks == 0 ? null : work.advance(nextTicks,
                    complete == 0 ? work.seed : level.random.nextLong());
            var nextRaw = nextWork == null ? null : nextWork.save(level.registryAccess());
            // The stored-work change is validated before the ticket is reserved, so a rejected tag
            // fails without a ticket.
            account.validateCentrifugeWork(access.lane(), nextRaw);
            // The plan tag records the pre-debit state and planned debits with the reservation.
            var plan = new CompoundTag();
            plan.putString("host", "resource_centrifuging");
            plan.putInt("lane", access.lane());
            plan.putInt("input_before", input.getCount());
            plan.putInt("input_consumed", complete);
            plan.putInt("next_ticks", nextTicks);
            plan.putLong("energy_before", access.energy());
            plan.putLong("energy_cost", totalEnergy);
            if (localBatch != null) plan.put("local_plan", localBatch.snapshot());
            ticket = account.reserveCentrifuge(host.reference(), work.revision, plan, retry, blockMaximum);
            account.start(ticket);
            // Expected outputs are sampled from the prepared plan with the work's seed, bounded by
            // the reserved maximum, and frozen with the next work tag.
            var expected = rollPlan.samplePrepared(batchUnits, work.seed, blockMaximum).exactAmounts();
            account.freezeCentrifuge(ticket, expected, nextRaw);
            // Real debits follow. Any shortfall, or a change of account or input between steps,
            // throws so that the catch suspends the reserved ticket.
            if (access.consumeEnergy(totalEnergy, false) != totalEnergy) {
                throw new IllegalStateException("Incomplete energy debit");
            }
            if (host.account(access.entity()) != account
                    || !exact(access.input(), input, input.getCount())) {
                throw new IllegalStateException("Resource source changed during energy debit");
            }
            if (complete > 0 && !exact(access.consume(complete, false), input, complete)) {
                throw new IllegalStateException("Incomplete resource input debit");
            }
            int remaining = input.getCount() - complete;
            // A fully consumed stack must leave the slot empty; otherwise the slot must hold
            // exactly the remainder.
            if ((remaining == 0 ? !access.input().isEmpty() : !exact(access.input(), input, remaining))
                    || host.account(access.entity()) != account) {
                throw new IllegalStateException("Resource input changed during debit");
            }
            ResourceAccount.Ticket pending = ticket;
            ResourceCentrifugeWork completedWork = nextWork;
            CompoundTag completionTag = nextRaw;
            Map<ResourceKey, BigInteger> planned = expected;
            // A local batch may take over completion. Then the ticket is moved to a deferred state
            // and outputs are committed only when complete is called later.
            boolean deferred = localBatch != null && localBatch.defer(() -> {
                ResourceAccount.DeferredCentrifuge completion = account.deferCentrifuge(
                        pending, access.lane(), completionTag);
                return new LocalBatch.Completion() {
                    private boolean completed;

                    @Override
                    public void complete() {
                        // Completion may be confirmed once; a second call throws.
                        if (completed) {
                            throw new IllegalStateException("Resource completion already confirmed");
                        }
                        // Outputs are confirmed only when the entity is still present and still
                        // resolves to the same account.
                        if (access.entity().isRemoved()
                                || host.account(access.entity()) != account) {
                            throw new IllegalStateException(
                                    "Resource host changed before output confirmation");
                        }
                        completion.complete();
                        completed = true;
                        recordCompletion(access, host, account, level, work, completedWork, planned);
                    }

                    @Override
                    public void uncertain(String failure) {
                        // Uncertainty after a confirmed completion is ignored. Otherwise progress
                        // is reported as inactive and the status is set even when the account call
                        // throws.
                        if (completed) return;
                        try {
                            completion.uncertain(failure);
                        } finally {
                            access.progress(nextTicks, time, false);
                            access.entity().setChanged();
                            host.status("production_uncertain");
                        }
                    }
                };
            });
            // Without deferral the local batch is committed before the account commit.
            if (!deferred && localBatch != null) localBatch.commit();
            access.progress(nextTicks, time, true);
            access.entity().setChanged();
            if (!deferred) {
                // Re-resolving the account makes a host that became invalid throw into the catch
                // before the commit.
                host.account(access.entity());
                account.commitCentrifuge(pending, access.lane(), completionTag);
                recordCompletion(access, host, account, level, work, completedWork, planned);
            }
            return Result.WORKING;
        } catch (RuntimeException exception) {
            if (ticket != null) {
                try {
                    // A reserved ticket whose outcome is unknown suspends production once.
                    // Failures while suspending are attached to the original exception.
                    if (!account.laneSuspended(access.lane())) {
                        account.suspendProduction(ticket, "Resource centrifuge outcome uncertain");
                    }
                } catch (RuntimeException suppressed) {
                    exception.addSuppressed(suppressed);
                }
            }
            reportLaneFailure(access, account, ticket, exception);
            host.status(ticket == null ? "invalid_centrifuge_plan" : "production_uncertain");
            return Result.BLOCKED;
        }
    }

    /**
     * The first failure on a lane, or a failure under a new ticket sequence, is logged at once: a
     * warning before any reservation, an error after one. Further repeats are counted and
     * summarised at most once per 60 seconds of System.nanoTime.
     */
    private void reportLaneFailure(Access access, ResourceAccount account,
                                   ResourceAccount.Ticket ticket, Throwable cause) {
        LaneFailure failure = laneFailures.get(access.lane());
        boolean newFailure = failure == null;
        if (newFailure) {
            failure = new LaneFailure(cause, access.entity().getBlockPos().immutable(),
                    account.reference().sourceId(), ticket == null ? "准备" : "资产交接");
            laneFailures.put(access.lane(), failure);
        }
        // The request stays zero until a ticket is seen, and each new sequence counts as a new
        // failure.
        if (ticket != null && failure.request != ticket.sequence()) {
            failure.request = ticket.sequence();
            newFailure = true;
        }
        if (newFailure) {
            if (ticket == null) {
                LogThrottle.warnWithCooldown("resource_centrifuge_failure", 60_000L,
                        "资源离心准备失败，账户 {}，车道 {}，位置 {}；保留输入与已付进度",
                        failure.accountId, access.lane(), failure.position, failure.cause);
            } else {
                LogThrottle.errorWithCooldown("resource_centrifuge_failure", 60_000L,
                        "资源离心结果未知，账户 {}，请求 {}，车道 {}，位置 {}；原请求继续保管",
                        failure.accountId, failure.request, access.lane(), failure.position,
                        failure.cause);
            }
            return;
        }
        failure.repeats++;
        long now = System.nanoTime();
        if (now - failure.lastSummaryNanos >= 60_000_000_000L) {
            failure.lastSummaryNanos = now;
            LogThrottle.warnWithCooldown("resource_centrifuge_failure", 60_000L,
                    "资源离心故障仍在保管，账户 {}，请求 {}，车道 {}，位置 {}，阶段 {}，首因 {}，期间重复 {} 次",
                    failure.accountId, failure.request, access.lane(), failure.position,
                    failure.phase, failure.cause.toString(), failure.repeats);
        }
    }

    /**
     * Records the frozen outputs, marks the lane producing, and reseeds the decode cache with the
     * account's newly stored tag, so the next decodedWork call hits by identity. A pending lane
     * failure is cleared with a recovery log.
     */
    private void recordCompletion(Access access, ResourceHiveHost host,
                                  ResourceAccount account, ServerLevel level,
                                  ResourceCentrifugeWork work, ResourceCentrifugeWork nextWork,
                                  Map<ResourceKey, BigInteger> outputs) {
        host.productionMonitor().record(outputs);
        host.productionMonitor().observe(access.lane(), work.recipe.outputs(),
                ResourceProductionSnapshot.State.PRODUCING, level.getGameTime());
        if (nextWork == null) decoded.remove(access.lane());
        else decoded.put(access.lane(), new Cached(account,
                account.centrifugeWork(access.lane()), level.registryAccess(), nextWork));
        host.status("ready");
        LaneFailure resolved = laneFailures.remove(access.lane());
        if (resolved != null) {
            LogThrottle.infoWithCooldown("resource_centrifuge_recovery", 60_000L,
                    "资源离心车道已恢复，账户 {}，车道 {}，位置 {}，原失败阶段 {}，首因 {}，期间重复 {} 次",
                    resolved.accountId, access.lane(), resolved.position, resolved.phase,
                    resolved.cause.toString(), resolved.repeats);
        }
    }

    /**
     * True only for the exact count with the same item and components.
     */
    private static boolean exact(ItemStack stack, ItemStack expected, int amount) {
        return stack.getCount() == amount
                && ItemStack.isSameItemSameComponents(stack, expected);
    }

    private record Cached(ResourceAccount account, CompoundTag raw,
                          HolderLookup.Provider provider, ResourceCentrifugeWork work) {}

    /**
     * Per-recipe cache of the encoded recipe, the last encoded input and the roll envelopes.
     * encodeStart throws from getOrThrow when the recipe cannot be encoded.
     */
    private static final class RecipeTemplate {
        final Tag encodedRecipe;
        ItemStack input;
        Tag encodedInput;
        Rolls rolls;

        RecipeTemplate(ResourceCentrifugeRecipe recipe) {
            this.encodedRecipe = ResourceCentrifugeRecipe.CODEC.codec()
                    .encodeStart(NbtOps.INSTANCE, recipe).getOrThrow();
        }
    }

    /**
     * Roll plan and maximum-output envelopes for one productivity and stability pair. The
     * single-unit envelope is computed eagerly and the others on first use.
     */
    private static final class Rolls {
        final int productivity;
        final double stability;
        final ResourceRollPlan plan;
        final Map<ResourceKey, BigInteger> combMaximum;
        Map<ResourceKey, BigInteger> blockMaximum;
        long batchUnits;
        Map<ResourceKey, BigInteger> batchMaximum;

        Rolls(ResourceCentrifugeRecipe recipe, int productivity, double stability) {
            this.productivity = productivity;
            this.stability = stability;
            this.plan = ResourceProductionApi.planCentrifuging(recipe, productivity, stability, 0L);
            this.combMaximum = plan.maximumExact();
        }

        Map<ResourceKey, BigInteger> maximum(int units) {
            if (units == 1) return combMaximum;
            if (blockMaximum == null) blockMaximum = plan.maximumExact(units);
            return blockMaximum;
        }

        /**
         * Caches only the most recent batch size; a different unit count recomputes the envelope.
         */
        Map<ResourceKey, BigInteger> maximumBatch(long units) {
            if (batchMaximum == null || batchUnits != units) {
                var maximum = plan.maximumExact(units);
                batchUnits = units;
                batchMaximum = maximum;
            }
            return batchMaximum;
        }
    }

    /**
     * repeats and lastSummaryNanos drive the throttled summary, and request holds the last ticket
     * sequence seen.
     */
    private static final class LaneFailure {
        final Throwable cause;
        final BlockPos position;
        final UUID accountId;
        final String phase;
        long request;
        long repeats;
        long lastSummaryNanos = System.nanoTime();

        LaneFailure(Throwable cause, BlockPos position, UUID accountId,
                    String phase) {
            this.cause = cause;
            this.position = position;
            this.accountId = accountId;
            this.phase = phase;
        }
    }

    /**
     * UNMANAGED leaves the lane to the machine's own handling. BLOCKED means managed but not
     * progressing this call. WORKING means progress was committed or deferred.
     */
    public enum Result {
        UNMANAGED,
        BLOCKED,
        WORKING
    }

    public enum OutputAvailability {
        AVAILABLE,
        UNAVAILABLE,
        DEFERRED
    }

    /**
     * maximumInputs receives the current cap and may lower it; prepare gets the completed count
     * and the work seed.
     */
    public interface LocalPlan {
        int maximumInputs(int executionLimit);

        LocalBatch prepare(int operations, long seed);
    }

    public interface LocalBatch {
        CompoundTag snapshot();

        void commit();

        /**
         * The default never defers, so advance commits the batch and the account directly.
         */
        default boolean defer(Supplier<Completion> completion) {
            return false;
        }

        interface Completion {
            void complete();

            void uncertain(String reason);
        }
    }

    /**
     * Machine-side view of one lane. Consume and energy calls with simulate true must not change
     * state, since advance simulates and then requires the real call to return the same amount.
     */
    public interface Access {
        BlockEntity entity();

        int lane();

        ItemStack input();

        ItemStack consume(int amount, boolean simulate);

        long energy();

        long energyPerTick();

        long consumeEnergy(long amount, boolean simulate);

        int requiredTicks(int processingTime);

        int parallel();

        int productivity();

        double stability();

        default boolean returnInput() {
            return false;
        }

        boolean canOperate();

        default OutputAvailability outputAvailability(ResourceCentrifugeRecipe recipe) {
            return OutputAvailability.AVAILABLE;
        }

        void progress(int ticks, int required, boolean active);

        default CompoundTag ordinaryRecipe() {
            return null;
        }

        default LocalPlan localPlan(CompoundTag snapshot) {
            return null;
        }
    }
}
