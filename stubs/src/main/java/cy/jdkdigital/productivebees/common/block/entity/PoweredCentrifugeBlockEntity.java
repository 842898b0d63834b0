// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.entity.PoweredCentrifugeBlockEntity: a centrifuge that runs on energy, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block.entity;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;
import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;

/**
 * Gates each centrifuge tick on stored energy: canRun needs at least the configured per-tick use
 * in the 10000-capacity store, useEnergy then draws that amount on each running tick, and the
 * store is saved and loaded as "energy".
 */
public class PoweredCentrifugeBlockEntity extends CentrifugeBlockEntity {
    public final EnergyStorage energyHandler = new EnergyStorage(10000);

    public PoweredCentrifugeBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntityTypes.POWERED_CENTRIFUGE.get(), pos, state);
    }

    protected PoweredCentrifugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Runs only with at least the configured power use stored. */
    @Override
    protected boolean canRun() {
        return energyHandler.getEnergyStored() >= ProductiveBeesConfig.GENERAL.centrifugePowerUse.get();
    }

    @Override
    protected void useEnergy() {
        energyHandler.extractEnergy(ProductiveBeesConfig.GENERAL.centrifugePowerUse.get(), false);
    }

    /** Also saves the stored energy as "energy". */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("energy", energyHandler.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("energy")) energyHandler.deserializeNBT(registries, tag.get("energy"));
    }
}
