// Stand-in for PneumaticCraft's me.desht.pneumaticcraft.api.PNCCapabilities: its capabilities, only the members this mod calls.
package me.desht.pneumaticcraft.api;

import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Declares the sided block capability through which machines expose their air handler.
 */
public final class PNCCapabilities {
    private PNCCapabilities() {
    }

    public static final BlockCapability<IAirHandlerMachine, Direction> AIR_HANDLER_MACHINE =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("pneumaticcraft", "air_handler_machine"), IAirHandlerMachine.class);
}
