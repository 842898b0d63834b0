package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeInventorySlot;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;

import java.util.EnumMap;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;

/**
 * The PB upgrades of a centrifuge machine: an input slot where upgrade items are put, the
 * installed counts per {@link PbUpgradeType} (each up to the type's centrifuge limit), an output
 * slot for removed upgrades, and the work modifiers the installed upgrades give.
 *
 * <p>Saved under {@value #COUNTS_KEY} as {type name: count} (the key the machine crafting merge
 * reads) and {@value #SLOTS_KEY}. Saved counts that do not decode are kept verbatim and block tier
 * upgrades and configuration until resolved.
 */
public final class FactoryPbUpgradeDelegate {
    static final String COUNTS_KEY = "productivebeesgenesis_centrifuge_pb_upgrade_counts";
    static final String SLOTS_KEY = "productivebeesgenesis_centrifuge_pb_upgrade_slots";

    private final TileEntityMekanism tile;
    private final Map<PbUpgradeType, Integer> installed = new EnumMap<>(PbUpgradeType.class);
    private final PbUpgradeInventorySlot inputSlot;
    private final PbUpgradeInventorySlot outputSlot;
    private final IItemHandlerModifiable installHandler;
    @Nullable
    private CompoundTag invalidCounts;
    private boolean modifiersValid;
    private int productivity = 1;
    private int parallel = 1;
    private float stability;

    public FactoryPbUpgradeDelegate(TileEntityMekanism tile) {
        this.tile = tile;
        this.inputSlot = PbUpgradeInventorySlot.input(this::isPbUpgradeSupported, tile::markForSave, 0, 0);
        this.outputSlot = PbUpgradeInventorySlot.output(tile::markForSave, 0, 0);
        this.installHandler = new SlotHandler(inputSlot);
    }

    // ==================== Installing ====================

    /** Installs what the input slot holds, as far as the type's limit allows. */
    public void processPbUpgradeInput() {
        ItemStack stack = inputSlot.getStack();
        if (stack.isEmpty()) {
            return;
        }
        PbUpgradeType type = PbUpgradeType.fromStack(stack);
        if (type != null) {
            installFromInput(type, stack.getCount());
        }
    }

    /** Installs up to {@code count} upgrades of the type from the input slot; returns how many. */
    public int installPbUpgradeBulk(PbUpgradeType type, int count) {
        ItemStack stack = inputSlot.getStack();
        if (count <= 0 || stack.isEmpty() || PbUpgradeType.fromStack(stack) != type) {
            return 0;
        }
        return installFromInput(type, count);
    }

    private int installFromInput(PbUpgradeType type, int wanted) {
        if (invalidCounts != null || !isPbUpgradeSupported(type)) {
            return 0;
        }
        int room = getPbUpgradeLimit(type) - getPbUpgradeInstalledCount(type);
        int amount = Math.min(Math.min(room, wanted), inputSlot.getCount());
        if (amount <= 0) {
            return 0;
        }
        inputSlot.shrinkStack(amount, Action.EXECUTE);
        installed.merge(type, amount, Integer::sum);
        changed();
        return amount;
    }

    /** Moves one installed upgrade of the type into the output slot. */
    public boolean extractPbUpgradeByType(PbUpgradeType type) {
        if (invalidCounts != null || getPbUpgradeInstalledCount(type) <= 0) {
            return false;
        }
        ItemStack one = type.createStack(1);
        if (!outputSlot.insertItem(one, Action.SIMULATE, AutomationType.INTERNAL).isEmpty()) {
            return false;
        }
        outputSlot.insertItem(one, Action.EXECUTE, AutomationType.INTERNAL);
        installed.merge(type, -1, Integer::sum);
        installed.remove(type, 0);
        changed();
        return true;
    }

    private void changed() {
        modifiersValid = false;
        tile.markForSave();
    }

    // ==================== Queries ====================

    public boolean isPbUpgradeSupported(PbUpgradeType type) {
        return type.centrifugeLimit() > 0;
    }

    public int getPbUpgradeInstalledCount(PbUpgradeType type) {
        return installed.getOrDefault(type, 0);
    }

    /** Sets an installed count as synced to the client screen. */
    public void setSyncedInstalledCount(PbUpgradeType type, int count) {
        if (count > 0) {
            installed.put(type, count);
        } else {
            installed.remove(type);
        }
        modifiersValid = false;
    }

    public int getPbUpgradeLimit(PbUpgradeType type) {
        return Math.max(0, type.centrifugeLimit());
    }

    /** Installation happens at once on the server, so no progress is ever shown. */
    public float getClientInstallingProgress() {
        return 0F;
    }

