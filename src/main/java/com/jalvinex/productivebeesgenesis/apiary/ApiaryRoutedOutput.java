/*
 * Wraps one batch of generated produce from a mechanical apiary so it can be described in a ticket
 * context and then handed to the produce processor at most once. context encodes the items and,
 * when there is any, the fluid type and amount; commit freezes the batch into the processor and
 * flushes it with the captured upgrade snapshot.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

final class ApiaryRoutedOutput {
    private final TileEntityMekApiary tile;
    private final BeeProduceProcessor.Generated generated;
    private final ApiaryBatchUpgradeSnapshot upgrades;
    private boolean committed;

    ApiaryRoutedOutput(
            TileEntityMekApiary tile,
            BeeProduceProcessor.Generated generated,
            ApiaryBatchUpgradeSnapshot upgrades) {
        this.tile = tile;
        this.generated = generated;
        this.upgrades = upgrades;
    }

    CompoundTag context(HolderLookup.Provider provider) {
        CompoundTag context = new CompoundTag();
        context.putString("items_snbt", tile.getProduceProcessor().outputEvidence.encode(
                generated.items(), provider));
        if (generated.fluidAmount() > 0L) {
            // The fluid is stored with an amount of 1 as a type marker, and the real amount is
            // written alongside it as a long.
            context.put("fluid", generated.fluid().copyWithAmount(1).save(provider));
            context.putLong("fluid_amount", generated.fluidAmount());
        }
        return context;
    }

    BeeProduceProcessor.Generated generated() {
        return generated;
    }

    /**
     * Refuses when already committed or while the processor still holds earlier output. The flag
     * is set before freezing, so a failure later still blocks a second commit. A blocked local
     * output after the flush is raised as an uncertain outcome.
     */
    void commit() {
        BeeProduceProcessor processor = tile.getProduceProcessor();
        if (committed || processor.production.hasInvalidData()
                || processor.production.active() || processor.production.hasFrozen()) {
            throw new IllegalStateException("Previous apiary output still owned");
        }
        committed = true;
        processor.production.freeze(generated);
        processor.flushFrozen(upgrades);
        if (OutputCustody.of(tile).localOutputBlocked()) {
            throw new IllegalStateException("Resource apiary output outcome uncertain");
        }
    }
}
