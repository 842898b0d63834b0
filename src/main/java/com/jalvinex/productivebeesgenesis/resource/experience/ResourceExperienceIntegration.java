/*
 * Connects resource hosts to ExperienceLib block handlers in both directions. canReceive and
 * receiver probe and fill a neighbouring block's handler for output, while register exposes a
 * host's own experience handler only on sides where experience output is allowed.
 */
package com.jalvinex.productivebeesgenesis.resource.experience;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;

import es.degrassi.experiencelib.api.capability.ExperienceLibCapabilities;
import es.degrassi.experiencelib.api.capability.IExperienceHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceExperienceIntegration {
    private ResourceExperienceIntegration() {
    }

    /**
     * Simulates inserting a single point into each of the first 16 tanks, and reports true as soon
     * as one tank accepts it in full.
     */
    public static boolean canReceive(ServerLevel level, BlockPos position, Direction side) {
        IExperienceHandler handler = level.getCapability(
                ExperienceLibCapabilities.EXPERIENCE.block(), position, side);
        if (handler == null) {
            return false;
        }
        // The cap of 16 bounds the scan however many tanks the handler reports.
        int tanks = Math.min(16, handler.getTanks());
        for (int index = 0; index < tanks; index++) {
            if (handler.receiveExperience(index, 1L, true) == 1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the neighbour has no handler on that side; otherwise the wrapper keeps the
     * handler instance it found.
     */
    public static ResourceNativeOutput.Receiver receiver(
            ServerLevel level, BlockPos position, Direction side) {
        BlockCapability<IExperienceHandler, Direction> capability =
                ExperienceLibCapabilities.EXPERIENCE.block();
        IExperienceHandler receiver = level.getCapability(capability, position, side);
        if (receiver == null) {
            return null;
        }
        return new ResourceNativeOutput.Receiver() {
            // Fills tanks in order, offering each tank only what is left and stopping once nothing
            // remains. For example, 100 points with tank 0 accepting 60 offers 40 to tank 1. Each
            // result is passed through ResourceNativeOutput.checked against the remaining amount
            // before it is subtracted.
            private long insert(long amount, boolean simulate) {
                long remaining = amount;
                int tanks = Math.min(16, receiver.getTanks());
                for (int index = 0; index < tanks && remaining > 0L; index++) {
                    long accepted = ResourceNativeOutput.checked(
                            receiver.receiveExperience(index, remaining, simulate), remaining);
                    remaining -= accepted;
                }
                return amount - remaining;
            }

            @Override
            public long simulate(long amount) {
                return insert(amount, true);
            }

            @Override
            public long execute(long amount) {
                return insert(amount, false);
            }

            @Override
            public void validate() {
                // Compares handlers by reference, so a handler replaced after the receiver was
                // built makes the transfer throw.
                if (level.getCapability(capability, position, side) != receiver) {
                    throw new IllegalStateException("Experience receiver changed");
                }
            }
        };
    }

    /**
     * Returning null on sides where experience output is not allowed means no capability is
     * exposed there.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        ResourceContent.registerHostCapability(event,
                ExperienceLibCapabilities.EXPERIENCE.block(),
                (resource, side) -> resource.sided(side).outputAllowed(
                        ResourceNativeType.EXPERIENCE)
                        ? resource.sided(side).experienceCapability() : null);
    }
}
