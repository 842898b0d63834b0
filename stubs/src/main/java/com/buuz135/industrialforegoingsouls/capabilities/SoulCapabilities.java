// Stand-in for Industrial Foregoing Souls' com.buuz135.industrialforegoingsouls.capabilities.SoulCapabilities: its capabilities, only the members this mod calls.
package com.buuz135.industrialforegoingsouls.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class SoulCapabilities {
    private SoulCapabilities() {
    }

    public static final BlockCapability<ISoulHandler, Direction> BLOCK =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("industrialforegoingsouls", "soul_handler"), ISoulHandler.class);
}
