/*
 * Gives AE2 code the AppFlux key for Forge Energy, so ME storage calls can treat FE like any other
 * stack key.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEKey;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

final class Ae2ResourceEnergyBridge {
    private Ae2ResourceEnergyBridge() {
    }

    /**
     * Stateless; callers invoke it wherever an AEKey for FE is needed.
     */
    static AEKey fe() {
        return FluxKey.of(EnergyType.FE);
    }
}
