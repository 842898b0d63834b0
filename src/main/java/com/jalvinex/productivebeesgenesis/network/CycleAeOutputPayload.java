/*
 * Carries a block position and an output kind from client to server. `CODEC` writes the position
 * and then the enum, and reads them back in that order. `handle` checks the player and menu
 * access, then the matching server config switch. It then flips the flag, either through the
 * centrifuge's own toggle or directly on the machine's AE2 state holder.
 */
package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.config.ModConfig;
import com.jalvinex.productivebeesgenesis.mek.IMekCentrifugeTile;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;

import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Asks the server to flip the AE item or fluid output of the machine at {@code pos}, whose menu
 * the player has open.
 */
public record CycleAeOutputPayload(BlockPos pos, OutputType outputType) implements CustomPacketPayload {

    /**
     * `writeEnum` sends the ordinal, so reordering or inserting constants changes what an
     * already-encoded value means on the other side.
     */
    public enum OutputType { ITEM, FLUID }

    public static final Type<CycleAeOutputPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "cycle_ae_output")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, CycleAeOutputPayload> CODEC = new StreamCodec<>() {
        @Override
        public CycleAeOutputPayload decode(RegistryFriendlyByteBuf buf) {
            // Reads must mirror `encode` exactly: position first, then enum.
            return new CycleAeOutputPayload(buf.readBlockPos(), buf.readEnum(OutputType.class));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CycleAeOutputPayload payload) {
            buf.writeBlockPos(payload.pos);
            buf.writeEnum(payload.outputType);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server side. Each failed check drops the packet silently; the client button reads the new
     * flag on its next refresh.
     */
    static void handle(CycleAeOutputPayload payload, IPayloadContext context) {
        // A context whose player is not a `ServerPlayer`, or a player without access to the
        // machine at `pos`, ends handling before the world is read.
        if (!(context.player() instanceof ServerPlayer player) || !MachineMenuAccess.canAccess(player, payload.pos)) {
            return;
        }
        // A missing block entity yields null. The config check then uses the centrifuge keys, and
        // neither `instanceof` branch below matches, so nothing changes.
        BlockEntity blockEntity = player.level().getBlockEntity(payload.pos);
        // The same global switches as the button: apiary keys for apiaries, centrifuge keys for
        // everything else.
        boolean enabled = blockEntity instanceof TileEntityMekApiary
            ? (payload.outputType == OutputType.ITEM ? ModConfig.SERVER.apiaryAeOutputEnabled
                : ModConfig.SERVER.apiaryAeFluidOutputEnabled).get()
            : (payload.outputType == OutputType.ITEM ? ModConfig.SERVER.mekCentrifugeAeOutputEnabled
                : ModConfig.SERVER.mekCentrifugeAeFluidOutputEnabled).get();
        // Example: FLUID on an apiary reads `apiaryAeFluidOutputEnabled`; ITEM on any other
        // machine reads `mekCentrifugeAeOutputEnabled`. A disabled switch drops the request.
        if (!enabled) {
            return;
        }
        // Centrifuges are matched first, so a centrifuge that is also an `IAe2OutputHostBase`
        // always takes its own toggle path.
        if (blockEntity instanceof IMekCentrifugeTile centrifuge) {
            // Centrifuges toggle and mark themselves for saving.
            if (payload.outputType == OutputType.ITEM) {
                centrifuge.toggleAeItemOutput();
            } else {
                centrifuge.toggleAeFluidOutput();
            }
        } else if (blockEntity instanceof IAe2OutputHostBase host
            && host.productivebeesgenesis$getAe2StateHolder() != null
            && blockEntity instanceof TileEntityMekanism tile) {
            // The holder was already checked non-null in the condition above.
            Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
            if (payload.outputType == OutputType.ITEM) {
                state.setAeItemOutputEnabled(!state.isAeItemOutputEnabled());
            } else {
                state.setAeFluidOutputEnabled(!state.isAeFluidOutputEnabled());
            }
            // Needed because this branch edits the holder directly, not through the tile's own
            // toggle.
            tile.markForSave();
        }
    }
}