    public float getClientUninstallingProgress() {
        return 0F;
    }

    public PbUpgradeInventorySlot getPbUpgradeInputSlot() {
        return inputSlot;
    }

    public PbUpgradeInventorySlot getPbUpgradeOutputSlot() {
        return outputSlot;
    }

    /** The input slot as an item handler (the bee mod's upgrade interface). */
    public IItemHandlerModifiable getInstallHandler() {
        return installHandler;
    }

    public boolean hasUnresolvedData() {
        return invalidCounts != null;
    }

    /** Configuration card data applies only while no saved upgrade data is unresolved. */
    public boolean applyConfiguration(CompoundTag data, @Nullable Player player) {
        return invalidCounts == null;
    }

    // ==================== Work modifiers ====================

    public void invalidateMultiplierCache() {
        modifiersValid = false;
    }

    /** Output rolls per input: 1 plus one per productivity upgrade. */
    public int getProductivityModifier() {
        refreshModifiers();
        return productivity;
    }

    /** Operations per lane: 1 plus one per parallel upgrade. */
    public int getProductivityParallelModifier() {
        refreshModifiers();
        return parallel;
    }

    /** Chance bonus: 5 % per stability upgrade, at most 100 %. */
    public float getStabilityBonus() {
        refreshModifiers();
        return stability;
    }

    private void refreshModifiers() {
        if (modifiersValid) {
            return;
        }
        productivity = 1 + getPbUpgradeInstalledCount(PbUpgradeType.PRODUCTIVITY);
        parallel = 1 + getPbUpgradeInstalledCount(PbUpgradeType.PARALLEL);
        stability = Math.min(1F, 0.05F * getPbUpgradeInstalledCount(PbUpgradeType.STABILITY));
        modifiersValid = true;
    }

    // ==================== Saving ====================

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        if (invalidCounts != null) {
            tag.put(COUNTS_KEY, invalidCounts.copy());
        } else {
            CompoundTag counts = new CompoundTag();
            installed.forEach((type, count) -> {
                if (count > 0) {
                    counts.putInt(type.name(), count);
                }
            });
            tag.put(COUNTS_KEY, counts);
        }
        CompoundTag slots = new CompoundTag();
        slots.put("input", inputSlot.serializeNBT(provider));
        slots.put("output", outputSlot.serializeNBT(provider));
        tag.put(SLOTS_KEY, slots);
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        installed.clear();
        invalidCounts = null;
        if (tag.contains(COUNTS_KEY)) {
            Tag raw = tag.get(COUNTS_KEY);
            if (!(raw instanceof CompoundTag counts) || !decodeCounts(counts)) {
                installed.clear();
                invalidCounts = raw instanceof CompoundTag counts ? counts.copy() : new CompoundTag();
            }
        }
        if (tag.contains(SLOTS_KEY, Tag.TAG_COMPOUND)) {
            CompoundTag slots = tag.getCompound(SLOTS_KEY);
            inputSlot.deserializeNBT(provider, slots.getCompound("input"));
            outputSlot.deserializeNBT(provider, slots.getCompound("output"));
        }
        modifiersValid = false;
    }

    private boolean decodeCounts(CompoundTag counts) {
        for (String key : counts.getAllKeys()) {
            PbUpgradeType type;
            try {
                type = PbUpgradeType.valueOf(key);
            } catch (IllegalArgumentException unknown) {
                return false;
            }
            if (!counts.contains(key, Tag.TAG_INT) || counts.getInt(key) < 0) {
                return false;
            }
            // Counts above the limit (e.g. merged by crafting) stay installed; only new installs stop.
            if (counts.getInt(key) > 0) {
                installed.put(type, counts.getInt(key));
            }
        }
        return true;
    }

    /** One slot seen as an item handler. */
    private record SlotHandler(IInventorySlot slot) implements IItemHandlerModifiable {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int index) {
            return index == 0 ? slot.getStack() : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int index, ItemStack stack, boolean simulate) {
            return index == 0 ? slot.insertItem(stack, Action.get(!simulate), AutomationType.EXTERNAL) : stack;
        }

        @Override
        public ItemStack extractItem(int index, int amount, boolean simulate) {
            return index == 0 ? slot.extractItem(amount, Action.get(!simulate), AutomationType.EXTERNAL) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int index) {
            return index == 0 ? slot.getLimit(slot.getStack()) : 0;
        }

        @Override
        public boolean isItemValid(int index, ItemStack stack) {
            return index == 0 && slot.isItemValid(stack);
        }

        @Override
        public void setStackInSlot(int index, ItemStack stack) {
            if (index == 0) {
                slot.setStack(stack);
            }
        }
    }
}
