/*
 * Sends production rows to the client as incremental deltas over fixed slot ids 0 to 511. On the
 * server, Publisher keeps a slot-to-key table and the last snapshot. It emits full keyed rows on a
 * reset, keyless rows for changes, keyed rows for new keys placed in free slots, and null-state
 * tombstones for slots emptied and not refilled. encode and decode carry a delta over the network,
 * with produced sent as a decimal string. On the client, Receiver applies deltas in revision order
 * to its own slot array, rebuilds a ResourceProductionSnapshot each time, and throws on a gap
 * instead of merging.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record ResourceProductionDelta(long revision, boolean reset, long windowMillis, List<Entry> entries) {
    public static final int MAX_ENTRIES = 512;

    /**
     * The window must be 1 to 5000 ms and the revision non-negative. Each slot id may appear once,
     * so one delta cannot both set and clear a slot.
     */
    public ResourceProductionDelta {
        if (revision < 0 || windowMillis < 1 || windowMillis > 5_000 || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid production delta header");
        }
        entries = List.copyOf(entries);
        var ids = new HashSet<Integer>();
        for (var entry : entries) if (!ids.add(entry.id())) throw new IllegalArgumentException("Duplicate production slot");
    }

    /**
     * A reset at revision 0 with no rows; a Receiver accepts it from any state, and it clears all
     * of the Receiver's slots.
     */
    public static ResourceProductionDelta empty() {
        return new ResourceProductionDelta(0, true, 5_000, List.of());
    }

    /**
     * A row without a state is a tombstone, written as its id plus false. Otherwise the key is
     * optional, and the amount goes as text of at most 4096 characters before the state.
     */
    public void encode(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(revision);
        buffer.writeBoolean(reset);
        buffer.writeVarLong(windowMillis);
        buffer.writeVarInt(entries.size());
        for (var entry : entries) {
            buffer.writeVarInt(entry.id());
            buffer.writeBoolean(entry.state() != null);
            if (entry.state() == null) continue;
            buffer.writeBoolean(entry.key() != null);
            if (entry.key() != null) buffer.writeNbt(entry.key().save());
            buffer.writeUtf(entry.produced().toString(), 4096);
            buffer.writeEnum(entry.state());
        }
    }

    /**
     * Mirrors encode. The count is checked before the list is allocated, each key's NBT is limited
     * to 4096 bytes, and "0" skips parsing. The constructors then re-check the header, ids and
     * amounts.
     */
    public static ResourceProductionDelta decode(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        boolean reset = buffer.readBoolean();
        long windowMillis = buffer.readVarLong();
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("Production delta exceeds budget");
        var entries = new ArrayList<Entry>(count);
        for (int index = 0; index < count; index++) {
            int id = buffer.readVarInt();
            if (!buffer.readBoolean()) {
                entries.add(new Entry(id, null, BigInteger.ZERO, null));
                continue;
            }
            ResourceKey key = null;
            if (buffer.readBoolean()) {
                var tag = buffer.readNbt(NbtAccounter.create(4096L));
                if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Invalid production key");
                key = ResourceKey.load(compound);
            }
            var produced = buffer.readUtf(4096);
            entries.add(new Entry(id, key, produced.equals("0") ? BigInteger.ZERO
                    : ResourceExactAmounts.parse(produced), buffer.readEnum(ResourceProductionSnapshot.State.class)));
        }
        return new ResourceProductionDelta(revision, reset, windowMillis, entries);
    }

    /**
     * id must be a slot in 0 to 511, and produced must lie between zero and
     * ResourceExactAmounts.MAX_VALUE. key and state may both be null, which marks a tombstone.
     */
    public record Entry(int id, ResourceKey key, BigInteger produced, ResourceProductionSnapshot.State state) {
        public Entry {
            if (id < 0 || id >= MAX_ENTRIES || produced == null || produced.signum() < 0
                    || produced.compareTo(ResourceExactAmounts.MAX_VALUE) > 0) {
                throw new IllegalArgumentException("Invalid production delta");
            }
        }
    }

    /** Stable slot publisher with retirement-before-allocation ordering. */
    public static final class Publisher {
        /**
         * Maps each slot id to the key now occupying it; null marks a free slot.
         */
        private final ResourceKey[] keys = new ResourceKey[MAX_ENTRIES];
        /**
         * Rows of the last published snapshot by key, compared against to find the rows that
         * changed.
         */
        private Map<ResourceKey, ResourceProductionSnapshot.Entry> previous = Map.of();
        /**
         * Zero means nothing has been published yet, which forces the first update to reset.
         */
        private long revision;

        public ResourceProductionDelta update(ResourceProductionSnapshot snapshot, long observedRevision) {
            var rows = new LinkedHashMap<ResourceKey, ResourceProductionSnapshot.Entry>();
            for (var entry : snapshot.entries()) rows.put(entry.key(), entry);
            // Resets when publishing for the first time or when the caller's observed revision
            // differs from this one. For example, a client holding 7 while the publisher is at 9
            // gets a full keyed resend.
            boolean reset = revision == 0 || observedRevision != revision;
            var entries = new ArrayList<Entry>();
            var retained = new BitSet(MAX_ENTRIES);
            // First pass: occupied slots whose key is still present stay put, and their key is
            // removed from rows so that only new keys remain. Vanished keys free their slot and
            // are marked in retained for a possible tombstone.
            for (int id = 0; id < keys.length; id++) {
                var key = keys[id];
                if (key == null) continue;
                var current = rows.remove(key);
                if (current == null) {
                    keys[id] = null;
                    retained.set(id);
                    continue;
                }
                var before = previous.get(key);
                // Without a reset, unchanged rows are omitted and changed rows are sent without
                // their key, since the receiver already knows the key for that slot.
                if (reset || !current.equals(before)) entries.add(new Entry(id, reset ? key : null,
                        current.produced(), current.state()));
            }
            // Second pass: new keys fill free slots in ascending id order, in snapshot order. A
            // slot freed above can therefore be reused in the same delta with its new key instead
            // of a tombstone.
            var replacements = rows.values().iterator();
            for (int id = 0; id < keys.length; id++) {
                if (keys[id] != null) continue;
                if (replacements.hasNext()) {
                    var entry = replacements.next();
                    keys[id] = entry.key();
                    entries.add(new Entry(id, entry.key(), entry.produced(), entry.state()));
                } else if (!reset && retained.get(id)) {
                    entries.add(new Entry(id, null, BigInteger.ZERO, null));
                }
            }
            var saved = new LinkedHashMap<ResourceKey, ResourceProductionSnapshot.Entry>();
            for (var entry : snapshot.entries()) saved.put(entry.key(), entry);
            previous = saved;
            // The revision advances only on a reset or when rows are sent. At revision 5 with
            // nothing changed, the delta carries revision 5 and no entries.
            if (reset || !entries.isEmpty()) revision++;
            return new ResourceProductionDelta(revision, reset, snapshot.windowMillis(), entries);
        }
    }

    /** Client materializer that rejects gaps instead of mixing unrelated snapshots. */
    public static final class Receiver {
        /**
         * The client's slot array, indexed by Entry.id.
         */
        private ResourceProductionSnapshot.Entry[] rows = new ResourceProductionSnapshot.Entry[MAX_ENTRIES];
        private long revision;

        public long revision() {
            return revision;
        }

        public ResourceProductionSnapshot apply(ResourceProductionDelta delta) {
            // A non-reset delta must carry the current revision or the next one; a repeat such as
            // an unchanged update is accepted. Any other revision throws before state is touched.
            if (!delta.reset() && delta.revision() != revision && delta.revision() != revision + 1) {
                throw new IllegalArgumentException("Production delta gap");
            }
            // Works on a fresh or cloned array, so a throw partway through leaves rows and
            // revision as they were.
            var next = delta.reset() ? new ResourceProductionSnapshot.Entry[MAX_ENTRIES] : rows.clone();
            for (var entry : delta.entries()) {
                if (entry.state() == null) {
                    next[entry.id()] = null;
                    continue;
                }
                var previous = next[entry.id()];
                // A keyless entry takes its identity from the row already in the slot. A keyless
                // entry for an empty slot means the two sides disagree, and it is rejected.
                var key = entry.key() != null ? entry.key() : previous != null ? previous.key() : null;
                if (key == null) throw new IllegalArgumentException("Missing production identity");
                next[entry.id()] = new ResourceProductionSnapshot.Entry(key, entry.produced(), entry.state());
            }
            var entries = new ArrayList<ResourceProductionSnapshot.Entry>();
            // The rebuilt snapshot follows slot order, not the server's snapshot order.
            for (var entry : next) if (entry != null) entries.add(entry);
            var snapshot = new ResourceProductionSnapshot(delta.windowMillis(), entries);
            // Committed only after every entry has applied without error.
            rows = next;
            revision = delta.revision();
            return snapshot;
        }
    }
}
