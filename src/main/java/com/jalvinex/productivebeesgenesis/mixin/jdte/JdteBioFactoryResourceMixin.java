/*
 * Intercepts the JDTE bio factory's cycle completion for Productive Bees resource bees that have
 * no JDTE recipe, and pays out through the resource reservation system instead. When a finished
 * cycle still matches its cached inputs, the costs are computed and the machine state is captured
 * in a tag. Output is then reserved through ResourceHostApi. Inside the reservation, energy, both
 * fluids and a local item output plan are debited in order, with the machine state rechecked
 * before each step. RECIPE_VERSION drives both the recipe cache refresh and a per-revision failure
 * latch, and the pending-output field is read reflectively through a static Field cache shared by
 * every instance.
 */
package com.jalvinex.productivebeesgenesis.mixin.jdte;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.resource.JdteResourceIntegration;
import com.jalvinex.productivebeesgenesis.resource.PbLocalOutputPlan;
import com.jalvinex.productivebeesgenesis.resource.PbMixedProduction;
import com.jalvinex.productivebeesgenesis.resource.PbResourceCatalog;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jdte.common.blockentities.BioFactoryBE;
import com.jdte.common.recipes.BioFactoryRecipe;
import com.jdte.common.upgrades.UpgradeHelper;
import com.jdte.setup.JDTEConfig;

import cy.jdkdigital.productivebees.ProductiveBees;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Completes JDTE bio factory cycles for resource bees through a resource reservation, debiting
 * energy, fluids and local item output inside the reservation.
 */
@Mixin(value = BioFactoryBE.class, remap = false)
public abstract class JdteBioFactoryResourceMixin implements JdteResourceIntegration.Host {
    /**
     * Mirrors BioFactoryBE's private state; completion reads the cached recipe, specimen and bee
     * and writes progress and clientSyncPending.
     */
    @Shadow private BioFactoryRecipe cachedRecipe;
    @Shadow private ItemStack cachedSpecimen;
    @Shadow private Bee cachedBee;
    @Shadow private int progress;
    @Shadow private boolean clientSyncPending;

    /**
     * Binds to BioFactoryBE's private method; it is called with null below because this path only
     * runs when cachedRecipe is null.
     */
    @Shadow
    private int getEffectiveCycleEnergyCost(BioFactoryRecipe recipe) { throw new AssertionError(); }
    @Shadow private int getEffectiveTimeFluidCost() { throw new AssertionError(); }
    @Shadow private int getEffectiveLifeFluidCost() { throw new AssertionError(); }
    @Shadow private int getCurrentProcessTicks() { throw new AssertionError(); }
    @Shadow private boolean inputsMatchCache() { throw new AssertionError(); }
    @Shadow private boolean canCachedBeeOperate() { throw new AssertionError(); }
    @Shadow private void clearRecipeCache() { throw new AssertionError(); }

    /**
     * Revision at which a resource cycle threw; while it equals the current RECIPE_VERSION,
     * completion stays cancelled without another attempt.
     */
    @Unique private long productivebeesgenesis$failedRevision = Long.MIN_VALUE;
    /**
     * Last RECIPE_VERSION seen by the resolveRecipe hook.
     */
    @Unique private long productivebeesgenesis$recipeRevision = Long.MIN_VALUE;

    /**
     * Lazily resolved handle to JDTE's private pendingOutput field; threads that race on the first
     * lookup each store the same declared field.
     */
    @Unique private static volatile Field productivebeesgenesis$pendingField;

    @Inject(method = "resolveRecipe", at = @At("HEAD"), require = 1)
    private void productivebeesgenesis$refreshBeeDefinition(CallbackInfoReturnable<Boolean> callback) {
        // When the recipe revision changes, an empty recipe cache is cleared so it can be rebuilt.
        long revision = ProductiveBeesGenesis.RECIPE_VERSION.get();
        // Example: the revision moves from 3 to 4; the cache is cleared only if no JDTE recipe is
        // cached, so an existing JDTE recipe is kept.
        if (revision != productivebeesgenesis$recipeRevision) {
            productivebeesgenesis$recipeRevision = revision;
            if (cachedRecipe == null) {
                clearRecipeCache();
            }
        }
    }

