package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The ME input settings of the machine at {@code pos} (its switches, tag filter and input filter,
 * as the machine saves them), sent to a player when their ME input window opens and after each
 * edit they made there.
 */
public record AeInputSettingsPayload(BlockPos pos, CompoundTag settings) implements CustomPacketPayload {

    public static final Type<AeInputSettingsPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "ae_input_settings")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, AeInputSettingsPayload> CODEC = new StreamCodec<>() {
        @Override
        public AeInputSettingsPayload decode(RegistryFriendlyByteBuf buf) {
            return new AeInputSettingsPayload(buf.readBlockPos(), buf.readNbt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, AeInputSettingsPayload payload) {
            buf.writeBlockPos(payload.pos);
            buf.writeNbt(payload.settings);
        }
    };

    /** No-op until the client installs its receiver, so settings arriving earlier are dropped. */
    public static Consumer<AeInputSettingsPayload> receiver = payload -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void send(ServerPlayer player, BlockPos pos, Ae2OutputStateHolder state) {
        CompoundTag settings = new CompoundTag();
        state.saveSettings(settings);
        PacketDistributor.sendToPlayer(player, new AeInputSettingsPayload(pos, settings));
    }
}
