/*
 * Moves air held in a hive's scalar store into neighbouring PneumaticCraft machines, one side per
 * attempt. tick throttles itself by game time and checks the host's air output config. It then
 * claims a per-server output slot through ResourceRuntime, picks the next enabled side in
 * round-robin order, and hands the move to ResourceNativeOutput.transfer. receiver builds the
 * simulate/execute/validate adapter that transfer uses on the neighbour's air handler.
 */
package com.jalvinex.productivebeesgenesis.resource.air;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceAirTransfer;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputAccess;
import com.jalvinex.productivebeesgenesis.resource.ResourceRuntime;
import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import me.desht.pneumaticcraft.api.PNCCapabilities;
import me.desht.pneumaticcraft.api.tileentity.IAirHandler;
import me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Pushes stored air points into adjacent PneumaticCraft air handlers. */
public final class ResourceAirOutput {
    private ResourceOutputAccess port;
    private final ResourceScalarOutput access;
    /**
     * nextAttempt is the earliest game tick for the next try, nextSide indexes SIDES for the
     * rotation, and reportedFailure keeps a run of failures to one error log.
     */
    private long nextAttempt; private int nextSide; private boolean reportedFailure;

    public ResourceAirOutput(ResourceOutputAccess port) { this.port = port; access = new ResourceScalarOutput(port, ResourceTypes.AIR); }
    private static final Direction[] SIDES = Direction.values();

    /** Whether the adjacent machine handler is below danger pressure and has room for air. */
    public static boolean canReceive(ServerLevel level, BlockPos pos, Direction side) {
        IAirHandlerMachine handler = level.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE, pos, side);
        // Non-finite pressure, or pressure at or above danger, refuses air even when the volume
        // would still have room.
        return handler != null && Float.isFinite(handler.getPressure())
                && handler.getPressure() < handler.getDangerPressure()
                && ResourceAirTransfer.room(handler.getAir(), handler.getVolume(),
                        handler.getDangerPressure(), handler.getCriticalPressure()) > 0;
    }

    public void invalidate() { if (port != null && port.getLevel() instanceof ServerLevel level) ResourceRuntime.releaseNativeOutput(level.getServer(), this); port = null; access.invalidate(); }

    public void changed() { nextAttempt = 0L; }

    /** Builds a native receiver bound to the adjacent air-handler capability. */
    public static ResourceNativeOutput.Receiver receiver(ServerLevel level, BlockPos pos, Direction side) {
        IAirHandlerMachine receiver = level.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE, pos, side);
        if (receiver == null) return null;
        return new ResourceNativeOutput.Receiver() {
            // execute measures delivery from the air level recorded by the last simulate call, so
            // simulate must run before it.
            private int before;
            public long simulate(long available) {
                before = receiver.getAir();
                float pressure = receiver.getPressure();
                if (!Float.isFinite(pressure) || pressure >= receiver.getDangerPressure()) return 0;
                return Math.min(available, ResourceAirTransfer.room(before, receiver.getVolume(),
                        receiver.getDangerPressure(), receiver.getCriticalPressure()));
            }
            public long execute(long dry) {
                long delivered = ResourceAirTransfer.deliver(before, dry, ((IAirHandler) receiver)::getAir, ((IAirHandler) receiver)::addAir);
                BlockEntity target = level.getBlockEntity(pos); if (target != null) target.setChanged(); return delivered;
            }
            // Throws if the capability now resolves to a different handler object than the one
            // this adapter wraps.
            public void validate() { if (level.getCapability(PNCCapabilities.AIR_HANDLER_MACHINE, pos, side) != receiver) throw new IllegalStateException("Air receiver changed"); }
        };
    }

    public void tick() {
        var current = port; if (current == null || !(current.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) return; long now = level.getGameTime(); if (now < nextAttempt) return;
        var host = current.sourceHost(); var config = host == null ? null : ResourceHiveHost.existing(host);
        // With air ejection off or no enabled sides, the claim is dropped and no backoff is set,
        // so the config is read again on every tick.
        if (config == null || !config.nativeConfig().eject(ResourceNativeType.AIR) || config.nativeConfig().mask(ResourceNativeType.AIR) == 0) { ResourceRuntime.releaseNativeOutput(level.getServer(), this); return; }
        // An empty store releases the claim and waits 20 ticks before looking again.
        if (access.stored() <= 0) { ResourceRuntime.releaseNativeOutput(level.getServer(), this); nextAttempt = now + 20L; return; }
        if (!ResourceRuntime.claimNativeOutput(level.getServer(), this)) return;
        nextAttempt = now + 4L;
        int startingSide = nextSide; Direction side = SIDES[startingSide];
        // Starting at nextSide, up to six sides are tried until one is enabled, wrapping back to
        // the start if none is. For example, nextSide 2 with only side 4 enabled stops at 4, and
        // line after sets nextSide to 5.
        for (int i = 0; i < SIDES.length && !config.nativeOutput(host, ResourceNativeType.AIR, side); i++) { nextSide = (nextSide + 1) % SIDES.length; side = SIDES[nextSide]; }
        nextSide = (nextSide + 1) % SIDES.length;
        var target = current.getBlockPos().relative(side);
        // An unloaded neighbour chunk skips the attempt without loading it, while the 4-tick
        // backoff set above still applies.
        if (!level.getChunkSource().hasChunk(target.getX() >> 4, target.getZ() >> 4)) return;
        // A failure backs off 200 ticks and logs only the first of consecutive failures; a success
        // re-arms logging.
        try { if (host == null) return; ResourceNativeOutput.transfer(host, ResourceTypes.AIR, side); reportedFailure = false; }
        catch (RuntimeException | LinkageError e) { nextAttempt = now + 200L; if (!reportedFailure) { reportedFailure = true; ProductiveBeesGenesis.LOGGER.error("空气产物口输出失败，位置 {}，接收位置 {}", current.getBlockPos(), target, e); } }
    }
}
