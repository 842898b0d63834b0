// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: sends a level to the clients of the players in it.
// Plain: a player entering the level gets every block made so far, then every linked client of a player in the level
// gets each changed block with its block entity's update data (getUpdateTag), delivered in process on the client's
// thread; there is no view distance.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ChunkMap {
    private ChunkMap() {}

    /** A player entered the level: its client gets every block of the level made so far. */
    public static void playerJoined(ServerPlayer player) {
        if (NetworkRegistry.link(player) == null) return;
        ServerLevel level = player.serverLevel();
        for (LevelChunk chunk : level.loadedChunks()) {
            for (BlockPos pos : List.copyOf(chunk.getBlockPositions())) send(player, level, pos);
        }
    }

    /** The block at pos changed (state, block entity or its data). */
    static void blockChanged(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) send(player, level, pos);
    }

    private static void send(ServerPlayer player, ServerLevel level, BlockPos pos) {
        NetworkRegistry.ClientLink link = NetworkRegistry.link(player);
        if (link == null) return;
        BlockPos at = pos.immutable();
        BlockState state = level.getBlockState(at);
        BlockEntity blockEntity = level.getBlockEntity(at);
        BlockEntityType<?> type = blockEntity == null ? null : blockEntity.getType();
        CompoundTag data = blockEntity == null ? null : blockEntity.getUpdateTag(level.registryAccess());
        link.runOnClient(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) connection.handleBlockUpdate(at, state, type, data);
        });
    }
}
