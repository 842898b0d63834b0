package com.jalvinex.productivebeesgenesis.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Asks the server to flip direct container output of the machine at {@code pos}, whose menu the
 * player has open. Handled by {@link DirectContainerOutputPayloadHandler}.
 */
public record ToggleDirectContainerOutputPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ToggleDirectContainerOutputPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "toggle_direct_container_output")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleDirectContainerOutputPayload> CODEC =
        BlockPos.STREAM_CODEC.map(ToggleDirectContainerOutputPayload::new, ToggleDirectContainerOutputPayload::pos)
            .cast();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
