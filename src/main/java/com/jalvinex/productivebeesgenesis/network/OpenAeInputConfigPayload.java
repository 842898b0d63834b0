package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Sent when the client opens the AE input configuration window of the machine at {@code pos}:
 * the server makes sure the machine has an input filter the window can edit and sends the window
 * the machine's settings.
 */
public record OpenAeInputConfigPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<OpenAeInputConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "open_ae_input_config")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenAeInputConfigPayload> CODEC =
        BlockPos.STREAM_CODEC.map(OpenAeInputConfigPayload::new, OpenAeInputConfigPayload::pos).cast();

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Server side. Each failed check drops the packet silently. */
    static void handle(OpenAeInputConfigPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player) || !(inputHost(player, payload.pos) instanceof IAe2InputHost host)) {
            return;
        }
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        if (state == null) {
            return;
        }
        // A saved filter still waiting to be restored is left alone, so opening the window never
        // replaces it with an empty one.
        if (!state.hasDeferredInputFilter() && state.getAeInputFilter() == null) {
            state.getOrCreateInputFilter();
            host.productivebeesgenesis$markAe2StateChanged();
        }
        AeInputSettingsPayload.send(player, payload.pos, state);
    }

    /**
     * The machine at {@code pos} when the player may use its ME input window now (its menu open and
     * AE input on); else null.
     */
    @Nullable
    static IAe2InputHost inputHost(ServerPlayer player, BlockPos pos) {
        return MachineMenuAccess.canAccess(player, pos)
            && ModConfig.SERVER.mekCentrifugeAeInputEnabled.get()
            && Ae2IntegrationLoader.isAe2Loaded()
            && player.level().getBlockEntity(pos) instanceof IAe2InputHost host ? host : null;
    }
}
