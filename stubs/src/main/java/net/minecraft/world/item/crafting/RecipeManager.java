// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the recipes loaded from data packs.
package net.minecraft.world.item.crafting;

public class RecipeManager {
}
