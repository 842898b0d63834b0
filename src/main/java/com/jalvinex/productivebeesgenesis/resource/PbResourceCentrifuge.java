/*
 * Routes Productive Bees centrifuges through the resource centrifuge processor whenever their
 * input is managed. ready, managed and accepts decide which inputs the processor may take. tick
 * runs one processor step through an Access adapter over the entity, keeps the block's RUNNING
 * property in step with the result, then runs the fluid tank tick. Access maps each processor
 * query onto the centrifuge: slot 1 as input, the energy handler for power, bridge modifiers for
 * time and energy cost, and installed upgrades for parallelism and stability. Unpowered
 * centrifuges report unlimited energy and zero cost per tick.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.mixin.accessor.CentrifugeBlockEntityAccessor;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;
import cy.jdkdigital.productivebees.common.block.Centrifuge;
import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.HeatedCentrifugeBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.PoweredCentrifugeBlockEntity;
import cy.jdkdigital.productivelib.common.block.entity.FluidTankBlockEntity;
import cy.jdkdigital.productivelib.registry.LibItems;
import cy.jdkdigital.productivelib.registry.ModDataComponents;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public final class PbResourceCentrifuge {
    private PbResourceCentrifuge() {
    }

    /**
     * Only entities that carry the bridge qualify; unpowered ones are ready at once, powered ones
     * only when the bridge reports power readiness, which defaults to false.
     */
    public static boolean ready(CentrifugeBlockEntity entity) {
        if (!(entity instanceof PbResourceCentrifugeBridge bridge)) {
            return false;
        }
        return !(entity instanceof PoweredCentrifugeBlockEntity) || bridge.productivebeesgenesis$resourcePowerReady();
    }

    /**
     * Requires a server level, then holds when a centrifuge recipe matches the input or the
     * processor still has pending input for this entity, so in-progress work stays managed even
     * without a matching recipe.
     */
    public static boolean managed(CentrifugeBlockEntity entity, ItemStack input) {
        return entity.getLevel() instanceof ServerLevel level
                && (ResourceRuntime.recipes(level.getServer()).centrifuge(input) != null
                || ResourceCentrifugeProcessor.hasPendingInput(entity, input));
    }

    public static boolean accepts(CentrifugeBlockEntity entity, ItemStack input) {
        if (!ready(entity)) {
            return false;
        }
        int units = ResourceCentrifugeRecipe.unitsForItem(input);
        // Inputs worth 4 units are refused by every centrifuge except the heated one.
        if (units == 4 && !(entity instanceof HeatedCentrifugeBlockEntity)) {
            return false;
        }
        List<ItemStack> filters = entity.getInstalledUpgrades((Item) LibItems.UPGRADE_ENTITY_FILTER.get());
        // With no entity filter upgrade installed, any bee type passes; otherwise the input's bee
        // type must appear in at least one filter's entity type list.
        if (filters.isEmpty()) {
            return true;
        }
        ResourceLocation beeType = input.get(PbDataComponents.beeType());
        for (ItemStack filter : filters) {
            if (((List) filter.getOrDefault((DataComponentType) ModDataComponents.ENTITY_TYPE_LIST.get(), List.of()))
                    .contains(beeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false on a client level or when the processor reports UNMANAGED, meaning this step
     * did not handle the tick; otherwise it returns true after advancing.
     */
    public static boolean tick(CentrifugeBlockEntity entity) {
        if (!(entity.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        ResourceCentrifugeProcessor.Result result = ResourceCentrifugeProcessor.tick(new Access(entity), 1);
        if (result == ResourceCentrifugeProcessor.Result.UNMANAGED) {
            return false;
        }
        boolean running = result == ResourceCentrifugeProcessor.Result.WORKING;
        BlockState state = entity.getBlockState();
        // The block state is written only when RUNNING actually changes, so a steady machine
        // triggers no block update each tick.
        if (state.getValue(Centrifuge.RUNNING) != running) {
            level.setBlockAndUpdate(entity.getBlockPos(), state.setValue(Centrifuge.RUNNING, running));
        }
        // The block state is read again here because the previous step may have replaced it.
        FluidTankBlockEntity.tick(level, entity.getBlockPos(), entity.getBlockState(), entity);
        return true;
    }

    /**
     * Adapter that answers the processor's queries from a single centrifuge, always as lane 0.
     */
    private record Access(CentrifugeBlockEntity tile) implements ResourceCentrifugeProcessor.Access {
        @Override
        public BlockEntity entity() {
            return tile;
        }

        @Override
        public int lane() {
            return 0;
        }

        @Override
        public ItemStack input() {
            return tile.getItemHandler().getStackInSlot(1);
        }

        @Override
        public ItemStack consume(int units, boolean simulate) {
            ItemStack current = input();
            int amount = Math.min(units, current.getCount());
            ItemStack consumed = current.copyWithCount(amount);
            if (!simulate) {
                ((IItemHandlerModifiable) tile.getItemHandler()).setStackInSlot(1, current.copyWithCount(current.getCount() - amount));
            }
            return consumed;
        }

        @Override
        public long energy() {
            // Long.MAX_VALUE for unpowered centrifuges, so energy never limits them.
            return tile instanceof PoweredCentrifugeBlockEntity powered ? powered.energyHandler.getEnergyStored() : Long.MAX_VALUE;
        }

        @Override
        public long energyPerTick() {
            if (!(tile instanceof PoweredCentrifugeBlockEntity)) {
                return 0L;
            }
            double cost = ProductiveBeesConfig.GENERAL.centrifugePowerUse.get()
                    * ((PbResourceCentrifugeBridge) tile).productivebeesgenesis$resourceEnergyModifier();
            if (!Double.isFinite(cost) || cost < 0 || cost > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid PB energy cost");
            }
            return (long) cost;
        }

        @Override
        public long consumeEnergy(long amount, boolean simulate) {
            if (tile instanceof PoweredCentrifugeBlockEntity powered) {
                if (amount < 0 || amount > Integer.MAX_VALUE) {
                    return -1;
                }
                return powered.energyHandler.extractEnergy((int) amount, simulate);
            }
            return amount == 0 ? 0 : -1;
        }

        @Override
        public int requiredTicks(int base) {
            double modified = base * ((PbResourceCentrifugeBridge) tile).productivebeesgenesis$resourceTimeModifier();
            if (!Double.isFinite(modified) || modified > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid PB resource time");
            }
            return Math.max(5, (int) modified);
        }

        @Override
        public int parallel() {
            return Math.min(64, ((CentrifugeBlockEntityAccessor) tile).productivebeesgenesis$getProductivityModifier());
        }

        @Override
        public int productivity() {
            return 1;
        }

        @Override
        public double stability() {
            return Math.min(1, (tile.getUpgradeCount((Item) LibItems.UPGRADE_STABILITY.get()) + 1)
                    * ProductiveBeesConfig.UPGRADES.stabilityChanceIncrease.get());
        }

        @Override
        public boolean canOperate() {
            return PbResourceCentrifuge.accepts(tile, input());
        }

        @Override
        public void progress(int ticks, int required, boolean active) {
            // Paid ticks of the current cycle, counting up as the bee mod's own progress does.
            tile.recipeProgress = ticks;
        }
    }
}
