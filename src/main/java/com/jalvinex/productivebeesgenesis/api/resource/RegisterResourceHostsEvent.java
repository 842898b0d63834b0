/*
 * Collects block entity types and their resource host adapters during a registration event, then
 * hands back an immutable map once. Every register or finish call must come from the thread that
 * created the event and must happen before finish has run.
 */
package com.jalvinex.productivebeesgenesis.api.resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.ApiStatus;

public final class RegisterResourceHostsEvent extends Event {
    /**
     * Captured at construction, so register and finish called from any other thread throw.
     */
    private final Thread owner = Thread.currentThread();
    private final Map<BlockEntityType<?>, ResourceHostAdapter> entries = new LinkedHashMap<>();
    private boolean open = true;

    public void register(BlockEntityType<?> type, ResourceHostAdapter adapter) {
        checkOpen();
        Objects.requireNonNull(type);
        Objects.requireNonNull(adapter);
        // A null key means the type is not in the block entity type registry, so unregistered
        // types are refused.
        if (BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type) == null) {
            throw new IllegalArgumentException("Unregistered host type");
        }
        // putIfAbsent keeps the first adapter, and a second registration for the same type throws
        // instead of replacing it.
        if (entries.putIfAbsent(type, adapter) != null) {
            throw new IllegalArgumentException("Duplicate resource host type");
        }
    }

    @ApiStatus.Internal
    public Map<BlockEntityType<?>, ResourceHostAdapter> finish() {
        checkOpen();
        // The event is closed before copying, so a second finish or any later register throws.
        open = false;
        // Map.copyOf gives an immutable snapshot that does not keep the LinkedHashMap's insertion
        // order.
        return Map.copyOf(entries);
    }

    private void checkOpen() {
        if (!open || Thread.currentThread() != owner) {
            throw new IllegalStateException("Resource hosts require the synchronous registration event");
        }
    }
}
