// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player entity on either side.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
}
