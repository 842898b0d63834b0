package com.jalvinex.productivebeesgenesis.apiary;

import cy.jdkdigital.productivebees.util.GeneValue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One bee held by an apiary, kept as its saved entity data, with its work progress and state.
 * The same class also holds the paid bee snapshots of {@link ApiaryProductionState} and
 * {@link ApiaryRetainedCycles}. Values derived from the data (bee type, productivity gene, flower
 * checks) are cached until the data is replaced.
 */
public final class BeeSlot {
    private CompoundTag beeData;
    private int ticksInHive;
    private int minOccupationTicks;
    private float progress;
    private BeeState state = BeeState.EMPTY;
    private int productivityLevel = -1;
    private ResourceLocation beeType;
    private boolean beeTypeResolved;
    private final Map<Integer, Boolean> containerFlowers = new HashMap<>();
    private final Map<Integer, Boolean> flowerValid = new HashMap<>();

    /** The bee's entity data (the live tag, not a copy), or null when the slot is empty. */
    public CompoundTag getBeeData() {
        return beeData;
    }

    /** Stores the tag itself; null empties the slot and resets its progress. */
    public void setBeeData(@Nullable CompoundTag data) {
        beeData = data;
        clearDerived();
        if (data == null) {
            ticksInHive = 0;
            minOccupationTicks = 0;
            progress = 0F;
            state = BeeState.EMPTY;
        }
    }

    public boolean isEmpty() {
        return beeData == null;
    }

    /**
     * Holds the paid snapshot of a resident; the derived values are taken from the resident, whose
     * data the snapshot equals.
     */
    void setProductionSnapshot(CompoundTag data, BeeSlot source) {
        beeData = data;
        clearDerived();
        productivityLevel = source.productivityLevel;
        beeType = source.beeType;
        beeTypeResolved = source.beeTypeResolved;
    }

    public int getTicksInHive() {
        return ticksInHive;
    }

    public void setTicksInHive(int ticks) {
        ticksInHive = ticks;
    }

    public int getMinOccupationTicks() {
        return minOccupationTicks;
    }

    public void setMinOccupationTicks(int ticks) {
        minOccupationTicks = ticks;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BeeState getState() {
        return state;
    }

    public void setState(BeeState state) {
        this.state = state;
    }

    /** The bee type id of the held bee, or null when the slot is empty or the data names none. */
    @Nullable
    public ResourceLocation getBeeType() {
        if (!beeTypeResolved) {
            beeType = beeData == null ? null : BeeNbtHelper.resolveBeeTypeKey(beeData);
            beeTypeResolved = true;
        }
        return beeType;
    }

    /**
     * The bee's productivity gene, 0 (normal) to 3 (very high), read from the bee mod's attribute
     * attachment; a missing or unknown gene counts as 0.
     */
    public int getProductivityLevel() {
        if (productivityLevel < 0) {
            int level = 0;
            if (beeData != null) {
                String gene = beeData.getCompound("neoforge:attachments")
                        .getCompound("productivebees:attributes_handler").getString("bee_productivity");
                try {
                    level = gene.isEmpty() ? 0 : Math.clamp(GeneValue.byName(gene).getValue(), 0, 3);
                } catch (IllegalArgumentException unknown) {
                    level = 0;
                }
            }
            productivityLevel = level;
        }
        return productivityLevel;
    }

    /** What gene sampling reads from this bee: its entity data. */
    CompoundTag getGeneSampleProfile() {
        return beeData;
    }

    @Nullable
    Boolean cachedContainerFlower(int index) {
        return containerFlowers.get(index);
    }

    void cacheContainerFlower(int index, boolean container) {
        containerFlowers.put(index, container);
    }

    /** Returns the stored result once and forgets it. */
    @Nullable
    Boolean consumeCachedFlowerValid(int index) {
        return flowerValid.remove(index);
    }

    void setCachedFlowerValid(int index, boolean valid) {
        flowerValid.put(index, valid);
    }

    private void clearDerived() {
        productivityLevel = -1;
        beeType = null;
        beeTypeResolved = false;
        containerFlowers.clear();
        flowerValid.clear();
    }
}
