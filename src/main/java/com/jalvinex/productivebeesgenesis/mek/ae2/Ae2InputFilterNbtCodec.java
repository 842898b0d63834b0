/*
 * Converts an input filter's settings to and from a compound tag, and checks a tag before it is
 * loaded. load does no checks of its own: it relies on isReadable having already confirmed that
 * the mode names a constant and that every slot is in range and unique. save writes only filled
 * rows, each tagged with its slot, so gaps between rows take no space. load sizes the row arrays
 * to the highest saved slot plus one and clamps negative amounts and reserves to 0.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Saved form of an {@link Ae2InputFilter}:
 * {@code {version: 1, mode, precise, unlimited_all, network_stock, reserve,
 * rows: [{slot, fingerprint, amount, reserve, unlimited, network_stock}]}}. Only version, mode and
 * each row's slot and fingerprint are required; the rest default to 0 / false.
 */
final class Ae2InputFilterNbtCodec {
    static final int VERSION = 1;

    private Ae2InputFilterNbtCodec() {
    }

    static boolean isReadable(CompoundTag tag) {
        // A missing or different version, or a mode string that names no FilterMode, rejects the
        // whole tag.
        if (!tag.contains("version", Tag.TAG_INT) || tag.getInt("version") != VERSION
                || !tag.contains("mode", Tag.TAG_STRING) || mode(tag.getString("mode")) == null) {
            return false;
        }
        // A tag with no rows list is a filter without rows.
        if (!tag.contains("rows")) {
            return true;
        }
        // An empty list passes whatever its element type; a non-empty one must hold only
        // compounds, at most MAX_ROWS of them.
        if (!(tag.get("rows") instanceof ListTag rows) || rows.size() > Ae2InputFilter.MAX_ROWS
                || !rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND) {
            return false;
        }
        // Collects slots so that a duplicate is rejected; load would otherwise let the later row
        // overwrite the earlier one.
        Set<Integer> slots = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            if (!row.contains("slot", Tag.TAG_INT) || !row.contains("fingerprint", Tag.TAG_STRING)
                    || row.getInt("slot") < 0 || row.getInt("slot") >= Ae2InputFilter.MAX_ROWS
                    || !slots.add(row.getInt("slot"))) {
                return false;
            }
        }
        return true;
    }

    static void save(Ae2InputFilter filter, CompoundTag tag) {
        tag.putInt("version", VERSION);
        tag.putString("mode", filter.mode.name());
        tag.putBoolean("precise", filter.precise);
        tag.putBoolean("unlimited_all", filter.unlimitedAll);
        tag.putBoolean("network_stock", filter.globalNetworkStock);
        tag.putLong("reserve", filter.globalReserve);
        ListTag rows = new ListTag();
        for (int slot = 0; slot < filter.slots.length; slot++) {
            String fingerprint = filter.slots[slot];
            // Unused rows are skipped, so trailing empty rows are lost: five rows with only slot 2
            // filled save one row and load back as three.
            if (fingerprint == null || fingerprint.isEmpty()) {
                continue;
            }
            CompoundTag row = new CompoundTag();
            row.putInt("slot", slot);
            row.putString("fingerprint", fingerprint);
            row.putLong("amount", filter.amounts[slot]);
            row.putLong("reserve", filter.reserves[slot]);
            row.putBoolean("unlimited", filter.unlimited[slot]);
            row.putBoolean("network_stock", filter.networkStock[slot]);
            rows.add(row);
        }
        tag.put("rows", rows);
    }

    /** Reads a tag {@link #isReadable} accepted into the filter's persistent state. */
    static void load(Ae2InputFilter filter, CompoundTag tag) {
        filter.mode = mode(tag.getString("mode"));
        filter.precise = tag.getBoolean("precise");
        filter.unlimitedAll = tag.getBoolean("unlimited_all");
        filter.globalNetworkStock = tag.getBoolean("network_stock");
        // Negative saved values become 0 here and in the rows below.
        filter.globalReserve = Math.max(0L, tag.getLong("reserve"));
        ListTag rows = tag.getList("rows", Tag.TAG_COMPOUND);
        // Slots 0 and 7 give a size of 8, leaving rows 1 to 6 empty; no rows gives 0.
        int size = 0;
        for (int i = 0; i < rows.size(); i++) {
            size = Math.max(size, rows.getCompound(i).getInt("slot") + 1);
        }
        // Replaces every row array and drops the compiled rules, so no row from before the load
        // survives.
        filter.resize(size);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.getCompound(i);
            int slot = row.getInt("slot");
            filter.slots[slot] = row.getString("fingerprint");
            filter.amounts[slot] = Math.max(0L, row.getLong("amount"));
            filter.reserves[slot] = Math.max(0L, row.getLong("reserve"));
            filter.unlimited[slot] = row.getBoolean("unlimited");
            filter.networkStock[slot] = row.getBoolean("network_stock");
        }
    }

    /**
     * Exact, case-sensitive match on constant names; anything else gives null, which isReadable
     * treats as unreadable.
     */
    private static Ae2InputFilter.FilterMode mode(String name) {
        for (Ae2InputFilter.FilterMode mode : Ae2InputFilter.FilterMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return null;
    }
}
