// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity: the centrifuge (input in slot 1, outputs after it) with upgrades, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block.entity;

import java.util.Map;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;
import cy.jdkdigital.productivebees.common.block.Centrifuge;
import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.block.entity.FluidTankBlockEntity;
import cy.jdkdigital.productivelib.common.block.entity.IUpgradeableBlockEntity;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;
import cy.jdkdigital.productivelib.registry.LibItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class CentrifugeBlockEntity extends FluidTankBlockEntity implements IUpgradeableBlockEntity {
    /** Slot 0 takes bottles, slot 1 the input; slots 2..10 take the outputs. */
    public static final int INPUT_SLOT = InventoryHandlerHelper.INPUT_SLOT;
    public static final int[] OUTPUT_SLOTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};

    /** Progress of the current recipe in ticks. */
    public int recipeProgress = 0;
    protected InventoryHandlerHelper.BlockEntityItemStackHandler inventoryHandler = new InventoryHandlerHelper.BlockEntityItemStackHandler(11, this, OUTPUT_SLOTS);
    protected InventoryHandlerHelper.BlockEntityItemStackHandler upgradeHandler = new InventoryHandlerHelper.BlockEntityItemStackHandler(4, this);

    public CentrifugeBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntityTypes.CENTRIFUGE.get(), pos, state);
    }

    protected CentrifugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public IItemHandler getItemHandler() {
        return inventoryHandler;
    }

    @Override
    public IItemHandlerModifiable getUpgradeHandler() {
        return upgradeHandler;
    }

    /**
     * How many inputs one cycle may work on: 1 plus each productivity upgrade tier's configured
     * multiplier times its installed count, rounded down (at least 1).
     */
    protected int getProductivityModifier() {
        double modifier = 1D
                + ProductiveBeesConfig.UPGRADES.productivityMultiplier.get() * getUpgradeCount(LibItems.UPGRADE_PRODUCTIVITY.get())
                + ProductiveBeesConfig.UPGRADES.productivityMultiplier2.get() * getUpgradeCount(LibItems.UPGRADE_PRODUCTIVITY_2.get())
                + ProductiveBeesConfig.UPGRADES.productivityMultiplier3.get() * getUpgradeCount(LibItems.UPGRADE_PRODUCTIVITY_3.get())
                + ProductiveBeesConfig.UPGRADES.productivityMultiplier4.get() * getUpgradeCount(LibItems.UPGRADE_PRODUCTIVITY_4.get());
        return Math.max(1, (int) modifier);
    }

    /**
     * One centrifuge tick: while the input has a recipe whose largest outputs fit and the machine
     * can run, progress grows by one; at the recipe's time one input item becomes its rolled
     * outputs. The running flag of the block follows. Then the tank's own tick runs.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, CentrifugeBlockEntity blockEntity) {
        blockEntity.tickCentrifuge(level, pos, state);
        FluidTankBlockEntity.tick(level, pos, state, blockEntity);
    }

    protected void tickCentrifuge(Level level, BlockPos pos, BlockState state) {
        RecipeHolder<CentrifugeRecipe> recipe = getCurrentRecipe(level);
        boolean running = recipe != null && fits(recipe.value(), true) && canRun();
        if (running) {
            useEnergy();
            if (++recipeProgress >= recipe.value().getProcessingTime()) {
                fits(recipe.value(), false);
                inventoryHandler.getStackInSlot(INPUT_SLOT).shrink(1);
                inventoryHandler.setStackInSlot(INPUT_SLOT, inventoryHandler.getStackInSlot(INPUT_SLOT));
                recipeProgress = 0;
            }
            setChanged();
        } else if (recipeProgress != 0) {
            recipeProgress = 0;
            setChanged();
        }
        if (state.hasProperty(Centrifuge.RUNNING) && state.getValue(Centrifuge.RUNNING) != running) {
            level.setBlockAndUpdate(pos, state.setValue(Centrifuge.RUNNING, running));
        }
    }

    /** The recipe for the item in the input slot, or null. */
    public @Nullable RecipeHolder<CentrifugeRecipe> getCurrentRecipe(Level level) {
        if (inventoryHandler.getStackInSlot(INPUT_SLOT).isEmpty()) return null;
        return level.getRecipeManager().getRecipeFor(ModRecipeTypes.CENTRIFUGE_TYPE.get(), inventoryHandler, level).orElse(null);
    }

    /** Whether power (if any) allows running this tick. */
    protected boolean canRun() {
        return true;
    }

    protected void useEnergy() {
    }

    /**
     * With planOnly, whether each output at its maximum count fits the output slots together;
     * otherwise rolls the outputs (chance, then a count from min to max) and puts them in.
     */
    private boolean fits(CentrifugeRecipe recipe, boolean planOnly) {
        ItemStackHandler target = planOnly ? copyOfOutputs() : inventoryHandler;
        for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : recipe.getRecipeOutputs().entrySet()) {
            TagOutputRecipe.ChancedOutput output = entry.getValue();
            int count;
            if (planOnly) {
                count = Math.max(output.min(), output.max());
            } else {
                if (getLevel().random.nextFloat() >= output.chance()) continue;
                count = output.min() + (output.max() > output.min() ? getLevel().random.nextInt(output.max() - output.min() + 1) : 0);
            }
            if (count <= 0) continue;
            ItemStack rest = entry.getKey().copyWithCount(count);
            for (int slot : OUTPUT_SLOTS) {
                if (rest.isEmpty()) break;
                rest = target.insertItem(slot, rest, false);
            }
            if (planOnly && !rest.isEmpty()) return false;
        }
        return true;
    }

    private ItemStackHandler copyOfOutputs() {
        ItemStackHandler copy = new ItemStackHandler(inventoryHandler.getSlots());
        for (int slot : OUTPUT_SLOTS) copy.setStackInSlot(slot, inventoryHandler.getStackInSlot(slot).copy());
        return copy;
    }

    /** Saves the inventory as "inv", the upgrades as "upgrades" and the progress as "RecipeProgress". */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inv", inventoryHandler.serializeNBT(registries));
        tag.put("upgrades", upgradeHandler.serializeNBT(registries));
        tag.putInt("RecipeProgress", recipeProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("inv")) inventoryHandler.deserializeNBT(registries, tag.getCompound("inv"));
        if (tag.contains("upgrades")) upgradeHandler.deserializeNBT(registries, tag.getCompound("upgrades"));
        recipeProgress = tag.getInt("RecipeProgress");
    }
}
