// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player connected to the server.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
}
