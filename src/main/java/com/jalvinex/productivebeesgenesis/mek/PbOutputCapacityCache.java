/*
 * Caches completers that the owner prepares for each per-input product count, so that repeated
 * capacity checks skip that preparation. Every public entry first calls refresh, which compares
 * the recipe and the owner's current output settings with the last values seen. On any difference
 * it drops every prepared completer and the memoized maximum. prepare serves counts from an LRU of
 * up to 32 entries and reports an ArithmeticException from the owner as null, meaning "not
 * representable". fits and maximumRepresentableInputs both rest on that null result.
 */
package com.jalvinex.productivebeesgenesis.mek;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.Level;

/**
 * Cache for output-capacity arithmetic.
 *
 * <p>A small LRU keeps prepared completers per product count. It is reset
 * whenever the recipe or the owner's output settings change.
 */
final class PbOutputCapacityCache {

    /** Upper bound on the number of prepared completers kept in the LRU. */
    private static final int MAX_PREPARED_COUNTS = 32;

    private final PbRecipeCompleter owner;
    private final Int2ObjectLinkedOpenHashMap<PbRecipeCompleter> prepared = new Int2ObjectLinkedOpenHashMap<>();

    private CentrifugeRecipe recipe;
    private Level level;
    private HolderLookup.Provider provider;
    private int productivity;
    private int stability;
    private int upgrades;
    private long revision;
    /**
     * -1 means the maximum has not been computed since the last reset; refresh sets it back to -1.
     */
    private int representableInputs = -1;

    PbOutputCapacityCache(PbRecipeCompleter owner) {
        this.owner = owner;
    }

    /**
     * Returns false both when the owner's check fails and when preparing this product count
     * overflowed.
     */
    boolean fits(CentrifugeRecipe recipe, int availableInputs, int perInputProducts) {
        refresh(recipe);
        PbRecipeCompleter prepared = prepare(perInputProducts);
        return prepared != null && prepared.fitsPrepared(availableInputs, perInputProducts);
    }

    /** Returns the largest count that can be prepared without arithmetic overflow. */
    int maximumRepresentableInputs(CentrifugeRecipe recipe) {
        refresh(recipe);
        if (representableInputs >= 0) {
            return representableInputs;
        }
        // If the largest count prepares, every count does; otherwise binary-search the largest one.
        if (prepare(Integer.MAX_VALUE) != null) {
            representableInputs = Integer.MAX_VALUE;
            return representableInputs;
        }

        // Count 0 is never probed; it is the result when no positive count prepares. The search
        // assumes that preparability only shrinks as the count grows.
        int lowInclusive = 0;
        int highInclusive = Integer.MAX_VALUE - 1;
        while (lowInclusive < highInclusive) {
            // Takes the upper midpoint so the loop still moves when lowInclusive becomes
            // candidate: with low 0 and high 1, candidate is 1, not 0. Each probe goes through the
            // 32-entry LRU, so a search of about 31 probes can evict completers cached earlier.
            int candidate = lowInclusive + (highInclusive - lowInclusive + 1) / 2;
            if (prepare(candidate) != null) {
                lowInclusive = candidate;
            } else {
                highInclusive = candidate - 1;
            }
        }
        return representableInputs = lowInclusive;
    }

    private void refresh(CentrifugeRecipe recipe) {
        PbRecipeCompleter.OutputSettings settings = owner.outputSettings();
        Level level = settings.level();
        HolderLookup.Provider provider = settings.provider();
        int productivity = settings.productivity();
        // Stability is compared by bit pattern, so NaN matches itself while 0.0 and -0.0 count as
        // different settings.
        int stability = Float.floatToIntBits(settings.stability());
        int upgrades = settings.upgrades();
        long revision = settings.revision();
        // Recipe, level and provider are compared by reference, so an equal but distinct instance
        // still resets the cache.
        if (this.recipe != recipe || this.level != level || this.provider != provider || this.productivity != productivity
                || this.stability != stability || this.upgrades != upgrades || this.revision != revision) {
            prepared.clear();
            representableInputs = -1;
            this.recipe = recipe;
            this.level = level;
            this.provider = provider;
            this.productivity = productivity;
            this.stability = stability;
            this.upgrades = upgrades;
            this.revision = revision;
        }
    }

    private PbRecipeCompleter prepare(int perInputProducts) {
        // A hit is moved to the tail, so removeFirst below always evicts the least recently used
        // count.
        PbRecipeCompleter prepared = this.prepared.getAndMoveToLast(perInputProducts);
        if (prepared == null) {
            try {
                prepared = owner.prepare(recipe, perInputProducts, 0L, true);
            } catch (ArithmeticException ignored) {
                // Failed counts are not cached, so each later call with that count asks the owner
                // again.
                return null;
            }
            // Evicting before the put keeps the map at no more than MAX_PREPARED_COUNTS entries.
            if (this.prepared.size() >= MAX_PREPARED_COUNTS) {
                this.prepared.removeFirst();
            }
            this.prepared.put(perInputProducts, prepared);
        }
        return prepared;
    }
}