    @Override
    public boolean productivebeesgenesis$hasLiveResourceWork() {
        // Counts as live work when the specimen slot is occupied, progress has started or output
        // is pending; this can throw if the pending field cannot be found.
        return !((BioFactoryBE) (Object) this).getMachineHandler().getStackInSlot(0).isEmpty()
                || progress > 0 || productivebeesgenesis$hasPendingItems();
    }

    @Override
    public boolean productivebeesgenesis$canAccessResources(ServerPlayer player) {
        BioFactoryBE factory = (BioFactoryBE) (Object) this;
        // Open to everyone when the placer is unknown, otherwise to the placer or to players with
        // permission level 2.
        return factory.placedByUUID == null || factory.placedByUUID.equals(player.getUUID())
                || player.hasPermissions(2);
    }

    /**
     * Handles only resource bees with no JDTE recipe and no pending output on a server level.
     * Every other case falls through to JDTE's own completion, except a missing pending-output
     * field, which pauses the cycle.
     */
    @Inject(method = "completeCycle", at = @At("HEAD"), cancellable = true, require = 1)
    private void productivebeesgenesis$completeResources(CallbackInfo callback) {
        BioFactoryBE factory = (BioFactoryBE) (Object) this;
        // Read once, outside the try, so the catch latches the same revision the cycle started
        // with, even if the version changes midway.
        long recipeRevision = ProductiveBeesGenesis.RECIPE_VERSION.get();
        try {
            // Returning before cancel lets JDTE complete normally: a real JDTE recipe, output
            // already pending, a non-Productive-Bees bee, or a client level.
            if (cachedRecipe != null || productivebeesgenesis$hasPendingItems()
                    || !(cachedBee instanceof ConfigurableBee productiveBee)
                    || !(factory.getLevel() instanceof ServerLevel serverLevel)) {
                return;
            }

            PbResourceCatalog.Spec spec = ResourceRuntime.pbCatalog(serverLevel)
                    .get(productiveBee.getBeeType());
            // Bee types missing from the catalog take JDTE's normal path.
            if (spec == null) {
                return;
            }
            // Resource bees never run JDTE's own cycle completion; a failed revision is not retried.
            callback.cancel();
            // Once latched, every later call for this revision is cancelled here and does nothing.
            if (productivebeesgenesis$failedRevision == recipeRevision) {
                return;
            }
            ResourceHiveHost host = ResourceHiveHost.existing(factory);
            // Unusable specs and Myriad Creations bees get a status on an existing host; the
            // spec's own problem text is used only when it is invalid and not a container-flower
            // spec.
            if (!spec.validForJdte() || MyriadCreationsEventHandler.isMyriadCreationsBeeType(
                    productiveBee.getBeeType())) {
                if (host != null) {
                    host.status(!spec.validForJdte() && !spec.containerFlower()
                            ? spec.problem() : "unsupported_bee");
                }
                return;
            }
            // Without a host and reference, the cycle is cancelled without a status and progress
            // is kept.
            if (host == null || host.reference() == null) {
                return;
            }
            // Only a finished cycle whose inputs still match the cached specimen is completed.
            if (progress < getCurrentProcessTicks() || !inputsMatchCache()
                    || !ItemStack.isSameItemSameComponents(cachedSpecimen,
                    factory.getMachineHandler().getStackInSlot(0)) || !factory.isActiveRedstone()
                    || !factory.canRun() || !canCachedBeeOperate()) {
                return;
            }

            // A creative upgrade makes all three costs zero and counts life fluid as present.
            boolean creative = UpgradeHelper.hasCreativeUpgrade(factory);
            int energy = creative ? 0 : getEffectiveCycleEnergyCost(null);
            int timeFluid = creative ? 0 : getEffectiveTimeFluidCost();
            int lifeFluid = creative ? 0 : getEffectiveLifeFluidCost();
            // Fluids are optional. Example: the life cost is 1000 but the tank holds 500, so
            // hasLife is false, lifeFluid becomes 0 and the yield bonus is dropped. A short time
            // tank just debits 0.
            boolean hasLife = creative || factory.getLifeFluidTank().getFluidAmount() >= lifeFluid;
            if (factory.getTimeFluidTank().getFluidAmount() < timeFluid) timeFluid = 0;
            if (!hasLife) lifeFluid = 0;
            // Energy is mandatory; without it the cycle waits at full progress.
            if (!factory.hasEnoughPower(energy)) return;
            double multiplier = factory.getProductivityMultiplier() *
                    (hasLife ? JDTEConfig.COMMON.bioFactoryLifeYieldMultiplier.get() : 1.0D);

            GeneValue productivity = productiveBee.hasData(ProductiveBees.ATTRIBUTE_HANDLER)
                    ? productiveBee.getData(ProductiveBees.ATTRIBUTE_HANDLER)
                    .getAttributeValue(GeneAttribute.PRODUCTIVITY) : null;
            // Productivity gene value, or 0 when the bee carries no attribute data.
            int value = productivity == null ? 0 : productivity.getValue();
            ItemStackHandler machine = factory.getMachineHandler();
            // Output slots begin at index 2, so four active slots gives {2,3,4,5}; the supplier is
            // re-evaluated on each prepare.
            Supplier<int[]> allSlots = () -> IntStream.range(2, 2 + factory.getActiveOutputSlots())
                    .toArray();
            PbMixedProduction mixed = spec.mixed()
                    ? new PbMixedProduction(spec.nativeItems(), multiplier, value,
                    factory.getUpgradeHandler().countProductivityTier(4) > 0, false) : null;
            // Before anything is reserved, mixed output is checked to fit at its largest possible
            // size; otherwise the host reports full output and the cycle waits.
            if (mixed != null && PbLocalOutputPlan.prepare(machine, allSlots,
                    mixed.maximum()) == null) {
                host.status("mixed_item_output_full");
                return;
            }

            // Records the state before the debit and the planned costs as the reservation's
            // context.
            CompoundTag inputs = new CompoundTag();
            inputs.putString("integration", "jdte:bio_factory/0.6.1.0");
            inputs.put("specimen", cachedSpecimen.save(serverLevel.registryAccess()));
            inputs.putInt("progress", progress);
            inputs.putInt("energy", energy);
            inputs.putInt("time_fluid", timeFluid);
            inputs.putInt("life_fluid", lifeFluid);
            inputs.putInt("energy_before", factory.getEnergyStored());
            inputs.put("time_fluid_before", factory.getTimeFluidTank().getFluid()
                    .saveOptional(serverLevel.registryAccess()));
            inputs.put("life_fluid_before", factory.getLifeFluidTank().getFluid()
                    .saveOptional(serverLevel.registryAccess()));
            ListTag input = new ListTag();
            // Slots 1, 34 and 35 are captured as the machine's extra inputs.
            for (int slot : new int[]{1, 34, 35}) {
                input.add(machine.getStackInSlot(slot).saveOptional(serverLevel.registryAccess()));
            }
            inputs.put("inputs", input);

            // An independent copy, so revalidation can tell if cachedSpecimen was replaced or
            // changed.
            ItemStack specimen = cachedSpecimen.copy();
            // A one-element array lets the reservation callback hand its plan to the later commit.
            PbLocalOutputPlan[] plan = new PbLocalOutputPlan[1];
            Optional<ResourceHostApi.Reservation> reservation = ResourceHostApi.reservePrepared(
                    factory, productiveBee.getBeeType(), 1L, multiplier, value, sample -> {
                if (mixed != null) {
                    // A fresh seed is sampled and stored with the plan, so the item roll is
                    // recorded in the context; the callback returns null when the sampled items no
                    // longer fit.
                    long seed = serverLevel.random.nextLong();
                    plan[0] = PbLocalOutputPlan.prepare(machine, allSlots,
                            mixed.sample(sample.rolls(), seed));
                    if (plan[0] == null) return null;
                    inputs.put("local_output", plan[0].context(serverLevel.registryAccess()));
                    inputs.putLong("item_seed", seed);
                    inputs.putLong("sampled_rolls", sample.rolls());
                }
                return inputs;
            });
            // Without a reservation nothing is debited and progress is kept, so the next
            // completion tries again.
            if (reservation.isEmpty()) return;

            // Snapshots taken for revalidation and for the debit lambdas, which need effectively
            // final values.
            int debitedProgress = progress;
            int debitedTimeFluid = timeFluid;
            int debitedLifeFluid = lifeFluid;
            // Accounts the host first, then throws if any cached or live machine state differs
            // from the reserved cycle.
            Runnable revalidate = () -> {
                host.account(factory);
                // Any change to the machine state since the reservation aborts the cycle.
                if (factory.getMachineHandler() != machine ||
                        !ItemStack.matches(specimen, cachedSpecimen) ||
                        ProductiveBeesGenesis.RECIPE_VERSION.get() != recipeRevision ||
                        progress != debitedProgress || cachedBee != productiveBee ||
                        cachedRecipe != null || productivebeesgenesis$hasPendingItems() ||
                        !inputsMatchCache() ||
                        !ItemStack.isSameItemSameComponents(cachedSpecimen,
                                factory.getMachineHandler().getStackInSlot(0))) {
                    throw new IllegalStateException("JDTE resource cycle changed before consumption");
                }
            };
            // try-with-resources closes the reservation even when execute throws; that exception
            // then reaches the catch below.
            try (ResourceHostApi.Reservation active = reservation.get()) {
                // Energy, fluids and local output are debited in turn, revalidating before each step.
                active.execute(() -> {
                    revalidate.run();
                    // With simulate false, extractEnergy returns the amount actually taken; any
                    // shortfall aborts.
                    if (factory.extractEnergy(energy, false) != energy) {
                        throw new IllegalStateException("JDTE energy debit incomplete");
                    }
                    revalidate.run();
                    productivebeesgenesis$drain(factory.getTimeFluidTank(), debitedTimeFluid);
                    revalidate.run();
                    productivebeesgenesis$drain(factory.getLifeFluidTank(), debitedLifeFluid);
                    revalidate.run();
                    // The commit receives revalidate so it can recheck state while inserting
                    // items; progress is reset only after every debit succeeds.
                    if (plan[0] != null) plan[0].commit(revalidate);
                    progress = 0;
                    clientSyncPending = true;
                    factory.setChanged();
                });
            }
        } catch (RuntimeException ex) {
            // Cancelled again so JDTE's completion cannot run after a partial failure; the
            // revision is latched and logged only once per revision.
            callback.cancel();
            if (productivebeesgenesis$failedRevision != recipeRevision) {
                productivebeesgenesis$failedRevision = recipeRevision;
                ProductiveBeesGenesis.LOGGER.error("JDTE 资源周期已暂停，位置 {}，检查资源账户未决请求后重载",
                        factory.getBlockPos(), ex);
            }
        }
    }

    @Unique
    private boolean productivebeesgenesis$hasPendingItems() {
        try {
            // Resolved on first use and reused by later calls.
            Field field = productivebeesgenesis$pendingField;
            if (field == null) {
                field = BioFactoryBE.class.getDeclaredField("pendingOutput");
                field.setAccessible(true);
                productivebeesgenesis$pendingField = field;
            }
            // A non-null pendingOutput means JDTE still holds output to deliver.
            return field.get(this) != null;
        } catch (ReflectiveOperationException ex) {
            // A missing field becomes an IllegalStateException, which the completion hook turns
            // into a latched pause.
            throw new IllegalStateException("JDTE pending output contract unavailable", ex);
        }
    }

    @Unique
    private static void productivebeesgenesis$drain(IFluidHandler tank, int amount) {
        // A zero amount skips draining; a short drain throws and aborts the reservation step.
        if (amount > 0 && tank.drain(amount, IFluidHandler.FluidAction.EXECUTE).getAmount() !=
                amount) {
            throw new IllegalStateException("JDTE fluid debit incomplete");
        }
    }
}
