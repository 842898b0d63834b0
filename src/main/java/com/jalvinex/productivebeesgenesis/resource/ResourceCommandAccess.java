/*
 * Static helpers for player-run commands that find a resource account or a hive block entity for
 * the command's player. Each check that fails throws IllegalArgumentException with a short reason
 * code. boundHive repeats every check in hive and then confirms the hive still points to this
 * exact account. reference checks that a revision supplied by the caller matches the account's
 * current one.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

final class ResourceCommandAccess {

    private ResourceCommandAccess() {}

    static ResourceAccount account(CommandSourceStack source, UUID id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ResourceAccount account = ResourceRuntime.accounts(source.getServer()).accounts().find(id);
        // && binds tighter than ||, so a found account is allowed when the player owns it or the
        // source has permission level 2.
        if (account == null || !account.owner().equals(player.getUUID()) && !source.hasPermission(2)) {
            throw new IllegalArgumentException("account_access");
        }
        return account;
    }

    static BlockEntity hive(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Shifting by 4 turns block coordinates into chunk coordinates (x = 37 gives chunk 2), so
        // positions in chunks that are not loaded are refused.
        if (player.isSpectator() || !player.mayBuild() || !player.canInteractWithBlock(pos, 0)
                || !level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                || !level.mayInteract(player, pos)) {
            throw new IllegalArgumentException("host_access");
        }
        BlockEntity host = level.getBlockEntity(pos);
        if (!ResourceHiveHost.supports(host)) throw new IllegalArgumentException("not_hive");
        if (!ResourceHiveHost.canAccess(player, host)) throw new IllegalArgumentException("host_access");
        return host;
    }

    static BlockEntity boundHive(CommandSourceStack source, ResourceAccount account)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ResourceAccount.Binding binding = account.binding();
        // The player must be in the same dimension the binding was recorded in.
        if (binding == null
                || !player.level().dimension().location().equals(binding.dimension())) {
            throw new IllegalArgumentException("host_access");
        }
        BlockEntity host = hive(player, BlockPos.of(binding.packedPosition()));
        ResourceHiveHost port = ResourceHiveHost.existing(host);
        // The identity check rejects a hive that now holds a different account object.
        if (port == null || port.account(host) != account) {
            throw new IllegalArgumentException("host_access");
        }
        return host;
    }

    /**
     * Builds a reference from the account's current source id and the caller's revision. It throws
     * "stale" unless that reference equals the account's current one.
     */
    static ResourceAccount.Reference reference(ResourceAccount account, long revision) {
        ResourceAccount.Reference reference = new ResourceAccount.Reference(
                account.reference().sourceId(), revision);
        if (!reference.equals(account.reference())) throw new IllegalArgumentException("stale");
        return reference;
    }
}
