/*
 * Holds the per-resource rows a monitor reports, validates them when built and carries them over
 * the network. The compact constructor checks the window and row count, copies the list and
 * rejects repeated keys. decode reads fields in the same order encode writes them and sends the
 * rebuilt rows through the same checks.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Immutable, bounded display rows of recent production. The window length
 * and the number of rows are both capped.
 */
public record ResourceProductionSnapshot(long windowMillis,
        List<Entry> entries) {
    public static final ResourceProductionSnapshot EMPTY =
            new ResourceProductionSnapshot(5000L, List.of());

    /**
     * Rejects rows with a missing key or state, or a produced amount outside zero to
     * ResourceExactAmounts.MAX_VALUE.
     */
    public record Entry(ResourceKey key, BigInteger produced, State state) {
        public Entry {
            if (key == null || produced == null || produced.signum() < 0
                    || produced.compareTo(ResourceExactAmounts.MAX_VALUE) > 0
                    || state == null) {
                throw new IllegalArgumentException("Invalid production display");
            }
        }

        /**
         * Whole units per second, rounded down: 7 produced over 5000 ms gives 7000 / 5000 = 1. A
         * zero window throws ArithmeticException.
         */
        public BigInteger perSecond(long exactWindowMillis) {
            return produced.multiply(BigInteger.valueOf(1000L))
                    .divide(BigInteger.valueOf(exactWindowMillis));
        }

        /** Rate per second, rounded down to two decimals. */
        public String rate(long exactWindowMillis) {
            // 7 produced over 5000 ms gives 1.40, printed as 1.4; toPlainString keeps 1000.00 from
            // printing as 1E+3 once zeros are stripped.
            return new BigDecimal(produced)
                    .multiply(BigDecimal.valueOf(1000L))
                    .divide(BigDecimal.valueOf(exactWindowMillis), 2,
                            RoundingMode.DOWN)
                    .stripTrailingZeros().toPlainString();
        }
    }

    /**
     * Order matters: the monitor keeps the lower ordinal when lanes disagree, and writeEnum sends
     * the ordinal, so reordering changes both.
     */
    public enum State {
        PRODUCING, WAITING_OUTPUT, WAITING_WORK, RECENT,
        WAITING_RESOURCE, PREPARATION_FAILED
    }

    public ResourceProductionSnapshot {
        if (windowMillis < 1L
                || windowMillis > 5000L
                || entries.size() > 512) {
            throw new IllegalArgumentException("Invalid production window");
        }
        // Copied before the duplicate check so later changes to the caller's list cannot affect
        // the record.
        entries = List.copyOf(entries);
        HashSet<ResourceKey> identities = new HashSet<>();
        for (Entry entry : entries) {
            if (!identities.add(entry.key())) {
                throw new IllegalArgumentException("Duplicate production identity");
            }
        }
    }

    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(windowMillis);
        buffer.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buffer.writeNbt(entry.key().save());
            buffer.writeUtf(entry.produced().toString(), 4096);
            buffer.writeEnum(entry.state());
        }
    }

    public static ResourceProductionSnapshot decode(RegistryFriendlyByteBuf buffer) {
        long window = buffer.readVarLong();
        int count = buffer.readVarInt();
        // The count is checked before the list is allocated so a corrupt count cannot force a
        // large allocation; each key's NBT read is limited to 4096 bytes.
        if (count < 0 || count > 512) {
            throw new IllegalArgumentException("Production directory exceeds budget");
        }
        ArrayList<Entry> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Tag tag = buffer.readNbt(NbtAccounter.create(4096L));
            if (!(tag instanceof CompoundTag compound)) {
                throw new IllegalArgumentException("Missing production identity");
            }
            ResourceKey key = ResourceKey.load(compound);
            String amount = buffer.readUtf(4096);
            // Zero is taken directly; any other amount goes through ResourceExactAmounts.parse.
            BigInteger produced = amount.equals("0") ? BigInteger.ZERO
                    : ResourceExactAmounts.parse(amount);
            State state = buffer.readEnum(State.class);
            rows.add(new Entry(key, produced, state));
        }
        // The constructor re-checks the window range and duplicate keys, which decode does not
        // check itself.
        return new ResourceProductionSnapshot(window, rows);
    }
}
