/*
 * Configures the side I/O of a Mekanism-style apiary tile and maps recipe errors to warning
 * checks. setupSideConfig wires the item, energy and fluid sides, swaps in a custom ejector, and
 * links item-config changes back to the tile. It reads the tile's slot manager, so that manager
 * must exist when setupSideConfig runs. getWarningCheck returns suppliers that inspect the tile's
 * slots each time they are polled.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.logistics.GenesisTileComponentEjector;
import com.jalvinex.productivebeesgenesis.resource.ResourceMekEnergyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mekanism.api.RelativeSide;
import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.common.config.MekanismConfig;
import mekanism.common.lib.transmitter.TransmissionType;

/**
 * Encapsulates side-configuration setup and warning-indicator logic for
 * {@link TileEntityMekApiary}.
 */
final class ApiarySideConfigSupport {

    private ApiarySideConfigSupport() {}

    static void setupSideConfig(TileEntityMekApiary tile) {
        List ejectable = new ArrayList<>();
        ejectable.addAll(tile.slotManager().getOutputSlots());
        tile.configComponent.setupItemIOConfig(
                List.of(tile.slotManager().getCageInSlot(),
                        tile.slotManager().getGeneTreatSlot()),
                ejectable, tile.slotManager().getEnergySlot(), false);
        ResourceMekEnergyConfig.setup(tile, tile.configComponent,
                tile.accessor().productivebeesgenesis$getEnergyContainer());
        tile.configComponent.setupOutputConfig(TransmissionType.FLUID,
                tile.slotManager().getFluidTank(), RelativeSide.RIGHT);
        // The ejector is replaced before setOutputData so that the output data is set on the
        // replacement, not on the component it discards.
        tile.ejectorComponent = GenesisTileComponentEjector.replace(tile,
                tile.ejectorComponent, MekanismConfig.general.chemicalAutoEjectRate, () -> Integer.MAX_VALUE);
        tile.ejectorComponent.setOutputData(tile.configComponent,
                TransmissionType.ITEM, TransmissionType.FLUID);
        // Any change to the item side settings calls back into the tile so it can update its
        // direct-eject routing.
        tile.configComponent.addConfigChangeListener(
                TransmissionType.ITEM, face -> tile.onDirectEjectRoutingChanged());
    }

    /**
     * Supplies the warning-activity check for the given recipe error, or null if none applies.
     */
    static BooleanSupplier getWarningCheck(TileEntityMekApiary tile,
            CachedRecipe.OperationTracker.RecipeError e) {
        // Each supplier reads the slot manager again on every poll and treats a missing manager as
        // no warning.
        if (e == CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_OUTPUT_SPACE) {
            return () -> tile.slotManager() != null && tile.slotManager().isOutputFull();
        } else if (e == CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_ENERGY) {
            return () -> hasBeeInState(tile, BeeState.WAITING_ENERGY);
        } else if (e == CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_INPUT) {
            return () -> hasBeeInState(tile, BeeState.WAITING_FLOWER);
        }
        // Errors other than these three get no warning check.
        return null;
    }

    private static boolean hasBeeInState(TileEntityMekApiary tile, BeeState state) {
        if (tile.slotManager() == null) {
            return false;
        }
        // An empty slot list yields false, the same result as a missing manager.
        for (BeeSlot slot : tile.slotManager().getBeeSlots()) {
            if (slot.getState() == state) {
                return true;
            }
        }
        return false;
    }
}
