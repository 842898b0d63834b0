/*
 * Callbacks a resource host block entity supplies for readiness, player access and live-work
 * checks; by default production can resolve only without live work, resolving does nothing, and
 * capacity is one million.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface ResourceHostAdapter {
    boolean ready(BlockEntity host);

    boolean canAccess(ServerPlayer player, BlockEntity host);

    boolean hasLiveWork(BlockEntity host);

    default boolean canResolveProduction(BlockEntity host) {
        return !hasLiveWork(host);
    }

    default void resolveProduction(BlockEntity host, CompoundTag context, boolean freezing) {
    }

    default long capacity(BlockEntity host) {
        return 1000000L;
    }
}
