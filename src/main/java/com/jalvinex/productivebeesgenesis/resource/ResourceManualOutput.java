/*
 * Moves a resource out of an owning block entity's account on demand, and reports whether any
 * receiver exists for it. When ProjectE is loaded and a player recipient is bound, EMC goes only
 * to that recipient. Other resources are requested from AE2 when it is loaded and are then pushed
 * to adjacent handlers side by side. Native pushing runs under a runtime claim that is checked
 * before every side and released in a finally block.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceOutput;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcPlayerOutput;

import java.math.BigInteger;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

public final class ResourceManualOutput {
    /**
     * Cached once, since Direction.values() returns a new array on each call.
     */
    private static final Direction[] SIDES = Direction.values();

    private ResourceManualOutput() {
    }

    /**
     * Requires a server level and a resource the runtime reports available. True as soon as any
     * receiver qualifies.
     */
    public static boolean canReceiveNeighbor(BlockEntity owner, ResourceKey key) {
        if (!(owner.getLevel() instanceof ServerLevel level)
                || !ResourceRuntime.available(level.getServer(), key)) {
            return false;
        }
        // A receivable player recipient wins. A bound recipient that cannot receive blocks any
        // fallback to neighbours, so EMC never leaks sideways.
        if (ResourceTypes.EMC.equals(key) && ModList.get().isLoaded("projecte")) {
            if (ResourceEmcPlayerOutput.canReceive(owner)) {
                return true;
            }
            if (ResourceEmcPlayerOutput.hasRecipient(owner)) {
                return false;
            }
        }
        for (Direction side : SIDES) {
            if (ResourceNativeOutput.canReceive(owner, key, side)) {
                return true;
            }
        }
        return false;
    }

    public static void eject(BlockEntity owner, ResourceKey key) {
        // Ejection runs only on the server thread; calls from other threads return without effect.
        if (!(owner.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) {
            return;
        }
        ResourceOutputAccess access = ResourceOutputAccess.find(owner);
        if (access == null || access.account() == null
                || !access.account().canExtract(access.reference(), key)) {
            return;
        }
        if (ResourceTypes.EMC.equals(key)
                && ModList.get().isLoaded("projecte")
                && ResourceEmcPlayerOutput.canReceive(owner)) {
            // Sends the whole available amount in one transfer and skips it when zero.
            BigInteger available = access.account().availableExact()
                    .getOrDefault(key, BigInteger.ZERO);
            if (available.signum() > 0) {
                ResourceEmcPlayerOutput.transfer(access, available);
            }
            return;
        }
        if (ResourceTypes.EMC.equals(key)
                && ModList.get().isLoaded("projecte")
                && ResourceEmcPlayerOutput.hasRecipient(owner)) {
            return;
        }
        // The AE2 request does not end the method, so native sides are still tried afterwards.
        if (Ae2IntegrationLoader.isAe2Loaded()) {
            Ae2ResourceOutput.requestOutput(owner, key);
        }
        try {
            for (Direction side : SIDES) {
                // The claim is checked again before each side, and ejection stops the moment it
                // fails. The finally block releases it even after an early return or an exception.
                if (!ResourceRuntime.claimNativeOutput(level.getServer(), access)) {
                    return;
                }
                ResourceNativeOutput.transfer(owner, key, side);
            }
        } finally {
            ResourceRuntime.releaseNativeOutput(level.getServer(), access);
        }
    }
}
