package com.jalvinex.productivebeesgenesis.mek.ae2;

import net.neoforged.fml.ModList;

/**
 * Tells whether Applied Flux (Forge Energy stored as an ME resource) is present. Its key classes
 * are touched only after this returned true.
 */
final class AppliedFluxIntegrationLoader {
    private AppliedFluxIntegrationLoader() {
    }

    static boolean isAppliedFluxLoaded() {
        return ModList.get().isLoaded("appflux");
    }
}
