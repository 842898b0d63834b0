// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity: the advanced hive with an item inventory and upgrades, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block.entity;

import java.util.List;

import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;
import cy.jdkdigital.productivelib.common.block.entity.IUpgradeableBlockEntity;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;
import cy.jdkdigital.productivelib.registry.LibItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

public class AdvancedBeehiveBlockEntity extends AdvancedBeehiveBlockEntityAbstract implements IUpgradeableBlockEntity {
    /** Slot 0 takes bottles, slot 1 the filled bottles; slots 2..10 take the bees' produce. */
    public static final int[] OUTPUT_SLOTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};

    public IItemHandlerModifiable inventoryHandler = new InventoryHandlerHelper.BlockEntityItemStackHandler(11, this, OUTPUT_SLOTS);
    protected IItemHandlerModifiable upgradeHandler = new InventoryHandlerHelper.BlockEntityItemStackHandler(4, this);

    public AdvancedBeehiveBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntityTypes.ADVANCED_HIVE.get(), pos, state);
    }

    protected AdvancedBeehiveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public IItemHandlerModifiable getUpgradeHandler() {
        return upgradeHandler;
    }

    /** Saves the inventory as "inv" and the upgrades as "upgrades" beside the hive's own data. */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inv", ((ItemStackHandler) inventoryHandler).serializeNBT(registries));
        tag.put("upgrades", ((ItemStackHandler) upgradeHandler).serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("inv")) ((ItemStackHandler) inventoryHandler).deserializeNBT(registries, tag.getCompound("inv"));
        if (tag.contains("upgrades")) ((ItemStackHandler) upgradeHandler).deserializeNBT(registries, tag.getCompound("upgrades"));
    }

    /** A simulated hive keeps its bees inside (a simulator upgrade is installed). */
    public boolean isSim() {
        return getUpgradeCount(LibItems.UPGRADE_SIMULATOR.get()) > 0;
    }

    @Override
    protected boolean isSimulated() {
        return isSim();
    }

    /** The produce goes into the output slots; what does not fit is lost. */
    @Override
    protected void deliverProduce(ServerLevel level, Bee bee, List<ItemStack> produce) {
        for (ItemStack stack : produce) {
            ItemStack rest = stack.copy();
            for (int slot : OUTPUT_SLOTS) {
                if (rest.isEmpty()) break;
                rest = inventoryHandler.insertItem(slot, rest, false);
            }
        }
    }
}
