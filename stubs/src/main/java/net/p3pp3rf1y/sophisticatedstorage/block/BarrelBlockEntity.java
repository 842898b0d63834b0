// Stand-in for Sophisticated Storage's barrel block entity (net.p3pp3rf1y.sophisticatedstorage.block.BarrelBlockEntity):
// a storage of 27 slots, saved with the block, which its neighbours reach through one CachedFailedInsertInventoryHandler
// over the storage's inventory, its failed-insert cache kept by the level's game time.
package net.p3pp3rf1y.sophisticatedstorage.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.p3pp3rf1y.sophisticatedcore.inventory.CachedFailedInsertInventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

public class BarrelBlockEntity extends BlockEntity {
    private final InventoryHandler inventory = new InventoryHandler(27, this::setChanged);
    private final CachedFailedInsertInventoryHandler externalHandler =
            new CachedFailedInsertInventoryHandler(() -> inventory, () -> level == null ? 0L : level.getGameTime());

    public BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IItemHandlerModifiable getExternalItemHandler() {
        return externalHandler;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        inventory.deserializeNBT(registries, tag.getCompound("inventory"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inventory", inventory.serializeNBT(registries));
    }
}
