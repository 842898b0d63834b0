/*
 * Carries the outcome of a filter configuration request: the request UUID that pairs it with its
 * request, a success flag, a message and a snapshot string. The codec writes the fields in a fixed
 * order that decode reads back, with the same 512 and 28000 character caps on both sides.
 */
package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FilterConfigResultPayload(UUID request, boolean success, String message, String snapshot) implements CustomPacketPayload {

    public static final Type<FilterConfigResultPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "filter_config_result")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FilterConfigResultPayload> CODEC = new StreamCodec<>() {
        @Override
                public FilterConfigResultPayload decode(RegistryFriendlyByteBuf buf) {
                    // The order must match encode exactly; a string from the wire longer than its
                    // cap fails to decode.
                    return new FilterConfigResultPayload(buf.readUUID(),
                            buf.readBoolean(),
                            buf.readUtf(512),
                            buf.readUtf(28000));
                }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FilterConfigResultPayload payload) {
            // Runs before any field is written, so the snapshot is checked before the buffer
            // changes.
            BeeDesignerProtocol.checkSize(payload.snapshot);
            buf.writeUUID(payload.request);
            buf.writeBoolean(payload.success);
            buf.writeUtf(payload.message, 512);
            buf.writeUtf(payload.snapshot, 28000);
        }
    };

    /**
     * With the default no-op, received results are dropped until a handler is assigned; being a
     * shared static, each assignment replaces the previous handler.
     */
    public static Consumer<FilterConfigResultPayload> receiver = payload -> {};

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
