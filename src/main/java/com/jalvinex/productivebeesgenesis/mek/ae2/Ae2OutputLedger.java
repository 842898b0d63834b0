package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Items a machine took out of its output slots for its ME network that the network has not taken
 * yet, by item fingerprint. An item is entered before the network is asked and settled with what
 * it accepted, so a failure in between leaves the amount here to be delivered later instead of
 * losing it.
 *
 * <p>Saved under {@code productivebeesgenesis_ae_output_ledger} as a list of
 * {@code {fingerprint, amount}}; the key is absent while nothing is owed. Saved data that cannot be
 * read is kept unchanged, stops new pushes and can be read again with {@link #retryDecode()}.
 */
public final class Ae2OutputLedger {
    private static final String NBT_KEY = "productivebeesgenesis_ae_output_ledger";
    private static final int MAX_ENTRIES = 256;

    private final LinkedHashMap<String, Long> owed = new LinkedHashMap<>();
    private Tag unreadable;

    public boolean hasInvalidData() {
        return unreadable != null;
    }

    /** Reads the kept unreadable data again; it stays kept when it still cannot be read. */
    public void retryDecode() {
        if (unreadable != null) {
            Tag raw = unreadable;
            unreadable = null;
            read(raw);
        }
    }

    /** True when new items may be entered. */
    boolean canRecord(String fingerprint, long amount) {
        if (unreadable != null || amount <= 0L || fingerprint == null || fingerprint.isBlank()) {
            return false;
        }
        Long current = owed.get(fingerprint);
        return current == null ? owed.size() < MAX_ENTRIES : current <= Long.MAX_VALUE - amount;
    }

    void record(String fingerprint, long amount) {
        if (!canRecord(fingerprint, amount)) {
            throw new IllegalStateException("Output ledger cannot hold " + amount + " of " + fingerprint);
        }
        owed.merge(fingerprint, amount, Long::sum);
    }

    /** The network (or the slot the items came from) took {@code amount}; it is no longer owed. */
    void settle(String fingerprint, long amount) {
        Long current = owed.get(fingerprint);
        if (current == null || amount <= 0L) {
            return;
        }
        long left = current - Math.min(amount, current);
        if (left == 0L) {
            owed.remove(fingerprint);
        } else {
            owed.put(fingerprint, left);
        }
    }

    boolean isEmpty() {
        return owed.isEmpty();
    }

    /** A copy of what is owed, oldest first. */
    List<Map.Entry<String, Long>> entries() {
        List<Map.Entry<String, Long>> copy = new ArrayList<>(owed.size());
        for (Map.Entry<String, Long> entry : owed.entrySet()) {
            copy.add(Map.entry(entry.getKey(), entry.getValue()));
        }
        return copy;
    }

    public void save(CompoundTag tag) {
        if (unreadable != null) {
            tag.put(NBT_KEY, unreadable.copy());
        } else if (owed.isEmpty()) {
            tag.remove(NBT_KEY);
        } else {
            ListTag list = new ListTag();
            for (Map.Entry<String, Long> entry : owed.entrySet()) {
                CompoundTag value = new CompoundTag();
                value.putString("fingerprint", entry.getKey());
                value.putLong("amount", entry.getValue());
                list.add(value);
            }
            tag.put(NBT_KEY, list);
        }
    }

    public void load(CompoundTag tag) {
        owed.clear();
        unreadable = null;
        Tag value = tag.get(NBT_KEY);
        if (value != null) {
            read(value);
        }
    }

    private void read(Tag value) {
        owed.clear();
        if (value instanceof CompoundTag compound && compound.isEmpty()) {
            return;
        }
        if (!(value instanceof ListTag list) || list.size() > MAX_ENTRIES
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            unreadable = value.copy();
            return;
        }
        Set<String> seen = new HashSet<>();
        LinkedHashMap<String, Long> read = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String fingerprint = entry.getString("fingerprint");
            if (!entry.contains("fingerprint", Tag.TAG_STRING) || fingerprint.isBlank() || !seen.add(fingerprint)
                    || !entry.contains("amount", Tag.TAG_LONG) || entry.getLong("amount") <= 0L) {
                unreadable = value.copy();
                return;
            }
            read.put(fingerprint, entry.getLong("amount"));
        }
        owed.putAll(read);
    }
}
