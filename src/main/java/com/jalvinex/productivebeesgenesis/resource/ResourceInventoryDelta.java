/*
 * Keeps a client-side list of up to 512 distinct resources in step with the server by sending
 * revisioned slot deltas. The Publisher pins each resource key to a slot id from 0 to 511. On each
 * update it emits entries only for changed amounts, newly assigned slots carrying their key, and
 * freed slots set to zero. A reset sends every occupied slot together with its key. The Receiver
 * applies a delta to copies of its arrays, checks that revisions are continuous, and swaps state
 * only after the full stack list validates, so a rejected delta leaves the prior state intact.
 * Amounts travel as decimal BigInteger text and keys as NBT.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record ResourceInventoryDelta(long revision, boolean reset, List<Entry> entries) {
    public static final int MAX_ENTRIES = 512;

    /**
     * Rejects a negative revision or more than 512 entries, copies the list, and refuses two
     * entries for the same slot id.
     */
    public ResourceInventoryDelta {
        if (revision < 0L || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid inventory revision");
        }
        entries = List.copyOf(entries);
        Set<Integer> ids = new HashSet<>();
        for (Entry entry : entries) {
            if (!ids.add(entry.id())) {
                throw new IllegalArgumentException("Duplicate delta slot");
            }
        }
    }

    /**
     * Revision 0 with reset set and no entries; Receiver.apply accepts it from any state and
     * clears every slot.
     */
    public static ResourceInventoryDelta empty() {
        return new ResourceInventoryDelta(0L, true, List.of());
    }

    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeVarLong(revision);
        buf.writeBoolean(reset);
        buf.writeVarInt(entries.size());
        for (Entry entry : entries) {
            buf.writeVarInt(entry.id());
            // Sent as decimal text capped at 4096 characters, so amounts beyond long range survive
            // the trip.
            buf.writeUtf(entry.exactAmount().toString(), 4096);
            // A presence flag precedes the key. Entries without a key only update the amount of a
            // slot the receiver already holds.
            buf.writeBoolean(entry.key() != null);
            if (entry.key() != null) {
                buf.writeNbt(entry.key().save());
            }
        }
    }

    public static ResourceInventoryDelta decode(RegistryFriendlyByteBuf buf) {
        long revision = buf.readVarLong();
        boolean reset = buf.readBoolean();
        int count = buf.readVarInt();
        // The count is bounded before the list is allocated, so a malformed count cannot request a
        // huge capacity.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Resource directory exceeds budget");
        }
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int id = buf.readVarInt();
            String amountText = buf.readUtf(4096);
            // Text "0" short-cuts to ZERO. Any other text goes through ResourceExactAmounts.parse,
            // and its result must still pass Entry's range check.
            BigInteger exactAmount = amountText.equals("0")
                    ? BigInteger.ZERO
                    : ResourceExactAmounts.parse(amountText);
            ResourceKey key = null;
            if (buf.readBoolean()) {
                // The NBT read is limited to four times the key payload cap, leaving room for the
                // kind and version wrapper; a non-compound tag is rejected.
                if (!(buf.readNbt(NbtAccounter.create(ResourceKey.MAX_PAYLOAD_BYTES * 4L))
                        instanceof CompoundTag tag)) {
                    throw new IllegalArgumentException("Invalid resource key");
                }
                key = ResourceKey.load(tag);
            }
            entries.add(new Entry(id, key, exactAmount));
        }
        return new ResourceInventoryDelta(revision, reset, entries);
    }

    public record Entry(int id, ResourceKey key, BigInteger exactAmount) {
        public Entry(int id, ResourceKey key, long amount) {
            this(id, key, BigInteger.valueOf(amount));
        }

        public Entry {
            // Slot ids are 0 to 511, and amounts run from zero up to
            // ResourceExactAmounts.MAX_VALUE inclusive.
            if (id < 0 || id >= MAX_ENTRIES || exactAmount == null
                    || exactAmount.signum() < 0
                    || exactAmount.compareTo(ResourceExactAmounts.MAX_VALUE) > 0) {
                throw new IllegalArgumentException("Invalid resource delta");
            }
        }

        public long amount() {
            // Throws ArithmeticException when the amount exceeds long range.
            return exactAmount.longValueExact();
        }
    }

    /** Assigns stable slot ids to resource keys and emits only the slots that changed. */
    public static final class Publisher {
        /**
         * Slot table whose index is the wire id; a key keeps its slot until it leaves the visible
         * set.
         */
        private final ResourceKey[] keys = new ResourceKey[MAX_ENTRIES];
        private Map<ResourceKey, BigInteger> previous = Map.of();
        /**
         * Last emitted revision. Zero means nothing has been emitted yet, so the first update is
         * always a reset.
         */
        private long revision;

        public ResourceInventoryDelta update(
                Map<ResourceKey, ? extends Number> visibleAmounts, long baseRevision) {
            // Reset when the caller's base revision differs from ours, for example a receiver at 3
            // while the publisher is at 5, or when nothing has been sent yet.
            boolean reset = baseRevision != revision || revision == 0L;
            // Map equality compares values with equals, so Long 5 never matches BigInteger 5. Such
            // maps fall through to the full diff, which then ends with no entries.
            if (!reset && visibleAmounts.equals(previous)) {
                return new ResourceInventoryDelta(revision, false, List.of());
            }
            Map<ResourceKey, BigInteger> current = ResourceExactAmounts.copy(visibleAmounts);
            if (current.size() > MAX_ENTRIES) {
                throw new IllegalArgumentException("Resource directory exceeds budget");
            }
            List<Entry> entries = new ArrayList<>();
            BitSet freed = new BitSet(MAX_ENTRIES);
            Map<ResourceKey, BigInteger> newKeys = new LinkedHashMap<>(current);
            // First pass: slots whose key is no longer visible are cleared and marked freed. Kept
            // keys are taken out of newKeys and emitted if the update is a reset or the amount
            // changed, carrying the key only on reset.
            for (int id = 0; id < keys.length; id++) {
                ResourceKey key = keys[id];
                if (key == null || !current.containsKey(key)) {
                    if (key != null) {
                        keys[id] = null;
                        freed.set(id);
                    }
                    continue;
                }
                BigInteger exactAmount = newKeys.remove(key);
                if (reset || !exactAmount.equals(previous.getOrDefault(key, BigInteger.ZERO))) {
                    entries.add(new Entry(id, reset ? key : null, exactAmount));
                }
            }
            Iterator<Map.Entry<ResourceKey, BigInteger>> added = newKeys.entrySet().iterator();
            // Second pass fills empty slots in ascending order with new keys in current's order.
            // Kept keys are a subset of current, so the free slots always outnumber the new keys.
            // A freed slot that is reused sends its new key, for example slot 2 going from A to B
            // as (2, B, amount). A freed slot left empty sends zero without a key, except on
            // reset, where the receiver starts empty.
            for (int id = 0; id < keys.length; id++) {
                if (keys[id] != null) {
                    continue;
                }
                if (added.hasNext()) {
                    Map.Entry<ResourceKey, BigInteger> next = added.next();
                    keys[id] = next.getKey();
                    entries.add(new Entry(id, next.getKey(), next.getValue()));
                } else if (!reset && freed.get(id)) {
                    entries.add(new Entry(id, null, BigInteger.ZERO));
                }
            }
            // Stored even when no entries result, so the next comparison uses the latest amounts.
            previous = current;
            if (!reset && entries.isEmpty()) {
                return new ResourceInventoryDelta(revision, false, List.of());
            }
            // The revision advances only when the delta is a reset or carries entries.
            return new ResourceInventoryDelta(++revision, reset, entries);
        }
    }

    /** Rebuilds the resource list from slot deltas produced by a {@link Publisher}. */
    public static final class Receiver {
        private ResourceKey[] keys = new ResourceKey[MAX_ENTRIES];
        private BigInteger[] amounts = new BigInteger[MAX_ENTRIES];
        private long revision;

        public long revision() {
            return revision;
        }

        public List<ResourceStack> apply(ResourceInventoryDelta delta) {
            // A non-reset delta must repeat the current revision or be exactly the next one; a
            // reset is accepted at any revision.
            if (!delta.reset && delta.revision != revision && delta.revision != revision + 1L) {
                throw new IllegalArgumentException("Resource delta revision gap");
            }
            // Changes go into copies, so any exception below leaves keys, amounts and revision
            // untouched.
            ResourceKey[] nextKeys = delta.reset ? new ResourceKey[MAX_ENTRIES] : keys.clone();
            BigInteger[] nextAmounts = delta.reset ? new BigInteger[MAX_ENTRIES] : amounts.clone();
            for (Entry entry : delta.entries) {
                if (entry.key() != null) {
                    nextKeys[entry.id()] = entry.key();
                }
                // A positive amount needs a key, either from this entry or already in the slot; a
                // zero amount clears the slot's key.
                if (entry.exactAmount().signum() > 0 && nextKeys[entry.id()] == null) {
                    throw new IllegalArgumentException("Missing resource identity");
                }
                nextAmounts[entry.id()] = entry.exactAmount();
                if (entry.exactAmount().signum() == 0) {
                    nextKeys[entry.id()] = null;
                }
            }
            List<ResourceStack> stacks = new ArrayList<>();
            Set<ResourceKey> seen = new HashSet<>();
            for (int id = 0; id < nextKeys.length; id++) {
                ResourceKey key = nextKeys[id];
                if (key == null) {
                    continue;
                }
                // Two slots resolving to the same key reject the whole delta.
                if (!seen.add(key)) {
                    throw new IllegalArgumentException("Duplicate resource identity");
                }
                ResourceExactAmounts.validate(key, nextAmounts[id]);
                stacks.add(new ResourceStack(key, nextAmounts[id]));
            }
            keys = nextKeys;
            amounts = nextAmounts;
            revision = delta.revision;
            return List.copyOf(stacks);
        }
    }
}
