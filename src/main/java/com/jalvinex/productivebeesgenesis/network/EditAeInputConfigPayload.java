package com.jalvinex.productivebeesgenesis.network;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2FingerprintCache;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2InputFilter;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One edit in the ME input window of the machine at {@code pos}: a switch (value 0 or 1), the
 * mode (value: its ordinal), the global reserve or a row's amount or reserve (value), the tag
 * filter or a row's bee type (text), or a row set from the item on the player's cursor or cleared.
 * Row edits name their row.
 */
public record EditAeInputConfigPayload(BlockPos pos, Setting setting, int row, long value, String text)
    implements CustomPacketPayload {

    /** What an edit changes; the settings from {@code ROW_ITEM} on change one row. */
    public enum Setting {
        ITEM_INPUT, NBT_IGNORE, TAG_FILTER, MODE, PRECISE, UNLIMITED_ALL, NETWORK_STOCK, RESERVE,
        ROW_ITEM, ROW_BEE_TYPE, ROW_CLEAR, ROW_AMOUNT, ROW_RESERVE, ROW_UNLIMITED, ROW_NETWORK_STOCK;

        boolean isRow() {
            return ordinal() >= ROW_ITEM.ordinal();
        }
    }

    /** Longest text: the tag filter's ids or a typed bee type. */
    private static final int MAX_TEXT = 4096;

    public static final Type<EditAeInputConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "edit_ae_input_config")
    );

    /** Field order and the text limit must match between decode and encode. */
    public static final StreamCodec<RegistryFriendlyByteBuf, EditAeInputConfigPayload> CODEC = new StreamCodec<>() {
        @Override
        public EditAeInputConfigPayload decode(RegistryFriendlyByteBuf buf) {
            return new EditAeInputConfigPayload(buf.readBlockPos(), buf.readEnum(Setting.class), buf.readVarInt(),
                buf.readLong(), buf.readUtf(MAX_TEXT));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, EditAeInputConfigPayload payload) {
            buf.writeBlockPos(payload.pos);
            buf.writeEnum(payload.setting);
            buf.writeVarInt(payload.row);
            buf.writeLong(payload.value);
            buf.writeUtf(payload.text, MAX_TEXT);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server side, with the checks of the window's opening. Each failed check drops the packet
     * silently; otherwise the edit is applied, the filter's compiled rules dropped and the machine
     * marked for saving, unless a value is out of range. Either way the machine's settings are sent
     * back to the window.
     */
    static void handle(EditAeInputConfigPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)
            || !(OpenAeInputConfigPayload.inputHost(player, payload.pos) instanceof IAe2InputHost host)) {
            return;
        }
        Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
        Ae2InputFilter filter = state == null ? null : state.getAeInputFilter();
        // Only the filter the window's opening made sure of is edited; a saved one still waiting to
        // be restored stays as it was.
        if (filter == null || state.hasDeferredInputFilter()) {
            return;
        }
        if (payload.apply(state, filter, player)) {
            filter.dropMatchCache();
            host.productivebeesgenesis$markAe2StateChanged();
        }
        AeInputSettingsPayload.send(player, payload.pos, state);
    }

    /** False, with nothing changed, when the row or value is out of range. */
    private boolean apply(Ae2OutputStateHolder state, Ae2InputFilter filter, ServerPlayer player) {
        boolean inRange = switch (setting) {
            case TAG_FILTER, ROW_ITEM, ROW_BEE_TYPE, ROW_CLEAR -> true;
            case MODE -> value >= 0L && value < Ae2InputFilter.FilterMode.values().length;
            case RESERVE, ROW_AMOUNT, ROW_RESERVE -> value >= 0L;
            default -> value == 0L || value == 1L;
        };
        if (!inRange || setting.isRow() && (row < 0 || row >= Ae2InputFilter.MAX_ROWS)) {
            return false;
        }
        boolean on = value == 1L;
        Ae2InputFilter.Row current = setting.isRow() ? filter.getRow(row) : Ae2InputFilter.Row.EMPTY;
        switch (setting) {
            case ITEM_INPUT -> state.setAeItemInputEnabled(on);
            case NBT_IGNORE -> state.setAeInputNbtIgnore(on);
            case TAG_FILTER -> {
                return state.getAeTagFilter().set(text);
            }
            case MODE -> filter.setMode(Ae2InputFilter.FilterMode.values()[(int) value]);
            case PRECISE -> filter.setPrecise(on);
            case UNLIMITED_ALL -> filter.setUnlimitedAll(on);
            case NETWORK_STOCK -> filter.setGlobalNetworkStock(on);
            case RESERVE -> filter.setGlobalReserve(value);
            case ROW_ITEM, ROW_BEE_TYPE -> {
                // A direct row names the cursor's item by its key's fingerprint; a fuzzy row a bee type.
                String fingerprint = setting == Setting.ROW_ITEM
                    ? Ae2FingerprintCache.of(player.containerMenu.getCarried(), player.level().registryAccess())
                    : Ae2InputFilter.fuzzyRow(text.strip());
                if (fingerprint == null) {
                    return false;
                }
                filter.setRow(row, new Ae2InputFilter.Row(fingerprint, current.amount(), current.reserve(),
                    current.unlimited(), current.networkStock()));
            }
            case ROW_CLEAR -> filter.setRow(row, Ae2InputFilter.Row.EMPTY);
            case ROW_AMOUNT -> filter.setRow(row, new Ae2InputFilter.Row(current.fingerprint(), value, current.reserve(),
                current.unlimited(), current.networkStock()));
            case ROW_RESERVE -> filter.setRow(row, new Ae2InputFilter.Row(current.fingerprint(), current.amount(), value,
                current.unlimited(), current.networkStock()));
            case ROW_UNLIMITED -> filter.setRow(row, new Ae2InputFilter.Row(current.fingerprint(), current.amount(),
                current.reserve(), on, current.networkStock()));
            case ROW_NETWORK_STOCK -> filter.setRow(row, new Ae2InputFilter.Row(current.fingerprint(), current.amount(),
                current.reserve(), current.unlimited(), on));
        }
        return true;
    }
}
