/*
 * Connects a Mekanism-based centrifuge tile, seen as a PbRecipeContext, to the shared
 * ResourceCentrifugeProcessor, one input lane at a time. The static entry points return false or
 * UNMANAGED unless the context is a BlockEntity or an IMekCentrifugeTile. tick wraps the lane in
 * an Access record and hands it to the processor, which reads input, energy, upgrades and recipes
 * back through that record. When AE2 is loaded and the tile is an IAe2InputHost, returned input
 * and output availability go through AE2 helpers. Otherwise input goes back through the completer
 * and outputs always count as available.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.MyriadCreationsEventHandler;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2InputPuller;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;
import com.jalvinex.productivebeesgenesis.network.Ae2CentrifugeInputReturnService;
import com.jalvinex.productivebeesgenesis.resource.ResourceAccount;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MekResourceCentrifuge {

    private MekResourceCentrifuge() {}

    /**
     * A stack is accepted if the resource runtime manages it, or if the processor already holds
     * pending input that matches it for this entity. A non-BlockEntity context or a non-server
     * level always refuses.
     */
    static boolean accepts(PbRecipeContext context, ItemStack stack) {
        return context instanceof BlockEntity source &&
            context.level() instanceof ServerLevel level &&
            (ResourceRuntime.centrifugeAdmission(level.getServer(), stack) !=
                ResourceRuntime.CentrifugeAdmission.UNMANAGED ||
                ResourceCentrifugeProcessor.hasPendingInput(source, stack));
    }

    static boolean hasWork(PbRecipeContext context, int lane) {
        return context instanceof BlockEntity source &&
            ResourceCentrifugeProcessor.hasWork(source, lane);
    }

    static ResourceCentrifugeProcessor.Result tick(
        PbRecipeContext context,
        int lane,
        int operationTicks,
        long energyBudget,
        Progress progress,
        PbRecipeCompleter completer,
        PbRecipeFinder finder
    ) {
        if (!(context instanceof IMekCentrifugeTile)) {
            return ResourceCentrifugeProcessor.Result.UNMANAGED;
        }
        ItemStack input = context.inputSlot(lane).getStack();
        // An idle lane holding a honeycomb that the resource runtime, the PB recipe finder and the
        // Myriad Creations check all fail to recognise can never be processed. It is sent back and
        // the lane reports BLOCKED. The Access gets a zero budget because only returnInput is used
        // here.
        if (context.level() instanceof ServerLevel level &&
            !hasWork(context, lane) &&
            input.getItem() instanceof HoneycombItem &&
            ResourceRuntime.centrifugeAdmission(level.getServer(), input) ==
                ResourceRuntime.CentrifugeAdmission.UNMANAGED &&
            finder.findPbRecipe(input) == null &&
            !MyriadCreationsEventHandler.isMyriadCreationsItem(input)
        ) {
            new Access(context, lane, 0L, progress, completer, finder).returnInput();
            return ResourceCentrifugeProcessor.Result.BLOCKED;
        }
        // A negative budget is clamped to zero, so energy() reports 0 and consumeEnergy refuses
        // any positive request.
        return ResourceCentrifugeProcessor.tick(
            new Access(
                context,
                lane,
                Math.max(0L, energyBudget),
                progress,
                completer,
                finder
            ),
            operationTicks
        );
    }

    /**
     * Only UNRESOLVED counts as suspended, while blocked covers every state other than READY, so a
     * suspended lane is also blocked.
     */
    static boolean suspended(PbRecipeContext context, int lane) {
        return context instanceof BlockEntity source &&
            ResourceCentrifugeProcessor.laneState(source, lane) ==
                ResourceAccount.CentrifugeLaneState.UNRESOLVED;
    }

    static boolean blocked(PbRecipeContext context, int lane) {
        return context instanceof BlockEntity source &&
            ResourceCentrifugeProcessor.laneState(source, lane) !=
                ResourceAccount.CentrifugeLaneState.READY;
    }

    interface Progress {
        void set(int progress, int capacity, boolean active);
    }

    /**
     * Built anew on each tick call; lane picks which input slot every method reads and changes,
     * and budget caps the energy visible and extractable this tick.
     */
    record Access(
        PbRecipeContext context,
        int lane,
        long budget,
        Progress display,
        PbRecipeCompleter completer,
        PbRecipeFinder finder
    ) implements ResourceCentrifugeProcessor.Access {
        public BlockEntity entity() {
            return (BlockEntity) context;
        }

        public ItemStack input() {
            return context.inputSlot(lane).getStack();
        }

        /**
         * AE2 retention is tried first, and the completer is used only when AE2 is absent, the
         * tile is not an AE2 host, or retention declines.
         */
        public boolean returnInput() {
            if (Ae2IntegrationLoader.isAe2Loaded() &&
                context instanceof IAe2InputHost &&
                ReturnToMe.retain(entity(), context.inputSlot(lane), lane)
            ) {
                return true;
            }
            return completer.returnInput(lane);
        }

        public ResourceCentrifugeProcessor.OutputAvailability outputAvailability(
            ResourceCentrifugeRecipe recipe
        ) {
            return Ae2IntegrationLoader.isAe2Loaded() &&
                context instanceof IAe2InputHost
                    ? ReturnToMe.outputAvailability(entity(), recipe)
                    : ResourceCentrifugeProcessor.OutputAvailability.AVAILABLE;
        }

        /**
         * The stack is copied before shrinking so the result keeps the item and its data, and its
         * count is set to what shrinkStack reports as removed. A non-positive amount returns EMPTY
         * without touching the slot.
         */
        public ItemStack consume(int amount, boolean simulate) {
            if (amount <= 0) return ItemStack.EMPTY;
            IInventorySlot slot = context.inputSlot(lane);
            ItemStack consumed = slot.getStack().copy();
            consumed.setCount(slot.shrinkStack(
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE
            ));
            return consumed;
        }

        /**
         * For example, a budget of 500 with 2000 stored reports 500.
         */
        public long energy() {
            return Math.min(budget, context.energyContainer().getEnergy());
        }

        public long energyPerTick() {
            return MekExtrasUpgradeSemantics.energyPerTick(
                context.hasCreativeUpgrade(),
                context.energyContainer().getEnergyPerTick()
            );
        }

        public long consumeEnergy(long amount, boolean simulate) {
            // A request over budget yields 0 rather than a partial extraction capped at the
            // budget.
            if (amount > budget) return 0L;
            return context.energyContainer().extract(
                amount,
                simulate ? Action.SIMULATE : Action.EXECUTE,
                AutomationType.INTERNAL
            );
        }

        public int requiredTicks(int recipeTicks) {
            // Floors at one tick so a speed upgrade that reduces the base time to zero still
            // leaves a real duration.
            return Math.max(1, context.getTicksForBase(recipeTicks));
        }

        public int parallel() {
            // The tile's operations per tick and productivity modifier are combined, then capped
            // by the server config maximum.
            int maxOperations = ModConfig.SERVER.mekCentrifugeMaxOpsPerTick.get();
            return CentrifugeFactoryCommonLogic.parallelOperations(
                context.operationsPerTick(),
                context.productivityParallelModifier(),
                maxOperations
            );
        }

        public int productivity() {
            // Floors at 1 so a zero or negative modifier never wipes out output.
            return Math.max(1, context.productivityModifier());
        }

        public double stability() {
            return context.stabilityBonus();
        }

        public boolean canOperate() {
            // Work needs both the tile able to function and this lane's outputs not backed up.
            return context.canFunction() &&
                !PbRecipeFlusher.outputBlocked(context, lane);
        }

        public void progress(int value, int capacity, boolean active) {
            display.set(value, capacity, active);
        }

        public CompoundTag ordinaryRecipe() {
            return finder.frozenRecipe(input());
        }

        /**
         * Rebuilds the recipe from the frozen tag against this lane and its current input, wrapped
         * in an output plan that delivers results through the completer.
         */
        public ResourceCentrifugeProcessor.LocalPlan localPlan(CompoundTag frozen) {
            return new PbCentrifugeOutputPlan(
                completer,
                finder.frozenRecipe(lane, frozen, input()),
                lane
            );
        }
    }

    /**
     * Its methods are called only after the isAe2Loaded and IAe2InputHost checks in Access pass.
     */
    private static final class ReturnToMe {
        static ResourceCentrifugeProcessor.OutputAvailability outputAvailability(
            BlockEntity entity,
            ResourceCentrifugeRecipe recipe
        ) {
            return Ae2InputPuller.resourceOutputAvailability(entity, recipe);
        }

        static boolean retain(BlockEntity entity, IInventorySlot slot, int lane) {
            return Ae2CentrifugeInputReturnService.retainUnprocessableInput(
                entity,
                slot,
                lane
            );
        }
    }
}
