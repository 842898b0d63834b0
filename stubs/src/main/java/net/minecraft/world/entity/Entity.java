// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in the world with a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() {
        return uuid;
    }
}
