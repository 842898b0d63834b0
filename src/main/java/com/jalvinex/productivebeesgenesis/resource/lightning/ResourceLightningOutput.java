/*
 * Presents two scalar outputs, one per lightning tier, as a lightning energy handler that
 * neighbours can extract from but never insert into. Each tier-based call goes through access,
 * which picks the high or extreme output. Any other tier makes the query return 0 or false.
 */
package com.jalvinex.productivebeesgenesis.resource.lightning;

import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;
import com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler;
import com.moakiee.ae2lt.api.lightning.LightningTier;

import java.util.Objects;

public final class ResourceLightningOutput implements ILightningEnergyHandler {
    private final ResourceScalarOutput high;
    private final ResourceScalarOutput extreme;

    public ResourceLightningOutput(ResourceScalarOutput high, ResourceScalarOutput extreme) {
        // Both outputs are required and a null argument throws NullPointerException here, so
        // access returns null only for tiers other than the two known ones.
        this.high = Objects.requireNonNull(high);
        this.extreme = Objects.requireNonNull(extreme);
    }

    private ResourceScalarOutput access(LightningTier tier) {
        if (tier == LightningTier.HIGH_VOLTAGE) return high;
        // A null tier or any other tier value gives null, which each caller turns into 0 or false.
        return tier == LightningTier.EXTREME_HIGH_VOLTAGE ? extreme : null;
    }

    public long getStored(LightningTier tier) {
        var access = access(tier);
        return access == null ? 0L : access.stored();
    }

    public long getCapacity(LightningTier tier) {
        var access = access(tier);
        return access == null ? 0L : access.capacity();
    }

    /**
     * Accepts nothing, whether simulated or not, which makes this handler output-only.
     */
    @Override public long insert(LightningTier tier, long amount, boolean simulate) {
        return 0L;
    }

    @Override public boolean canInsert(LightningTier tier) {
        return false;
    }

    public boolean canExtract(LightningTier tier) {
        var access = access(tier);
        return access != null && access.canExtract();
    }

    public long extract(LightningTier tier, long amount, boolean simulate) {
        var access = access(tier);
        // The simulate flag is passed straight through, so a simulated extract relies on the
        // scalar output's own simulation and changes nothing here.
        return access == null ? 0L : access.extract(amount, simulate);
    }
}
