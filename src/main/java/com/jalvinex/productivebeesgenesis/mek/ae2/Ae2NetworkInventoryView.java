package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.List;

/**
 * What a machine knows about the items in its ME network: live extractable amounts (one simulated
 * extract) and a stock list read from the network at most every {@link #SCAN_INTERVAL_TICKS}
 * ticks, lowered by what the machine itself extracted in between.
 */
final class Ae2NetworkInventoryView {
    static final long SCAN_INTERVAL_TICKS = 10L;

    private Ae2NetworkInventoryView() {
    }

    /** How much of {@code key} the network would hand out now, up to {@code request}. */
    static long liveExtractableAmount(MEStorage me, AEItemKey key, long request, IActionSource source) {
        if (request <= 0L) {
            return 0L;
        }
        long available = me.extract(key, request, Actionable.SIMULATE, source);
        if (available < 0L || available > request) {
            throw new IllegalStateException("Invalid ME extract simulation: " + available + "/" + request);
        }
        return available;
    }

    /** Lowers the machine's stock list by an extract it just made. */
    static void recordExtract(Ae2OutputStateHolder state, long tick, MEStorage me, AEItemKey key, long amount) {
        if (state.getReusableBuffers() instanceof Ae2PushBuffers buffers) {
            buffers.networkStock.debit(me, key, amount);
        }
    }

    /** The item stock of one network as last read. */
    static final class Stock {
        private final Object2LongLinkedOpenHashMap<AEItemKey> items = new Object2LongLinkedOpenHashMap<>();
        private MEStorage storage;
        private long scannedAt = Long.MIN_VALUE;

        /**
         * Reads the network again when it changed or the last read is {@link #SCAN_INTERVAL_TICKS}
         * old; returns the time the read took (0 when the list was reused).
         */
        long refresh(MEStorage me, long tick) {
            if (storage == me && scannedAt != Long.MIN_VALUE && tick >= scannedAt
                    && tick - scannedAt < SCAN_INTERVAL_TICKS) {
                return 0L;
            }
            long start = System.nanoTime();
            items.clear();
            storage = me;
            scannedAt = tick;
            KeyCounter counter = new KeyCounter();
            me.getAvailableStacks(counter);
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                if (entry.getKey() instanceof AEItemKey item && entry.getLongValue() > 0L) {
                    items.put(item, entry.getLongValue());
                }
            }
            return Math.max(0L, System.nanoTime() - start);
        }

        /** A copy of the items with a positive amount, in network order. */
        List<Item> items() {
            List<Item> copy = new ArrayList<>(items.size());
            for (Object2LongMap.Entry<AEItemKey> entry : items.object2LongEntrySet()) {
                copy.add(new Item(entry.getKey(), entry.getLongValue()));
            }
            return copy;
        }

        void debit(MEStorage me, AEItemKey key, long amount) {
            if (me != storage || amount <= 0L || !items.containsKey(key)) {
                return;
            }
            long left = items.getLong(key) - amount;
            if (left > 0L) {
                items.put(key, left);
            } else {
                items.removeLong(key);
            }
        }

        void clear() {
            items.clear();
            storage = null;
            scannedAt = Long.MIN_VALUE;
        }
    }

    record Item(AEItemKey key, long amount) {
    }
}
