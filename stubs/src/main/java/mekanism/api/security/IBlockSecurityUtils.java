// Stand-in for Mekanism's mekanism.api.security.IBlockSecurityUtils: who may use a secured block, only the members this mod calls.
package mekanism.api.security;

import java.util.UUID;

import mekanism.common.lib.security.ISecurityTile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface IBlockSecurityUtils {

    IBlockSecurityUtils INSTANCE = new IBlockSecurityUtils() {};

    /**
     * A block without an owner is open to everyone; an owned block is open to its owner, and to
     * everyone when its mode is PUBLIC.
     */
    default boolean canAccess(@Nullable Player player, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        if (!(blockEntity instanceof ISecurityTile security)) {
            return true;
        }
        UUID owner = security.getOwnerUUID();
        if (owner == null || security.getSecurityMode() == SecurityMode.PUBLIC) {
            return true;
        }
        if (player == null) {
            return false;
        }
        return owner.equals(player.getUUID());
    }

    /** Like canAccess; a refused player is told so on the action bar. */
    default boolean canAccessOrDisplayError(Player player, Level level, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity) {
        boolean access = canAccess(player, level, pos, blockEntity);
        if (!access && player != null) {
            player.displayClientMessage(Component.translatable("gui.mekanism.noAccess"), true);
        }
        return access;
    }

    default boolean canAccessOrDisplayError(Player player, Level level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        return canAccessOrDisplayError(player, level, pos, null, blockEntity);
    }
}
