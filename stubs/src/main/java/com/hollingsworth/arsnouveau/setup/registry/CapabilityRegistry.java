// Stand-in for Ars Nouveau's com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry: Ars Nouveau's capabilities, only the members this mod calls.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class CapabilityRegistry {
    private CapabilityRegistry() {
    }

    public static final BlockCapability<ISourceCap, Direction> SOURCE_CAPABILITY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source"), ISourceCap.class);
}
