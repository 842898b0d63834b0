/*
 * Acts as an extract-only EMC store over a scalar resource. Each tick it pushes what it holds to
 * the owning player's recipient or to one adjacent EMC receiver. Sides are tried round-robin, one
 * per attempt, and attempts are spaced by game time. A server-wide claim from ResourceRuntime is
 * needed before pushing. The claim is released when the store is empty or the output is
 * invalidated. ResourceHostApi.transferExact moves the EMC, and its callback performs the insert.
 */
package com.jalvinex.productivebeesgenesis.resource.emc;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputAccess;
import com.jalvinex.productivebeesgenesis.resource.ResourceScalarOutput;

import java.util.Objects;

import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceEmcOutput implements IEmcStorage {
    /**
     * Cached because Direction.values() allocates a new array on each call.
     */
    private static final Direction[] SIDES = Direction.values();
    /**
     * invalidate sets this to null; tick compares the field with its local copy to detect
     * invalidation during a transfer.
     */
    private ResourceOutputAccess port;
    private final ResourceScalarOutput access;
    private long nextAttempt;
    private int nextSide;
    private boolean reportedFailure;
    /**
     * This cache lets tick recognize itself behind its own proxy.
     */
    private IEmcStorage capability;
    public ResourceEmcOutput(ResourceOutputAccess port, ResourceScalarOutput access) {
        this.port = port; this.access = access;
    }
    public void invalidate() {
        // The claim is released before the port is dropped, because the level can't be reached
        // afterwards.
        if (port != null && port.getLevel() instanceof ServerLevel level) {
            com.jalvinex.productivebeesgenesis.resource.ResourceRuntime
                .releaseNativeOutput(level.getServer(), this);
        }
        port = null; access.invalidate();
    }
    public java.math.BigInteger storedExact() { return access.storedExact(); }
    public java.math.BigInteger extractExact(
        java.math.BigInteger amount, IEmcStorage.EmcAction action
    ) { return access.extractExact(amount, action.simulate()); }
    public IEmcStorage capability() {
        // Built once; without the optional mod it is this object itself.
        if (capability == null) capability = ResourceEmcBigIntegerBridge.capability(this);
        return capability;
    }
    @Override public long getStoredEmc() { return access.stored(); }
    @Override public long getMaximumEmc() { return Long.MAX_VALUE; }
    @Override public long getNeededEmc() { return 0; }
    @Override public long insertEmc(long amount, EmcAction action) { return 0; }
    @Override public long extractEmc(long amount, EmcAction action) { return access.extract(amount, Objects.requireNonNull(action).simulate()); }
    /** Pushes stored EMC to the owning player or to an adjacent EMC receiver. */
    public void tick() {
        ResourceOutputAccess port = this.port;
        if (!(port != null
            && port.getLevel() instanceof ServerLevel level
            && level.getServer().isSameThread())) return;
        // Timing example: at game time 100 with nothing stored, the next check is at 120; after a
        // claim it is at 104; after a failure it is at 300.
        long now = level.getGameTime(); if (now < nextAttempt) return;
        var amount = access.storedExact();
        if (amount.signum() <= 0) {
            com.jalvinex.productivebeesgenesis.resource.ResourceRuntime
                .releaseNativeOutput(level.getServer(), this);
            nextAttempt = now + 20;
            return;
        }
        // Without the claim, nextAttempt stays unchanged and the next tick retries.
        if (!com.jalvinex.productivebeesgenesis.resource.ResourceRuntime
            .claimNativeOutput(level.getServer(), this)) return;
        nextAttempt = now + 4;
        try {
            BlockEntity sourceHost = port.sourceHost();
            if (sourceHost == null) return;
            // Delivery to the player comes first and leaves the side cursor unchanged.
            if (ResourceEmcPlayerOutput.canReceive(sourceHost)) {
                ResourceEmcPlayerOutput.transfer(port, amount);
                reportedFailure = false;
                return;
            }
            // A player recipient that cannot receive yet prevents adjacent pushes.
            if (ResourceEmcPlayerOutput.hasRecipient(sourceHost)) return;
            // For example, nextSide 5 selects SIDES[5] and becomes 6, then resets to 0.
            Direction side = SIDES[nextSide++ % SIDES.length];
            if (nextSide == SIDES.length) nextSide = 0;
            BlockPos receiver = port.getBlockPos().relative(side);
            // Chunk coordinates are block coordinates shifted right by 4. An unloaded neighbour is
            // skipped without being loaded, and its turn is spent.
            if (!level.getChunkSource().hasChunk(receiver.getX() >> 4, receiver.getZ() >> 4)) return;
            var receiverStorage = ResourceEmcBigIntegerBridge.receiver(level, receiver, side.getOpposite());
            // Blocks a push back into this output, whether reached directly or through its proxy.
            if (receiverStorage == null || receiverStorage == this || receiverStorage == this.capability
                || this.port != port || sourceHost == null) return;
            // Receivers without BigInteger support are offered at most Long.MAX_VALUE.
            var offer = ResourceEmcBigIntegerBridge.accepts(receiverStorage)
                ? amount
                : amount.min(java.math.BigInteger.valueOf(Long.MAX_VALUE));
            com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi.transferExact(
                sourceHost, com.jalvinex.productivebeesgenesis.resource.ResourceTypes.EMC, offer, candidate -> {
                    // These checks surround the insert, so a port or host change throws instead of
                    // reporting an accepted amount.
                    if (this.port != port || port.sourceHost() != sourceHost) {
                        throw new IllegalStateException("EMC output interface changed before transfer");
                    }
                    var accepted = ResourceEmcBigIntegerBridge.insert(
                        receiverStorage, candidate.amount(), EmcAction.EXECUTE);
                    if (this.port != port || port.sourceHost() != sourceHost) {
                        throw new IllegalStateException("EMC output interface changed during transfer");
                    }
                    return accepted;
                }
            );
            reportedFailure = false;
        } catch (RuntimeException | LinkageError exception) {
            // Keep the stored amount, retry later and log only the first failure.
            nextAttempt = now + 200;
            if (!reportedFailure) {
                reportedFailure = true;
                ProductiveBeesGenesis.LOGGER.error("EMC 产物输出失败，位置 {}，保留未决结果", port.getBlockPos(), exception);
            }
        }
    }
}
