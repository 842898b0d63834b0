/*
 * Connects resource outputs to neighbouring blocks that take lightning energy through the
 * lightning energy block capability. canReceive checks a neighbour by simulating a one-unit
 * insert. receiver wraps the neighbour's handler so callers can simulate, execute and later
 * validate that the same handler still sits at that position and side. register exposes each
 * host's lightning capability on the sides where lightning output is allowed. Both lookup methods
 * map the resource key to a tier in the same way.
 */
package com.jalvinex.productivebeesgenesis.resource.lightning;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.moakiee.ae2lt.api.AE2LTCapabilities;
import com.moakiee.ae2lt.api.lightning.ILightningEnergyHandler;
import com.moakiee.ae2lt.api.lightning.LightningTier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceLightningIntegration {
    private ResourceLightningIntegration() {}

    public static boolean canReceive(ServerLevel level, BlockPos pos, Direction direction,
            ResourceKey type) {
        ILightningEnergyHandler target = level.getCapability(AE2LTCapabilities.LIGHTNING_ENERGY_BLOCK,
                pos, direction);
        // Only HIGH_VOLTAGE selects the high tier; every other key, whatever it is, is treated as
        // extreme high voltage.
        LightningTier tier = ResourceTypes.HIGH_VOLTAGE.equals(type)
                ? LightningTier.HIGH_VOLTAGE : LightningTier.EXTREME_HIGH_VOLTAGE;
        // The simulated insert of exactly one unit must be fully accepted, so a target that takes
        // 0 returns false; short-circuiting means insert is never called on a null target or a
        // tier it refuses.
        return target != null && target.canInsert(tier) && target.insert(tier, 1L, true) == 1L;
    }

    public static ResourceNativeOutput.Receiver receiver(ServerLevel level, BlockPos pos,
            Direction side, ResourceKey type) {
        var receiver = level.getCapability(AE2LTCapabilities.LIGHTNING_ENERGY_BLOCK, pos, side);
        LightningTier tier = ResourceTypes.HIGH_VOLTAGE.equals(type)
                ? LightningTier.HIGH_VOLTAGE : LightningTier.EXTREME_HIGH_VOLTAGE;
        // Null means there is no usable neighbour; the chosen tier is captured by the anonymous
        // receiver and fixed for its lifetime.
        if (receiver == null || !receiver.canInsert(tier)) return null;
        return new ResourceNativeOutput.Receiver() {
            @Override public long simulate(long amount) { return receiver.insert(tier, amount, true); }
            @Override public long execute(long amount) { return receiver.insert(tier, amount, false); }
            @Override public void validate() {
                // The check compares by identity: if the lookup now returns a different handler
                // object, the captured one is no longer the block's handler and validate throws
                // instead of letting execute write into it.
                if (level.getCapability(AE2LTCapabilities.LIGHTNING_ENERGY_BLOCK, pos, side) != receiver)
                    throw new IllegalStateException("Lightning receiver changed");
            }
        };
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // On sides where lightning output is not allowed the lambda yields null, so no capability
        // is exposed there; otherwise the host's lightning capability object is cast to the
        // handler type.
        ResourceContent.registerHostCapability(event, AE2LTCapabilities.LIGHTNING_ENERGY_BLOCK,
                (host, side) -> host.sided(side).outputAllowed(ResourceNativeType.LIGHTNING)
                        ? (ILightningEnergyHandler) host.sided(side).lightningCapability() : null);
    }
}
