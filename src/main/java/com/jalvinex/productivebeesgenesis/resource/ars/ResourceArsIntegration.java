/*
 * Connects the resource system to Ars Nouveau's source capability in both directions. It can check
 * a neighbouring block's source handler and wrap it as a native output receiver. It also exposes a
 * host's source capability on sides whose settings allow source output. A receiver captures the
 * handler once, and validate confirms that the same handler is still present.
 */
package com.jalvinex.productivebeesgenesis.resource.ars;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceArsIntegration {
    private ResourceArsIntegration() {
    }

    public static boolean canReceive(ServerLevel level, BlockPos position, Direction side) {
        ISourceCap source = level.getCapability(CapabilityRegistry.SOURCE_CAPABILITY, position, side);
        // A neighbour can receive only if a simulated one-unit insert is fully accepted; a missing
        // capability or a zero result gives false.
        return source != null && source.receiveSource(1, true) == 1;
    }

    public static ResourceNativeOutput.Receiver receiver(ServerLevel level, BlockPos position, Direction side) {
        var capability = CapabilityRegistry.SOURCE_CAPABILITY;
        var source = level.getCapability(capability, position, side);
        if (source == null) {
            return null;
        }
        return new ResourceNativeOutput.Receiver() {
            @Override
            public long simulate(long offered) {
                // Offers above int range are clamped, so an offer of 5,000,000,000 is simulated as
                // 2,147,483,647.
                return source.receiveSource((int) Math.min(Integer.MAX_VALUE, offered), true);
            }

            @Override
            public long execute(long offered) {
                // The offer is not clamped here, so Math.toIntExact throws ArithmeticException
                // when it exceeds int range.
                return source.receiveSource(Math.toIntExact(offered), false);
            }

            @Override
            public void validate() {
                // The check is by identity, so a replaced handler fails even if it is equivalent.
                if (level.getCapability(capability, position, side) != source) {
                    throw new IllegalStateException("Source receiver changed");
                }
            }
        };
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // A side gets null unless that side allows SOURCE output.
        ResourceContent.registerHostCapability(event, CapabilityRegistry.SOURCE_CAPABILITY, (access, side) ->
                access.sided(side).outputAllowed(ResourceNativeType.SOURCE)
                        ? (ISourceCap) access.sided(side).sourceCapability()
                        : null);
    }
}
