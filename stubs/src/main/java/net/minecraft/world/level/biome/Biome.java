// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a data-driven biome (no climate or generation here).
package net.minecraft.world.level.biome;

public final class Biome {
}
