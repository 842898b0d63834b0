/*
 * Shares PaidWork objects between parallel slots, keyed by the input item with its components, the
 * selected recipe instance and the base ticks. get clears everything when the registry provider
 * instance changes. It then tries the slot's own current template, then the shared access-ordered
 * map, and otherwise builds new work and measures its reserved bytes. Admitting that work evicts
 * least recently used templates until both the count capacity and the 2097152-byte total hold. A
 * slot's current pointer must be cleared whenever its template leaves the map, and both
 * evictOldest and clear do this.
 */
package com.jalvinex.productivebeesgenesis.mek;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * An LRU cache of paid work templates, bounded by retained bytes and by
 * template count. Each lane remembers its current template for a quick hit.
 */
final class PbPaidWorkCache {

    private static final int MIN_RECENT_TEMPLATES = 32;
    private static final int MAX_RECENT_TEMPLATES = 256;
    private static final int RECENT_TEMPLATES_PER_LANE = 8;

    private final Template[] current;
    private final int capacity;
    /**
     * accessOrder true makes get reorder entries, so iteration starts at the least recently used
     * template.
     */
    private final LinkedHashMap<TemplateKey, Template> templates = new LinkedHashMap<>(16, 0.75f, true);
    private HolderLookup.Provider registryProvider;
    private long retainedBytes;

    /**
     * Capacity is 8 per slot clamped to 32..256: 2 slots give 16, raised to 32; 10 give 80; 40
     * give 320, cut to 256. The long multiply keeps the product from overflowing.
     */
    PbPaidWorkCache(int parallelSlots) {
        this.current = new Template[parallelSlots];
        this.capacity = (int) Math.min(MAX_RECENT_TEMPLATES,
                Math.max(MIN_RECENT_TEMPLATES, parallelSlots * (long) RECENT_TEMPLATES_PER_LANE));
    }

    PbRecipeProcessorStateHelper.PaidWork get(
            int slot,
            ItemStack input,
            RecipeHolder<CentrifugeRecipe> selectedRecipe,
            int baseTicks,
            HolderLookup.Provider provider) {
        // Providers are compared by reference. clear nulls registryProvider, so it is reassigned
        // right after.
        if (registryProvider != provider) {
            clear();
            registryProvider = provider;
        }
        Template template = current[slot];
        if (template != null && template.key.matches(input, selectedRecipe, baseTicks)) {
            // Touch the entry so it moves to the most recently used position.
            templates.get(template.key);
            return template.work;
        }

        TemplateKey key = new TemplateKey(input, selectedRecipe, baseTicks);
        Template found = templates.get(key);
        if (found != null) {
            // The map get already moved this entry to the most recent position; this step only
            // repoints the slot.
            current[slot] = found;
            return found.work;
        }

        PbRecipeProcessorStateHelper.PaidWork work = selectedRecipe == null
                ? PbRecipeProcessorStateHelper.PaidWork.myriad(input, baseTicks)
                : PbRecipeProcessorStateHelper.PaidWork.create(input, selectedRecipe, baseTicks, provider);
        long size = work.reservation(provider).bytes();
        // Work larger than the whole byte bound is returned uncached, and the slot pointer is
        // dropped so a stale template is not served next time.
        if (size > 2097152L) {
            forget(slot);
            return work;
        }
        // Evict least recently used templates until both the count and byte bounds admit the new one.
        while (templates.size() >= capacity
                || size > 2097152L - retainedBytes) {
            evictOldest();
        }
        // The stored key holds work.input, not the caller's stack; the probe key built earlier is
        // only used for the lookup.
        TemplateKey ownedKey = new TemplateKey(work.input, selectedRecipe, baseTicks);
        Template created = new Template(ownedKey, work, size);
        templates.put(ownedKey, created);
        retainedBytes += size;
        current[slot] = created;
        return work;
    }

    void forget(int slot) {
        current[slot] = null;
    }

    void clear() {
        Arrays.fill(current, null);
        templates.clear();
        registryProvider = null;
        retainedBytes = 0;
    }

    /**
     * Removes the first entry in access order, subtracts its bytes and clears every slot that
     * still points at it.
     */
    private void evictOldest() {
        Iterator<Map.Entry<TemplateKey, Template>> eldest = templates.entrySet().iterator();
        Template victim = eldest.next().getValue();
        eldest.remove();
        retainedBytes -= victim.bytes;
        for (int index = 0; index < current.length; index++) {
            if (current[index] == victim) {
                current[index] = null;
            }
        }
    }

    private static final class Template {
        private final TemplateKey key;
        private final PbRecipeProcessorStateHelper.PaidWork work;
        private final long bytes;

        private Template(TemplateKey key, PbRecipeProcessorStateHelper.PaidWork work, long bytes) {
            this.key = key;
            this.work = work;
            this.bytes = bytes;
        }
    }

    private static final class TemplateKey {
        private final ItemStack input;
        private final RecipeHolder<CentrifugeRecipe> selectedRecipe;
        private final int baseTicks;
        private final int hash;

        private TemplateKey(ItemStack input, RecipeHolder<CentrifugeRecipe> selectedRecipe, int baseTicks) {
            this.input = input;
            this.selectedRecipe = selectedRecipe;
            this.baseTicks = baseTicks;
            // The hash mixes the identity hashes of the item and the recipe holder with the ticks.
            // Components are left out, so stacks that differ only in components share a hash but
            // stay distinct through matches.
            this.hash = 31 * (31 * System.identityHashCode(input.getItem())
                    + System.identityHashCode(selectedRecipe)) + baseTicks;
        }

        private boolean matches(ItemStack otherInput, RecipeHolder<CentrifugeRecipe> otherRecipe, int ticks) {
            // The recipe is matched by reference. Equal keys need the same item and recipe
            // instance, which keeps the hashes of equal keys equal.
            return this.selectedRecipe == otherRecipe && this.baseTicks == ticks
                    && ItemStack.isSameItemSameComponents(this.input, otherInput);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof TemplateKey other
                    && matches(other.input, other.selectedRecipe, other.baseTicks);
        }
    }
}
