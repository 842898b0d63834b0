package com.jalvinex.productivebeesgenesis.apiary;

import java.util.EnumMap;
import java.util.Map;

import mekanism.api.Action;
import mekanism.api.AutomationType;
import mekanism.api.IContentsListener;
import mekanism.common.inventory.container.MekanismContainer;
import mekanism.common.inventory.container.sync.SyncableInt;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The PB upgrades installed in an apiary: upgrade items put into the input slot are installed up to
 * the type's apiary limit, removed ones go to the output slot, and the production reads the
 * resulting modifiers.
 *
 * <p>Saved under {@value #COUNTS_KEY} as {type name: count} (the key machine crafting merges) and
 * {@value #SLOTS_KEY}. Saved counts that do not decode are kept verbatim, block further changes and
 * count as no upgrades until the data is fixed. The apiary's screen shows them in its PB upgrade
 * window, kept in step by the apiary's menu.
 */
public final class ApiaryUpgradeHandler implements IPbUpgradeHost {
    static final String COUNTS_KEY = "productivebeesgenesis_pb_upgrade_counts";
    static final String SLOTS_KEY = "productivebeesgenesis_pb_upgrade_slots";

    private final IContentsListener changed;
    private final Map<PbUpgradeType, Integer> installed = new EnumMap<>(PbUpgradeType.class);
    private final PbUpgradeInventorySlot inputSlot;
    private final PbUpgradeInventorySlot outputSlot;
    @Nullable
    private CompoundTag invalidCounts;

    ApiaryUpgradeHandler(IContentsListener changed) {
        this.changed = changed;
        this.inputSlot = PbUpgradeInventorySlot.input(this::isPbUpgradeSupported, changed, 0, 0);
        this.outputSlot = PbUpgradeInventorySlot.output(changed, 0, 0);
    }

    /** Installs what the input slot holds, as far as the type's limit allows. */
    void processInput() {
        ItemStack stack = inputSlot.getStack();
        PbUpgradeType type = PbUpgradeType.fromStack(stack);
        if (type != null) {
            install(type, stack.getCount());
        }
    }

    /** Installs up to {@code wanted} upgrades of the type from the input slot; returns how many. */
    int install(PbUpgradeType type, int wanted) {
        if (invalidCounts != null || PbUpgradeType.fromStack(inputSlot.getStack()) != type) {
            return 0;
        }
        int amount = Math.min(Math.min(type.apiaryLimit() - getInstalledCount(type), wanted), inputSlot.getCount());
        if (amount <= 0) {
            return 0;
        }
        inputSlot.shrinkStack(amount, Action.EXECUTE);
        installed.merge(type, amount, Integer::sum);
        changed.onContentsChanged();
        return amount;
    }

    /** Moves one installed upgrade of the type into the output slot. */
    boolean extract(PbUpgradeType type) {
        if (invalidCounts != null || getInstalledCount(type) <= 0) {
            return false;
        }
        ItemStack one = type.createStack(1);
        if (one.isEmpty() || !outputSlot.insertItem(one, Action.SIMULATE, AutomationType.INTERNAL).isEmpty()) {
            return false;
        }
        outputSlot.insertItem(one, Action.EXECUTE, AutomationType.INTERNAL);
        installed.merge(type, -1, Integer::sum);
        installed.remove(type, 0);
        changed.onContentsChanged();
        return true;
    }

    int getInstalledCount(PbUpgradeType type) {
        return installed.getOrDefault(type, 0);
    }

    @Override
    public int getPbUpgradeInstalledCount(PbUpgradeType type) {
        return getInstalledCount(type);
    }

    @Override
    public int getPbUpgradeLimit(PbUpgradeType type) {
        return type.apiaryLimit();
    }

    @Override
    public boolean isPbUpgradeSupported(PbUpgradeType type) {
        return type.apiaryLimit() > 0;
    }

    /** Installation happens on the server's next tick, so no progress is ever shown. */
    @Override
    public float getClientInstallingProgress() {
        return 0F;
    }

    @Override
    public float getClientUninstallingProgress() {
        return 0F;
    }

    /** The installed counts the apiary's menu keeps in step for the client's upgrade window. */
    void addContainerTrackers(MekanismContainer container) {
        for (PbUpgradeType type : PbUpgradeType.values()) {
            container.track(SyncableInt.create(() -> getInstalledCount(type), count -> installed.put(type, count)));
        }
    }

    @Override
    public PbUpgradeInventorySlot getPbUpgradeInputSlot() {
        return inputSlot;
    }

    @Override
    public PbUpgradeInventorySlot getPbUpgradeOutputSlot() {
        return outputSlot;
    }

    boolean hasUnresolvedData() {
        return invalidCounts != null;
    }

    /** Produce rolls per cycle: 1 plus one per productivity upgrade. */
    public float getProductivityMultiplier() {
        return 1F + getInstalledCount(PbUpgradeType.PRODUCTIVITY);
    }

    public int getGeneSamplerCount() {
        return getInstalledCount(PbUpgradeType.GENE_SAMPLER);
    }

    /** Stacks of produce per finished cycle: 1 plus one per stack upgrade. */
    public int getStackProductionCount() {
        return 1 + getInstalledCount(PbUpgradeType.STACK);
    }

    public boolean hasCombBlockUpgrade() {
        return getInstalledCount(PbUpgradeType.COMB_BLOCK) > 0;
    }

    /** Forgets every installed upgrade and empties both slots. */
    void clear() {
        installed.clear();
        invalidCounts = null;
        inputSlot.setEmpty();
        outputSlot.setEmpty();
    }

    void save(CompoundTag tag, HolderLookup.Provider provider) {
        if (invalidCounts != null) {
            tag.put(COUNTS_KEY, invalidCounts.copy());
        } else {
            CompoundTag counts = new CompoundTag();
            installed.forEach((type, count) -> counts.putInt(type.name(), count));
            tag.put(COUNTS_KEY, counts);
        }
        CompoundTag slots = new CompoundTag();
        slots.put("input", inputSlot.serializeNBT(provider));
        slots.put("output", outputSlot.serializeNBT(provider));
        tag.put(SLOTS_KEY, slots);
    }

    void load(CompoundTag tag, HolderLookup.Provider provider) {
        installed.clear();
        invalidCounts = null;
        Tag raw = tag.get(COUNTS_KEY);
        if (raw != null && (!(raw instanceof CompoundTag counts) || !decode(counts))) {
            installed.clear();
            invalidCounts = raw instanceof CompoundTag counts ? counts.copy() : new CompoundTag();
        }
        CompoundTag slots = tag.getCompound(SLOTS_KEY);
        inputSlot.deserializeNBT(provider, slots.getCompound("input"));
        outputSlot.deserializeNBT(provider, slots.getCompound("output"));
    }

    private boolean decode(CompoundTag counts) {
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
            // Counts above the limit (merged by machine crafting) stay; only new installs stop.
            if (counts.getInt(key) > 0) {
                installed.put(type, counts.getInt(key));
            }
        }
        return true;
    }
}
