// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: sends what changes in a level to the clients of the
// players in it. Plain: every linked client of a player in the level gets each changed block with its block entity's
// update data (getUpdateTag), delivered in process on the client's thread; there is no view distance.
package net.minecraft.server.level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ChunkMap {
    private ChunkMap() {}

    /** The block at pos changed (state, block entity or its data). */
    static void blockChanged(ServerLevel level, BlockPos pos) {
        if (level.players().isEmpty()) return;
        BlockPos at = pos.immutable();
        BlockState state = level.getBlockState(at);
        BlockEntity blockEntity = level.getBlockEntity(at);
        BlockEntityType<?> type = blockEntity == null ? null : blockEntity.getType();
        CompoundTag data = blockEntity == null ? null : blockEntity.getUpdateTag(level.registryAccess());
        for (ServerPlayer player : level.players()) {
            NetworkRegistry.ClientLink link = NetworkRegistry.link(player);
            if (link == null) continue;
            CompoundTag sent = data == null ? null : data.copy();
            link.runOnClient(() -> {
                ClientPacketListener connection = Minecraft.getInstance().getConnection();
                if (connection != null) connection.handleBlockUpdate(at, state, type, sent);
            });
        }
    }
}
