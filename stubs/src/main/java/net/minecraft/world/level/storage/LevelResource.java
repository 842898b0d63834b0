// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: a named place inside the world folder.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
