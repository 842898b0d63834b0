// Stand-in for AE2 Lightning Tech's com.moakiee.ae2lt.api.AE2LTCapabilities: its capabilities, only the members this mod calls.
package com.moakiee.ae2lt.api;

import com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class AE2LTCapabilities {
    private AE2LTCapabilities() {
    }

    public static final BlockCapability<ILightningEnergyHandler, Direction> LIGHTNING_ENERGY_BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2lt", "lightning_energy"), ILightningEnergyHandler.class);
}
