package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEItemKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/**
 * A machine's ME input filter: rows (slots) that each name an item by fingerprint (a direct row) or
 * a bee type (a fuzzy row, see {@link Ae2InputFilterQuerySupport}), with a per-round amount, an
 * optional stock reserve to leave in the network and an unlimited switch; plus the filter mode and
 * global settings. The rows are compiled into an {@link Ae2FilterMatchCache} on demand.
 */
public final class Ae2InputFilter {
    /** 64 pages of 18 rows. */
    public static final int MAX_ROWS = 1152;

    FilterMode mode = FilterMode.DISABLED;
    /** Rows match only their exact form (no comb / comb block crossover). */
    boolean precise;
    boolean unlimitedAll;
    /** Leave {@link #globalReserve} of every item in the network. */
    boolean globalNetworkStock;
    long globalReserve;
    String[] slots = new String[0];
    long[] amounts = new long[0];
    long[] reserves = new long[0];
    boolean[] unlimited = new boolean[0];
    boolean[] networkStock = new boolean[0];

    private Ae2FilterMatchCache matchCache;
    private RegistryAccess matchRegistries;

    /** Direct rows hold an item key's saved form (a compound in SNBT). */
    public static boolean isDirectFingerprint(String fingerprint) {
        return fingerprint != null && fingerprint.startsWith("{");
    }

    public void save(CompoundTag tag) {
        Ae2InputFilterNbtCodec.save(this, tag);
    }

    /** Loads a tag {@link Ae2InputFilterNbtCodec#isReadable} accepted. */
    public void load(CompoundTag tag) {
        Ae2InputFilterNbtCodec.load(this, tag);
        matchCache = null;
    }

    public FilterMode getMode() {
        return mode;
    }

    public void setMode(FilterMode mode) {
        this.mode = mode;
    }

    public boolean isPrecise() {
        return precise;
    }

    public void setPrecise(boolean precise) {
        this.precise = precise;
    }

    public boolean isUnlimitedAll() {
        return unlimitedAll;
    }

    public void setUnlimitedAll(boolean unlimitedAll) {
        this.unlimitedAll = unlimitedAll;
    }

    public boolean isGlobalNetworkStock() {
        return globalNetworkStock;
    }

    public void setGlobalNetworkStock(boolean globalNetworkStock) {
        this.globalNetworkStock = globalNetworkStock;
    }

    public long getGlobalReserve() {
        return globalReserve;
    }

    public void setGlobalReserve(long globalReserve) {
        this.globalReserve = globalReserve;
    }

    /** The rows up to the last one ever set; the rows past them are empty. */
    public int getRowCount() {
        return slots.length;
    }

    public Row getRow(int row) {
        if (row >= slots.length) {
            return Row.EMPTY;
        }
        return new Row(slots[row] == null ? "" : slots[row], amounts[row], reserves[row], unlimited[row], networkStock[row]);
    }

    /** Sets a row below {@link #MAX_ROWS}; the rows grow to reach it. */
    public void setRow(int row, Row value) {
        if (row >= slots.length) {
            slots = Arrays.copyOf(slots, row + 1);
            amounts = Arrays.copyOf(amounts, row + 1);
            reserves = Arrays.copyOf(reserves, row + 1);
            unlimited = Arrays.copyOf(unlimited, row + 1);
            networkStock = Arrays.copyOf(networkStock, row + 1);
        }
        slots[row] = value.fingerprint();
        amounts[row] = value.amount();
        reserves[row] = value.reserve();
        unlimited[row] = value.unlimited();
        networkStock[row] = value.networkStock();
    }

    /** Drops the compiled rules (they share the row arrays): the next pull compiles the settings anew. */
    public void dropMatchCache() {
        matchCache = null;
    }

    /**
     * The fuzzy row a typed bee type names: {@code comb:<bee type>} unless the text already names
     * its form; null when it names no bee type.
     */
    public static String fuzzyRow(String typed) {
        String row = typed.startsWith(Ae2InputFilterQuerySupport.COMB_PREFIX)
                || typed.startsWith(Ae2InputFilterQuerySupport.COMB_BLOCK_PREFIX)
                ? typed : Ae2InputFilterQuerySupport.COMB_PREFIX + typed;
        return typed.isBlank() || Ae2InputFilterQuerySupport.parseFuzzy(row) == null ? null : row;
    }

    /** Back to an empty filter that lets everything through. */
    void resetPersistentState() {
        mode = FilterMode.DISABLED;
        precise = false;
        unlimitedAll = false;
        globalNetworkStock = false;
        globalReserve = 0L;
        resize(0);
    }

    void resize(int rows) {
        slots = new String[rows];
        amounts = new long[rows];
        reserves = new long[rows];
        unlimited = new boolean[rows];
        networkStock = new boolean[rows];
        matchCache = null;
    }

    /**
     * The compiled rules, rebuilt when the registries, the tag-filter state or the global cap changed
     * since they were built.
     */
    Ae2FilterMatchCache matchCache(RegistryAccess registries, boolean tagFilterActive, long globalCap) {
        if (matchCache != null && matchRegistries == registries && matchCache.valid(tagFilterActive, globalCap)) {
            return matchCache;
        }
        AEItemKey[] keys = new AEItemKey[slots.length];
        Ae2InputFilterQuerySupport.FuzzyEntry[] fuzzy = new Ae2InputFilterQuerySupport.FuzzyEntry[slots.length];
        List<DirectEntry> direct = new ArrayList<>();
        for (int row = 0; row < slots.length; row++) {
            if (isDirectFingerprint(slots[row])) {
                keys[row] = Ae2FingerprintCache.decode(slots[row], registries);
                direct.add(new DirectEntry(row, slots[row], keys[row]));
            } else {
                fuzzy[row] = Ae2InputFilterQuerySupport.parseFuzzy(slots[row]);
            }
        }
        String[] rows = Arrays.stream(slots).map(slot -> slot == null ? "" : slot).toArray(String[]::new);
        matchCache = new Ae2FilterMatchCache(mode, rows, keys, precise, amounts, reserves, unlimited, networkStock,
                unlimitedAll, globalNetworkStock, globalReserve, globalCap, tagFilterActive, fuzzy,
                Ae2DirectKeyIndex.build(rows, keys), List.copyOf(direct));
        matchRegistries = registries;
        return matchCache;
    }

    public enum FilterMode {
        /** Pull everything except what the rows name. */
        BLACKLIST,
        /** Pull only what the rows (or the tag filter) name. */
        WHITELIST,
        /** Pull everything; rows only set amounts and reserves. */
        DISABLED
    }

    /** One row as the ME input window shows and edits it; an empty fingerprint is an unused row. */
    public record Row(String fingerprint, long amount, long reserve, boolean unlimited, boolean networkStock) {
        public static final Row EMPTY = new Row("", 0L, 0L, false, false);
    }

    /** A direct row and its decoded key (null when the fingerprint no longer decodes). */
    record DirectEntry(int slot, String fingerprint, AEItemKey key) {
    }
}
