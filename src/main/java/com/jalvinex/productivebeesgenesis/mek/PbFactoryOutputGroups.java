/*
 * Collects output stacks reported by numbered lanes and merges equal stacks into groups, keeping
 * each contribution as a separate source that can be debited. add finds or creates a key group,
 * first through an identity cache for items and then through per-type variant chains. A chain
 * switches to a hash index once a type has more than four variants. The new source is appended to
 * the key's last part, and a fresh part is started when the total would overflow a long. Keys link
 * in first-seen order from firstKey, parts link through nextPart, and sources link through
 * nextSources until -1. Groups and source arrays are reused across clear calls.
 */
package com.jalvinex.productivebeesgenesis.mek;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class PbFactoryOutputGroups<T> {
    private static final int INITIAL_CAPACITY = 4;
    private static final int MIN_RETAINED_SOURCES = 16;
    private static final int MAX_RETAINED_SOURCES = 4096;
    private static final int RETAINED_SOURCES_PER_LANE = 8;
    /**
     * A type may reach this many variants before its chain is hash-indexed; fluids never switch,
     * having no hash function.
     */
    private static final int LINEAR_COMPONENT_VARIANTS = 4;
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    private final Function<T, Object> type;
    private final BiPredicate<T, T> same;
    private final ToIntFunction<T> hash;
    private final int retainedLimit;
    /**
     * Identity cache from an already-seen stack object to its key group; filled only when a hash
     * function exists, i.e. for items.
     */
    private IdentityHashMap<T, Group<T>> references = new IdentityHashMap<>(INITIAL_CAPACITY);
    /**
     * Holds the first variant of each item or fluid type; further variants hang off it through
     * nextVariant.
     */
    private IdentityHashMap<Object, Group<T>> types = new IdentityHashMap<>(INITIAL_CAPACITY);
    /**
     * Indexed variants bucketed by hash and chained through nextHash; different types can share a
     * bucket, so find still compares with same.
     */
    private HashMap<Integer, Group<T>> hashedVariants = new HashMap<>();
    /**
     * Pool of Group objects: entries below groupCount are in use, the rest wait for reuse.
     */
    private ArrayList<Group<T>> groups = new ArrayList<>(INITIAL_CAPACITY);
    /**
     * Parallel arrays indexed by source number, always resized together; sourceInitialAmounts
     * keeps the amount as added while debitSource lowers sourceAmounts.
     */
    private Object[] sourceTemplates = new Object[INITIAL_CAPACITY];
    private int[] sourceLanes = new int[INITIAL_CAPACITY];
    private long[] sourceAmounts = new long[INITIAL_CAPACITY];
    private long[] sourceInitialAmounts = new long[INITIAL_CAPACITY];
    private int[] nextSources = new int[INITIAL_CAPACITY];
    private Group<T> firstKey;
    private Group<T> lastKey;
    private int groupCount;
    private int sourceCount;

    private PbFactoryOutputGroups(
            int parallelism,
            Function<T, Object> type,
            BiPredicate<T, T> same,
            ToIntFunction<T> hash
    ) {
        this.type = type;
        this.same = same;
        this.hash = hash;
        // Example: parallelism 3 gives 24; parallelism 1 gives 8, raised to 16; parallelism 1000
        // gives 8000, capped at 4096. The long multiply keeps huge parallelism from overflowing
        // int.
        this.retainedLimit = (int) Math.min(MAX_RETAINED_SOURCES,
                Math.max((long) MIN_RETAINED_SOURCES,
                        parallelism * (long) RETAINED_SOURCES_PER_LANE));
    }

    static PbFactoryOutputGroups<ItemStack> items(int parallelism) {
        return new PbFactoryOutputGroups<>(parallelism, ItemStack::getItem,
                (a, b) -> a.getItem() == b.getItem() && a.getComponents().equals(b.getComponents()),
                ItemStack::hashItemAndComponents);
    }

    static PbFactoryOutputGroups<FluidStack> fluids(int parallelism) {
        // Passing no hash disables both the identity cache and hash indexing, so every fluid
        // lookup scans its type's chain.
        return new PbFactoryOutputGroups<>(parallelism, FluidStack::getFluid,
                FluidStack::isSameFluidSameComponents, null);
    }

    void add(int lane, T optional, long amount) {
        // Zero or negative amounts record nothing.
        if (amount <= 0) return;
        Group<T> key = hash == null ? null : references.get(optional);
        if (key == null) {
            Object typeKey = type.apply(optional);
            Group<T> variant = types.get(typeKey);
            key = find(variant, optional);
            if (key == null) {
                key = newGroup(optional);
                // A key group is its own key and its own first part; overflow parts point back to
                // it through key.
                key.key = key;
                key.lastPart = key;
                if (lastKey == null) firstKey = key;
                else lastKey.nextKey = key;
                lastKey = key;
                if (variant == null) {
                    types.put(typeKey, key);
                    key.variantCount = 1;
                } else {
                    // New variants are spliced in right after the head, so the types entry never
                    // changes and only the head's variantCount and indexed flag are kept up to
                    // date.
                    key.nextVariant = variant.nextVariant;
                    variant.nextVariant = key;
                    variant.variantCount++;
                    // Past a few variants of one type, lookups switch from a linear scan to the hash index.
                    if (variant.indexed) {
                        index(key);
                    } else if (hash != null && variant.variantCount > LINEAR_COMPONENT_VARIANTS) {
                        for (Group<T> cursor = variant; cursor != null; cursor = cursor.nextVariant) {
                            index(cursor);
                        }
                        variant.indexed = true;
                    }
                }
            }
            if (hash != null) references.put(optional, key);
        }
        Group<T> part = key.lastPart;
        // Start a new part when the running total would overflow.
        if (amount > Long.MAX_VALUE - part.amount) {
            // Example: with part.amount at Long.MAX_VALUE - 10, adding 20 opens a new part holding
            // 20; amount is positive, so the subtraction in the test cannot overflow.
            Group<T> next = newGroup(optional);
            next.key = key;
            part.nextPart = next;
            key.lastPart = next;
            part = next;
        }
        ensureSourceCapacity(sourceCount + 1);
        int source = sourceCount++;
        sourceTemplates[source] = optional;
        sourceLanes[source] = lane;
        sourceAmounts[source] = amount;
        sourceInitialAmounts[source] = amount;
        nextSources[source] = -1;
        // Sources join the tail of the part's chain, so walking from firstSource follows insertion
        // order.
        if (part.lastSource < 0) part.firstSource = source;
        else nextSources[part.lastSource] = source;
        part.lastSource = source;
        part.amount += amount;
    }

    private Group<T> find(Group<T> variant, T template) {
        if (variant == null) return null;
        if (variant.indexed) {
            for (Group<T> group = hashedVariants.get(hash.applyAsInt(template));
                 group != null; group = group.nextHash) {
                if (same.test(group.template, template)) return group;
            }
        } else {
            for (Group<T> group = variant; group != null; group = group.nextVariant) {
                if (same.test(group.template, template)) return group;
            }
        }
        return null;
    }

    private void index(Group<T> group) {
        int hash = this.hash.applyAsInt(group.template);
        // put returns the bucket's previous head, which becomes this group's successor, so all
        // groups sharing a hash form one chain.
        group.nextHash = hashedVariants.put(hash, group);
    }

    private Group<T> newGroup(T template) {
        // A pooled Group beyond groupCount is reused as is; clear already reset its fields.
        if (groupCount == groups.size()) groups.add(new Group<>());
        Group<T> group = groups.get(groupCount++);
        group.template = template;
        return group;
    }

    private void ensureSourceCapacity(int required) {
        if (required <= sourceTemplates.length) return;
        // Doubles capacity, e.g. a fifth source grows length 4 to 8, but never below the required
        // size.
        int capacity = (int) Math.max(required, Math.min((long) MAX_ARRAY_SIZE,
                sourceTemplates.length * 2L));
        sourceTemplates = Arrays.copyOf(sourceTemplates, capacity);
        sourceLanes = Arrays.copyOf(sourceLanes, capacity);
        sourceAmounts = Arrays.copyOf(sourceAmounts, capacity);
        sourceInitialAmounts = Arrays.copyOf(sourceInitialAmounts, capacity);
        nextSources = Arrays.copyOf(nextSources, capacity);
    }

    Group<T> firstKey() { return firstKey; }

    int groupCount() { return groupCount; }

    Group<T> group(int index) { return groups.get(index); }

    int nextSource(int source) { return nextSources[source]; }

    int sourceLane(int source) { return sourceLanes[source]; }

    @SuppressWarnings("unchecked")
    T sourceTemplate(int source) { return (T) sourceTemplates[source]; }

    long sourceAmount(int source) { return sourceAmounts[source]; }

    long sourceInitialAmount(int source) { return sourceInitialAmounts[source]; }

    void debitSource(int source, long amount) { sourceAmounts[source] -= amount; }

    void clear(boolean rebalance) {
        for (int index = 0; index < groupCount; index++) groups.get(index).clear();
        // Templates are nulled so the arrays stop referencing stacks; the primitive arrays are
        // simply overwritten on reuse.
        Arrays.fill(sourceTemplates, 0, sourceCount, null);
        firstKey = null;
        lastKey = null;
        groupCount = 0;
        sourceCount = 0;
        // Sizes are read before clearing, because afterwards every map is empty and these tests
        // could never fire.
        boolean trimReferences = references.size() > retainedLimit;
        boolean trimTypes = types.size() > retainedLimit;
        boolean trimVariants = hashedVariants.size() > retainedLimit;
        if (!references.isEmpty()) references.clear();
        if (!types.isEmpty()) types.clear();
        if (!hashedVariants.isEmpty()) hashedVariants.clear();
        // rebalance resets every container to the initial capacity of 4, whatever its size.
        if (rebalance) {
            references = new IdentityHashMap<>(INITIAL_CAPACITY);
            types = new IdentityHashMap<>(INITIAL_CAPACITY);
            hashedVariants = new HashMap<>();
            groups = new ArrayList<>(INITIAL_CAPACITY);
            resizeSources(INITIAL_CAPACITY);
            return;
        }
        if (trimReferences) references = new IdentityHashMap<>(retainedLimit);
        if (trimTypes) types = new IdentityHashMap<>(retainedLimit);
        if (trimVariants) hashedVariants = new HashMap<>();
        // Only the first retainedLimit pooled groups are kept.
        if (groups.size() > retainedLimit) {
            ArrayList<Group<T>> retained = new ArrayList<>(retainedLimit);
            for (int index = 0; index < retainedLimit; index++) retained.add(groups.get(index));
            groups = retained;
        }
        if (sourceTemplates.length > retainedLimit) resizeSources(retainedLimit);
    }

    private void resizeSources(int capacity) {
        sourceTemplates = new Object[capacity];
        sourceLanes = new int[capacity];
        sourceAmounts = new long[capacity];
        sourceInitialAmounts = new long[capacity];
        nextSources = new int[capacity];
    }

    /**
     * One node type serves as key group, overflow part and member of the variant and hash chains;
     * variantCount and indexed are used only on a type's first variant.
     */
    static final class Group<T> {
        T template;
        long amount;
        int firstSource = -1;
        int lastSource = -1;
        Group<T> key;
        Group<T> nextKey;
        Group<T> lastPart;
        Group<T> nextPart;
        Group<T> nextVariant;
        Group<T> nextHash;
        int variantCount;
        boolean indexed;
        boolean rejected;

        private void clear() {
            template = null;
            amount = 0;
            firstSource = -1;
            lastSource = -1;
            key = null;
            nextKey = null;
            lastPart = null;
            nextPart = null;
            nextVariant = null;
            nextHash = null;
            variantCount = 0;
            indexed = false;
            rejected = false;
        }
    }

}
