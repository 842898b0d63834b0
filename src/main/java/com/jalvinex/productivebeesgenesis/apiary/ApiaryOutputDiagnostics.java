package com.jalvinex.productivebeesgenesis.apiary;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.inventory.IInventorySlot;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * What /pbgoutput status reports about an apiary's output: paid and frozen production, the output
 * buffer, unreadable saved data, output slots and tank, each bee slot and the retained cycles.
 */
public record ApiaryOutputDiagnostics(int pendingCycles, int frozenItemKinds, long frozenFluidAmount,
        long pendingFluidAmount, int bufferGroups, int bufferLimit, boolean invalidBuffer, boolean invalidBees,
        boolean invalidFluid, int occupiedOutputSlots, int outputSlots, int tankAmount, int tankCapacity,
        List<Slot> slots, List<Retained> retained) {

    /** One bee slot: the resident, its state and the paid cycles with the bee they were paid for. */
    public record Slot(int index, @Nullable ResourceLocation bee, BeeState state, int paidCycles,
            @Nullable ResourceLocation paidBee) {
    }

    /** Cycles kept for a bee that left the given slot. */
    public record Retained(int sourceSlot, @Nullable ResourceLocation bee, int cycles) {
    }

    public static ApiaryOutputDiagnostics capture(TileEntityMekApiary tile) {
        BeeProduceProcessor processor = tile.getProduceProcessor();
        ApiaryProductionState production = processor.production;
        int occupied = 0;
        for (IInventorySlot slot : tile.getOutputSlots()) {
            if (!slot.isEmpty()) occupied++;
        }
        List<Slot> slots = new ArrayList<>(tile.getBeeSlotCount());
        BeeSlot[] bees = tile.getBeeSlots();
        for (int i = 0; i < bees.length; i++) {
            slots.add(new Slot(i, bees[i].getBeeType(), bees[i].getState(), production.counts[i],
                    production.bees[i].getBeeType()));
        }
        List<Retained> retained = new ArrayList<>();
        ApiaryRetainedCycles cycles = production.retained();
        if (cycles != null) {
            for (int i = 0; i < ApiaryRetainedCycles.MAX_GROUPS; i++) {
                if (cycles.bees[i] != null && !cycles.bees[i].isEmpty()) {
                    retained.add(new Retained(cycles.sourceSlot(i), cycles.bees[i].getBeeType(), cycles.counts[i]));
                }
            }
        }
        return new ApiaryOutputDiagnostics(production.total(), production.items().size(), production.fluidAmount(),
                processor.pendingFluidAmount(), processor.bufferGroups(), processor.bufferLimit(),
                production.hasInvalidData() || processor.hasInvalidBuffer(), tile.hasInvalidBeeData(),
                tile.hasInvalidFluidData(), occupied, tile.getOutputSlots().size(), tile.getFluidTank().getFluidAmount(),
                tile.getFluidTank().getCapacity(), List.copyOf(slots), List.copyOf(retained));
    }
}
