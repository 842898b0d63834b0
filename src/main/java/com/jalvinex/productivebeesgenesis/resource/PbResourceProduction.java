/*
 * Wraps one Productive Bees hive release in a thread-local scope that turns a configurable bee's
 * nectar delivery into a resource account ticket. openRoot pushes a scope for the hive. shouldTick
 * and beforeCreate pass occupants through admit, which checks the bee, upgrades and capacity, and
 * reserves a ticket only on the create path. The spawned entity is then bound, and its item output
 * may be claimed for a local output plan. afterEvent freezes either the sampled amounts or
 * nothing, depending on whether honey was delivered. Root.complete commits the local output and
 * ticket; failure or an early close quarantines the ticket, and close restores the previous scope.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.util.EssenceConversionUpgradeHelper;
import com.jalvinex.productivebeesgenesis.util.UselessByproductUpgradeHelper;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;
import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;
import cy.jdkdigital.productivebees.util.GeneValue;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;
import cy.jdkdigital.productivelib.event.BeeReleaseEvent;
import cy.jdkdigital.productivelib.registry.LibItems;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

public final class PbResourceProduction {
    /**
     * Scopes form a per-thread stack through their previous links; nesting on another hive pushes,
     * and closing the owning root pops.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * NOOP has no scope and does not own, so complete, failed and close all return at once.
     */
    private static final Root NOOP = new Root(null, false);

    private PbResourceProduction() {
    }

    /**
     * Returns NOOP when the hive has no existing host, is not on a server level, or its bridge is
     * missing or not ready.
     */
    public static Root openRoot(AdvancedBeehiveBlockEntityAbstract abbea) {
        ResourceHiveHost host = ResourceHiveHost.existing(abbea);
        if (host == null || !(abbea.getLevel() instanceof ServerLevel level)) {
            return NOOP;
        }
        if (!(abbea instanceof PbResourceBridge bridge) || !bridge.productivebeesgenesis$resourceBridgeReady()) {
            return NOOP;
        }
        Scope current = CURRENT.get();
        // Re-entry for the same hive shares the open scope through a non-owning root, so only the
        // outermost root completes and closes it.
        if (current != null && current.hive == abbea) {
            return new Root(current, false);
        }
        Scope scope = new Scope(current, abbea, host, level);
        CURRENT.set(scope);
        return new Root(scope, true);
    }

    /**
     * Returning true lets the hive tick the occupant as usual. Bees still short of their minimum
     * ticks (plus 450 in a simulated hive) pass untouched; due bees go through admit without
     * reserving.
     */
    public static boolean shouldTick(AdvancedBeehiveBlockEntityAbstract abbea, BeehiveBlockEntity.Occupant occupant) {
        Scope scope = current(abbea);
        if (scope == null) {
            return true;
        }
        long baseTicks = occupant.minTicksInHive();
        int incubationTicks = scope.simulated ? 450 : 0;
        if (occupant.ticksInHive() < baseTicks + incubationTicks) {
            return true;
        }
        return scope.admit(occupant, scope.simulated, false);
    }

    public static boolean beforeCreate(AdvancedBeehiveBlockEntityAbstract abbea, BeehiveBlockEntity.Occupant occupant,
                                       boolean canDrip, BeehiveBlockEntity.BeeReleaseStatus state) {
        Scope scope = current(abbea);
        // Emergency releases, and non-dripping releases other than honey delivery, are left to the
        // hive unchanged.
        if (scope == null || state == BeehiveBlockEntity.BeeReleaseStatus.EMERGENCY) {
            return true;
        }
        if (!canDrip && state != BeehiveBlockEntity.BeeReleaseStatus.HONEY_DELIVERED) {
            return true;
        }
        // The create path: on success admit reserves and starts a ticket and waits for the spawned
        // entity.
        return scope.admit(occupant, canDrip, true);
    }

    public static void entityCreated(AdvancedBeehiveBlockEntityAbstract abbea, Entity entity) {
        Scope scope = current(abbea);
        // Only the first entity created after a reservation is bound; later ones are ignored.
        if (scope != null && scope.awaitingEntity) {
            scope.entity = entity;
            scope.awaitingEntity = false;
        }
    }

    /**
     * True tells the caller the scope takes this bee's items into the local output plan; a second
     * claim in the same attempt throws.
     */
    public static boolean deferItems(AdvancedBeehiveBlockEntityAbstract abbea, Entity entity) {
        Scope scope = current(abbea);
        if (scope == null || scope.localOutput == null || scope.entity != entity) {
            return false;
        }
        if (scope.deferredItems) {
            throw new IllegalStateException("Duplicate PB mixed item production");
        }
        scope.deferredItems = true;
        return true;
    }

    /**
     * Same ownership test as deferItems, but without marking the items as claimed.
     */
    public static boolean ownsMixedItems(AdvancedBeehiveBlockEntityAbstract abbea, Entity entity) {
        Scope scope = current(abbea);
        return scope != null && scope.localOutput != null && scope.entity == entity;
    }

    public static void afterEvent(AdvancedBeehiveBlockEntityAbstract abbea, BeeReleaseEvent event, boolean droneSterilized) {
        Scope scope = current(abbea);
        // Only the release event of the bound entity in a scope holding a ticket is accounted.
        if (scope == null || scope.ticket == null || event.getBee() != scope.entity) {
            return;
        }
        if (scope.sawEvent) {
            throw new IllegalStateException("Duplicate resource event in one PB attempt");
        }
        // Success needs an uncanceled event, an unsterilized drone and a HONEY_DELIVERED state.
        boolean success = !event.isCanceled() && !droneSterilized
                && event.getBeeState() == BeehiveBlockEntity.BeeReleaseStatus.HONEY_DELIVERED;
        if (!(scope.entity instanceof ConfigurableBee bee) || !bee.getBeeType().equals(scope.beeType)) {
            throw new IllegalStateException("PB resource attempt changed bee identity");
        }
        // A successful mixed release must already have handed its items over through deferItems.
        if (success && scope.localOutput != null && !scope.deferredItems) {
            throw new IllegalStateException("PB mixed output hook did not run");
        }
        // A failed release freezes an empty map, so the ticket carries no amounts.
        scope.account.freeze(scope.ticket, success ? scope.sample.amounts() : Map.of());
        scope.produces = success;
        scope.sawEvent = true;
    }

    public static boolean converted(Entity entity) {
        return entity instanceof ProductiveBee bee && bee.hasConverted();
    }

    /**
     * Gives the scope only when it belongs to this exact hive instance; an open scope for another
     * hive reads as null.
     */
    private static Scope current(AdvancedBeehiveBlockEntityAbstract abbea) {
        Scope scope = CURRENT.get();
        return scope != null && scope.hive == abbea ? scope : null;
    }

    /**
     * An owning root must see complete or failed before close; a close without either quarantines
     * the ticket.
     */
    public static final class Root implements AutoCloseable {
        private final Scope scope;
        private final boolean owns;
        private boolean finished;

        private Root(Scope scope, boolean owns) {
            this.scope = scope;
            this.owns = owns;
        }

        public void complete() {
            if (!owns || finished) {
                return;
            }
            // Without a ticket, admit never reserved anything, so completing only marks the root
            // finished.
            if (scope.ticket != null) {
                scope.host.account(scope.hive);
                if (!scope.sawEvent) {
                    scope.quarantine(new IllegalStateException("PB returned without a confirmed resource event"));
                } else {
                    if (scope.produces && scope.localOutput != null) {
                        // Occupants are snapshotted before the commit; the callback rechecks that
                        // the inventory handler is the one admit saw and that occupants are
                        // unchanged, throwing otherwise.
                        List<?> occupants = scope.hive.collectComponents().get(DataComponents.BEES);
                        scope.localOutput.commit(() -> {
                            scope.host.account(scope.hive);
                            if (((AdvancedBeehiveBlockEntity) scope.hive).inventoryHandler != scope.inventory) {
                                throw new IllegalStateException("PB mixed inventory replaced");
                            }
                            if (!Objects.equals(occupants, scope.hive.collectComponents().get(DataComponents.BEES))) {
                                throw new IllegalStateException("PB occupants changed during item commit");
                            }
                        });
                    }
                    // The account ticket is committed after any local item output and then the
                    // host status returns to ready.
                    scope.account.commit(scope.ticket);
                    scope.host.status("ready");
                }
            }
            // If a commit throws, finished stays false, so a later close quarantines the ticket.
            finished = true;
        }

        public void failed(Throwable throwable) {
            if (owns && !finished) {
                scope.quarantine(throwable);
                finished = true;
            }
        }

        @Override
        public void close() {
            if (!owns) {
                return;
            }
            // The finally block restores the previous scope even when quarantining throws, keeping
            // the thread-local stack balanced.
            try {
                if (!finished) {
                    failed(new IllegalStateException("PB resource scope closed before completion"));
                }
            } finally {
                if (scope.previous == null) {
                    CURRENT.remove();
                } else {
                    CURRENT.set(scope.previous);
                }
            }
        }
    }

    /**
     * Per-attempt state: the fields after simulated are filled by admit, entityCreated, deferItems
     * and afterEvent.
     */
    private static final class Scope {
        final Scope previous;
        final AdvancedBeehiveBlockEntityAbstract hive;
        final ResourceHiveHost host;
        final ServerLevel level;
        final boolean simulated;
        ResourceAccount account;
        ResourceAccount.Ticket ticket;
        ResourceRollPlan.Sample sample;
        PbLocalOutputPlan localOutput;
        InventoryHandlerHelper.BlockEntityItemStackHandler inventory;
        ResourceLocation beeType;
        Entity entity;
        boolean sawEvent;
        boolean awaitingEntity;
        boolean deferredItems;
        boolean produces;

        Scope(Scope previous, AdvancedBeehiveBlockEntityAbstract hive, ResourceHiveHost host, ServerLevel level) {
            this.previous = previous;
            this.hive = hive;
            this.host = host;
            this.level = level;
            simulated = hive instanceof AdvancedBeehiveBlockEntity advanced && advanced.isSim();
        }

        /**
         * Returns true to let Productive Bees proceed (with or without a claim) and false to hold
         * the bee back, setting a host status. A ticket is reserved only when create is true.
         */
        boolean admit(BeehiveBlockEntity.Occupant occupant, boolean canDrip, boolean create) {
            CompoundTag data = occupant.entityData().getUnsafe();
            ResourceLocation beeType = ResourceLocation.tryParse(data.getString("type"));
            // Occupants whose type string does not parse pass through unaccounted.
            if (beeType == null) {
                return true;
            }
            PbResourceCatalog catalog = host.catalog(level);
            PbResourceCatalog.Spec spec = catalog.get(beeType);
            if (spec == null) {
                return true;
            }
            // A non-dripping release passes through unless the bee has nectar and has not
            // converted.
            if (!canDrip && (!data.getBoolean("HasNectar") || data.getBoolean("HasConverted"))) {
                return true;
            }
            // Non-configurable bees, specs invalid for Productive Bees and Myriad Creations types
            // are blocked. The status shows the spec's own problem only when the spec is neither
            // valid nor a container flower.
            if (!data.getString("id").equals("productivebees:configurable_bee")
                    || !spec.validForPb()
                    || MyriadCreationsEventHandler.isMyriadCreationsBeeType(beeType)) {
                host.status(spec.validForPb() || spec.containerFlower()
                        ? "unsupported_bee" : spec.problem());
                return false;
            }
            // One ticket per scope; any further admit is blocked as pending.
            if (ticket != null) {
                host.status("request_pending");
                return false;
            }
            try {
                if (!(hive instanceof AdvancedBeehiveBlockEntity advanced)
                        || advanced.getUpgradeCount((Item) LibItems.UPGRADE_CHILD.get()) > 0
                        || advanced.getUpgradeCount((Item) LibItems.UPGRADE_GENE_SAMPLER.get()) > 0) {
                    host.status("unsupported_upgrade");
                    return false;
                }
                ResourceAccount account = host.account(hive);
                // Rolls = 1 + Σ multiplier × upgrade count over the four productivity tiers, e.g.
                // multiplier 0.25 with 2 tier-one upgrades and no others gives 1.5.
                double rolls = 1D + ProductiveBeesConfig.UPGRADES.productivityMultiplier.get()
                        * advanced.getUpgradeCount((Item) LibItems.UPGRADE_PRODUCTIVITY.get())
                        + ProductiveBeesConfig.UPGRADES.productivityMultiplier2.get()
                        * advanced.getUpgradeCount((Item) LibItems.UPGRADE_PRODUCTIVITY_2.get())
                        + ProductiveBeesConfig.UPGRADES.productivityMultiplier3.get()
                        * advanced.getUpgradeCount((Item) LibItems.UPGRADE_PRODUCTIVITY_3.get())
                        + ProductiveBeesConfig.UPGRADES.productivityMultiplier4.get()
                        * advanced.getUpgradeCount((Item) LibItems.UPGRADE_PRODUCTIVITY_4.get());
                String gene = data.getCompound("neoforge:attachments")
                        .getCompound("productivebees:attributes_handler").getString("bee_productivity");
                // An empty productivity gene counts as 0.
                int productivity = gene.isEmpty() ? 0 : GeneValue.byName(gene).getValue();
                // This seed-0 plan only supplies the maximum output for capacity checks; an empty
                // maximum lets the bee pass without a ticket.
                ResourceRollPlan plan = new ResourceRollPlan(spec.outputs(), rolls, productivity, 0);
                if (plan.maximum().isEmpty()) {
                    return true;
                }
                if (!host.fits(account, plan.maximum())) {
                    host.status(account.suspension().isEmpty() ? "buffer_full_or_pending" : "account_suspended");
                    return false;
                }
                // The request snapshot gets seed 0 here; the real seed is written only on the
                // create path.
                CompoundTag request = new CompoundTag();
                request.putString("bee", beeType.toString());
                request.putLong("seed", 0);
                request.putDouble("rolls", rolls);
                request.putInt("gene", productivity);
                request.putBoolean("simulated", canDrip);
                PbMixedProduction mixed = null;
                EssenceConversionUpgradeHelper.BatchPlan conversion = EssenceConversionUpgradeHelper.hasUpgrade(advanced)
                        ? EssenceConversionUpgradeHelper.plan(level) : null;
                if (spec.mixed()) {
                    // Mixed species need the mixed bridge and an item-stack handler inventory;
                    // their items are first checked against the mixed production maximum.
                    if (!((PbResourceBridge) hive).productivebeesgenesis$mixedBridgeReady()
                            || !(advanced.inventoryHandler instanceof InventoryHandlerHelper.BlockEntityItemStackHandler handler)) {
                        host.status("unsupported_mixed_inventory");
                        return false;
                    }
                    // Crushing applies when a block upgrade or a tier-four productivity upgrade is
                    // installed.
                    boolean crush = advanced.getUpgradeCount((Item) LibItems.UPGRADE_BLOCK.get()) > 0
                            || advanced.getUpgradeCount((Item) LibItems.UPGRADE_PRODUCTIVITY_4.get()) > 0;
                    mixed = new PbMixedProduction(spec.nativeItems(), rolls, productivity,
                            crush, UselessByproductUpgradeHelper.hasUpgrade(advanced));
                    PbLocalOutputPlan local = PbLocalOutputPlan.prepare(handler,
                            mixed.maximum(), conversion, true);
                    if (local == null) {
                        host.status("mixed_item_output_full");
                        return false;
                    }
                    request.put("local_output", local.context(level.registryAccess()));
                    request.putInt("ticks_before", occupant.ticksInHive());
                    request.putInt("min_ticks_before", occupant.minTicksInHive());
                    if (data.hasUUID("UUID")) {
                        request.putUUID("bee_uuid", data.getUUID("UUID"));
                    }
                    request.putLong("sampled_rolls", 0);
                    // Snapshots above 8192 bytes are refused before anything is reserved.
                    if (request.sizeInBytes() > 8192) {
                        host.status("mixed_snapshot_too_large");
                        return false;
                    }
                    // Remembered so complete can detect the hive swapping its inventory handler.
                    inventory = handler;
                }
                // The shouldTick path stops here, after all checks, without reserving.
                if (!create) {
                    return true;
                }
                long seed = level.random.nextLong();
                ResourceRollPlan frozen = new ResourceRollPlan(spec.outputs(), rolls, productivity, seed);
                request.putLong("seed", seed);
                // The seeded plan samples exactly one roll; its amounts are what afterEvent
                // freezes on success.
                ResourceRollPlan.Sample samples = frozen.sampleWithRolls(1);
                PbLocalOutputPlan local = null;
                if (mixed != null) {
                    // The mixed sample uses the seed XORed with a constant, so it is drawn
                    // separately from the resource sample. A null plan now means capacity shrank
                    // since the check above, and the IllegalStateException lands in the
                    // account_suspended branch below.
                    local = PbLocalOutputPlan.prepare(inventory,
                            mixed.sample(samples.rolls(), seed ^ 0xd1b54a32d192ed03L), conversion, false);
                    if (local == null) {
                        throw new IllegalStateException("PB mixed capacity changed before reservation");
                    }
                    request.put("local_output", local.context(level.registryAccess()));
                    request.putLong("sampled_rolls", samples.rolls());
                }
                // The ticket is reserved against the catalog revision and the maximum output, then
                // started; only after that does the scope wait for the spawned entity.
                this.account = account;
                ticket = this.account.reserve(host.reference(), catalog.revision(), request, frozen.maximum());
                localOutput = local;
                this.account.start(ticket);
                sample = samples;
                this.beeType = beeType;
                awaitingEntity = true;
                return true;
            } catch (ArithmeticException | IllegalArgumentException e) {
                host.status("invalid_production_plan");
                return false;
            } catch (IllegalStateException e) {
                host.status("account_suspended");
                return false;
            }
        }

        /**
         * Does nothing without a ticket. If suspending fails, that exception is attached as
         * suppressed to the original throwable, so the single log entry carries both.
         */
        void quarantine(Throwable throwable) {
            if (ticket == null) {
                return;
            }
            host.status("production_uncertain");
            try {
                account.suspendProduction(ticket, "PB production outcome uncertain: "
                        + throwable.getClass().getSimpleName());
            } catch (RuntimeException e) {
                throwable.addSuppressed(e);
            }
            ProductiveBeesGenesis.LOGGER.error("PB 资源生产结果未知，账户 {} 请求 {} 已暂停，位置 {}",
                    ticket.source().sourceId(), ticket.sequence(), hive.getBlockPos(), throwable);
        }
    }
}
