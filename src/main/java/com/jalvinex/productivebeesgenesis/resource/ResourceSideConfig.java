/*
 * Keeps a six-bit output-side mask and an eject bit for each native resource type, indexed by
 * ResourceNativeType ordinal, plus a revision counter. The revision rises only when set() actually
 * changes something. output() converts a world direction into a side relative to the block's
 * facing before testing that side's mask bit. save() and load() round-trip through NBT with a
 * version field: version 1 marks energy migration as pending and version 2 as complete. load()
 * checks every field and throws IllegalArgumentException on any malformed value.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.Arrays;
import java.util.Set;

import mekanism.api.RelativeSide;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeStateFacing;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Per-block native output side masks and eject flags. */
public final class ResourceSideConfig {
    /**
     * One bit per RelativeSide ordinal; masks must stay within these six bits.
     */
    public static final int ALL_SIDES = 0b111111;
    private final int[] outputs = new int[ResourceNativeType.values().length];
    private int eject;
    /**
     * Starts at 1, and load() rejects stored revisions below 1.
     */
    private long revision = 1;
    private boolean energyMigrated = true;

    /**
     * Defaults: every type outputs on all sides except energy, which outputs on none, and only air
     * ejects.
     */
    public ResourceSideConfig() {
        Arrays.fill(outputs, ALL_SIDES);
        outputs[ResourceNativeType.ENERGY.ordinal()] = 0;
        eject = 1 << ResourceNativeType.AIR.ordinal();
    }

    public long revision() {
        return revision;
    }

    boolean energyMigrationPending() {
        return !energyMigrated;
    }

    void energyMigrationComplete() {
        energyMigrated = true;
    }

    public int mask(ResourceNativeType type) {
        return outputs[type.ordinal()];
    }

    public boolean eject(ResourceNativeType type) {
        return (eject & 1 << type.ordinal()) != 0;
    }

    public boolean isDefault() {
        // Builds a fresh default instance so the comparison follows any change to the
        // constructor's defaults.
        return eject == (1 << ResourceNativeType.AIR.ordinal())
                && Arrays.equals(outputs, new ResourceSideConfig().outputs);
    }

    public static Direction facing(BlockEntity entity) {
        AttributeStateFacing attribute = Attribute.get(
                entity.getBlockState(),
                AttributeStateFacing.class
        );
        // Blocks without a facing attribute are treated as facing north.
        return attribute == null
                ? Direction.NORTH
                : attribute.getDirection(entity.getBlockState());
    }

    public boolean output(BlockEntity entity, ResourceNativeType type, Direction side) {
        // A null side means "any side": true when at least one mask bit is set.
        return side == null
                ? mask(type) != 0
                : (mask(type) & 1 << RelativeSide.fromDirections(
                        facing(entity),
                        side
                ).ordinal()) != 0;
    }

    public boolean set(ResourceNativeType type, int mask, boolean eject) {
        if (mask < 0 || mask > ALL_SIDES) {
            throw new IllegalArgumentException("Invalid native output faces");
        }
        // Sets or clears only this type's bit and leaves the other types' eject flags intact.
        int nextEject = eject ? this.eject | 1 << type.ordinal() : this.eject & ~(1 << type.ordinal());
        // An unchanged mask and eject state returns false and leaves the revision alone.
        if (outputs[type.ordinal()] == mask && this.eject == nextEject) {
            return false;
        }
        // Computed before any field is written, so an overflow throws and leaves the config
        // unchanged.
        long nextRevision = Math.incrementExact(revision);
        outputs[type.ordinal()] = mask;
        this.eject = nextEject;
        revision = nextRevision;
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", energyMigrated ? 2 : 1);
        tag.putLong("revision", revision);
        tag.putIntArray("outputs", outputs);
        tag.putInt("eject", eject);
        return tag;
    }

    public static ResourceSideConfig load(CompoundTag tag) {
        ResourceAccountData.keys(tag, Set.of("version", "revision", "outputs", "eject"));
        // The numbers are NBT tag type ids: 3 is int, 4 is long and 11 is int array.
        if (!tag.contains("version", 3)
                || (tag.getInt("version") != 1 && tag.getInt("version") != 2)
                || !tag.contains("revision", 4)
                || tag.getLong("revision") < 1
                || !tag.contains("outputs", 11)
                || !tag.contains("eject", 3)) {
            throw new IllegalArgumentException("Invalid native resource side configuration");
        }
        int[] masks = tag.getIntArray("outputs");
        int eject = tag.getInt("eject");
        if (masks.length != ResourceNativeType.values().length
                || eject < 0
                || eject >= (1 << masks.length)) {
            throw new IllegalArgumentException("Native resource configuration exceeds budget");
        }
        for (int mask : masks) {
            if (mask < 0 || mask > ALL_SIDES) {
                throw new IllegalArgumentException("Invalid native resource mask");
            }
        }
        // Starts from defaults, then overwrites every mask, the eject bits, the revision and the
        // migration flag.
        ResourceSideConfig result = new ResourceSideConfig();
        System.arraycopy(masks, 0, result.outputs, 0, masks.length);
        result.eject = eject;
        result.revision = tag.getLong("revision");
        result.energyMigrated = tag.getInt("version") == 2;
        return result;
    }
}
