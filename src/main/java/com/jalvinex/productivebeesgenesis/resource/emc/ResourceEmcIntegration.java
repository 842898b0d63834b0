package com.jalvinex.productivebeesgenesis.resource.emc;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;

import java.math.BigInteger;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceEmcIntegration {
    private ResourceEmcIntegration() {
    }

    public static boolean canReceive(ServerLevel level, BlockPos position, Direction side) {
        var receiver = ResourceEmcBigIntegerBridge.receiver(level, position, side);
        // A receiver counts only if a simulated insert of one unit is fully accepted.
        return receiver != null && ResourceEmcBigIntegerBridge.insert(
                receiver, BigInteger.ONE, IEmcStorage.EmcAction.SIMULATE).equals(BigInteger.ONE);
    }

    public static void register(RegisterCapabilitiesEvent event) {
        ResourceContent.registerHostCapability(event, PECapabilities.EMC_STORAGE_CAPABILITY, (access, side) ->
                (IEmcStorage) access.emcCapability());
        // The BigInteger capability is registered only when Project Expansion is loaded.
        ResourceEmcBigIntegerBridge.register(event);
    }
}
