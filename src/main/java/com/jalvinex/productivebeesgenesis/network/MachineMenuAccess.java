/*
 * Decides whether a server player may act on a Mekanism machine at a position. The player's open
 * menu must be a Mekanism tile container bound to the very block entity now at that position.
 */
package com.jalvinex.productivebeesgenesis.network;

import mekanism.api.security.IBlockSecurityUtils;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

final class MachineMenuAccess {

    private MachineMenuAccess() {
    }

    static boolean canAccess(Player player, BlockPos pos) {
        // Spectators and players that are not server-side are always refused.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer.isSpectator() || serverPlayer.level() == null) {
            return false;
        }

        if (!(serverPlayer.containerMenu instanceof MekanismTileContainer<?> container)) {
            return false;
        }

        TileEntityMekanism tile = container.getTileEntity();
        // The 64.0 bound is a squared distance to the block centre, i.e. 8 blocks: 6 blocks away
        // gives 36 and passes, 9 gives 81 and fails. Mekanism's block security check comes last.
        return tile != null
            && !tile.isRemoved()
            && tile.getLevel() == serverPlayer.level()
            && tile.getBlockPos().equals(pos)
            && serverPlayer.level().hasChunkAt(pos)
            && serverPlayer.level().getBlockEntity(pos) == tile
            && container.stillValid(serverPlayer)
            && serverPlayer.distanceToSqr(pos.getCenter()) <= 64.0D
            && IBlockSecurityUtils.INSTANCE.canAccess(serverPlayer, serverPlayer.level(), pos, tile);
    }
}
