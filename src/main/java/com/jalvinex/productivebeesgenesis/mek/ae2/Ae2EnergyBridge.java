package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

/**
 * Takes energy out of an ME grid, reported in FE: either AE2's own power store or FE kept as an
 * Applied Flux resource in the grid's storage. Results never exceed the request.
 */
final class Ae2EnergyBridge {
    /** AE2 converts one AE into two FE. */
    static final double FE_PER_AE = 2.0D;

    private Ae2EnergyBridge() {
    }

    /** Only call after Applied Flux was found loaded. A null source acts for no machine. */
    static long extractAppliedFluxFe(IGrid grid, long fe, Actionable mode, IActionSource source) {
        if (fe <= 0L) {
            return 0L;
        }
        long extracted = grid.getStorageService().getInventory().extract(FluxKey.of(EnergyType.FE), fe, mode,
                source == null ? IActionSource.empty() : source);
        if (extracted < 0L || extracted > fe) {
            throw new IllegalStateException("Invalid Applied Flux extraction: " + extracted + "/" + fe);
        }
        return extracted;
    }

    static double extractAeEnergyAsFe(IGrid grid, long fe, Actionable mode) {
        if (fe <= 0L) {
            return 0.0D;
        }
        double ae = grid.getEnergyService().extractAEPower(fe / FE_PER_AE, mode, PowerMultiplier.CONFIG);
        if (!Double.isFinite(ae) || ae < 0.0D) {
            throw new IllegalStateException("Invalid AE power extraction: " + ae);
        }
        return Math.min((double) fe, ae * FE_PER_AE);
    }
}
