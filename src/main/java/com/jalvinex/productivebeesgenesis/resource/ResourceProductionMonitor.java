/*
 * Keeps a rolling five-second tally of produced amounts per resource key and reports it with a
 * status for display. Callers feed it three kinds of input. observe records a lane's current state
 * and output keys. route sets a key's waiting-on-output flag. record adds accepted amounts into
 * ten 500 ms ring-buffer slots. snapshot then drops stale lanes and samples, sums each key's slots
 * inside the window and picks a state from lane states and the flag, and the samples map never
 * holds more than 512 keys.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/** Tracks lane states and a rolling exact production rate per resource. */
public final class ResourceProductionMonitor {
    /**
     * Ten 500 ms buckets make the 5000 ms window passed to each snapshot, which is also the
     * largest window ResourceProductionSnapshot accepts.
     */
    private static final long BUCKET_MILLIS = 500L;
    private static final int BUCKETS = 10;
    /**
     * A lane counts as active only while its last observation is at most 40 game ticks behind the
     * tick being checked.
     */
    private static final long ACTIVE_TICKS = 40L;
    private final LongSupplier clock;
    /**
     * Insertion order decides eviction: makeRoom removes the earliest-inserted idle keys first.
     */
    private final Map<ResourceKey, Sample> samples = new LinkedHashMap<>();
    private final Map<Integer, Lane> lanes = new HashMap<>();
    /**
     * Keyed by list identity, not equality, so only the same list instance hits the cache; equal
     * but distinct lists each get their own entry.
     */
    private final Map<List<ResourceProductionRecipe.Output>, List<ResourceKey>> outputKeys = new IdentityHashMap<>();
    /**
     * Last game tick passed to observe or snapshot; makeRoom uses it to judge which lanes are
     * still active.
     */
    private long latestTick;

    public ResourceProductionMonitor() {
        this(() -> System.nanoTime() / 1_000_000L);
    }

    ResourceProductionMonitor(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * Returns the key's sample, creating one only while fewer than 512 exist, so null means the
     * map is full and the key is new. Each call marks the sample as seen in this bucket, which
     * keeps retireExpired from dropping it.
     */
    private Sample sample(ResourceKey key, long bucket) {
        Sample sample = samples.get(key);
        if (sample == null && samples.size() < 512) {
            sample = new Sample();
            samples.put(key, sample);
        }
        if (sample != null) sample.lastObservedBucket = bucket;
        return sample;
    }

    /**
     * True when bucket is one of the ten newest, current included: with current 100, buckets 91 to
     * 100 pass, 90 fails and any future bucket fails.
     */
    private static boolean withinWindow(long bucket, long current) {
        return bucket <= current && current - bucket < BUCKETS;
    }

    /**
     * Also prunes lanes: a lane is dropped when its tick is ahead of the given tick, more than 40
     * ticks behind it, or its wall-clock bucket has left the window.
     */
    private Map<ResourceKey, ResourceProductionSnapshot.State> activeStates(long tick, long bucket) {
        Map<ResourceKey, ResourceProductionSnapshot.State> result = new HashMap<>();
        for (Iterator<Lane> iterator = lanes.values().iterator(); iterator.hasNext();) {
            Lane lane = iterator.next();
            if (tick < lane.tick || tick - lane.tick > ACTIVE_TICKS || !withinWindow(lane.bucket, bucket)) {
                iterator.remove();
                continue;
            }
            for (ResourceKey key : lane.keys) {
                // When several lanes share a key, the state declared earliest in the enum wins, so
                // PRODUCING outranks every other state.
                result.merge(key, lane.state,
                        (left, right) -> left.ordinal() <= right.ordinal() ? left : right);
            }
        }
        return result;
    }

    private void retireExpired(long bucket, Set<ResourceKey> retained) {
        samples.entrySet().removeIf(entry -> !retained.contains(entry.getKey())
                && !withinWindow(entry.getValue().lastObservedBucket, bucket));
    }

    private void makeRoom(Collection<ResourceKey> incoming, long bucket) {
        // Fast path: nothing to evict when everything fits or every incoming key already has a
        // sample.
        if (samples.size() + incoming.size() <= 512 || samples.keySet().containsAll(incoming)) {
            return;
        }
        // Expired samples go first, then idle samples in insertion order until the new keys fit;
        // with 510 samples and three new keys, required is 3 and eviction stops at 509. Active and
        // incoming keys are never evicted, so room can still fall short, and sample then returns
        // null for the leftover keys.
        Set<ResourceKey> active = activeStates(latestTick, bucket).keySet();
        retireExpired(bucket, active);
        int required = 0;
        for (ResourceKey key : incoming) if (!samples.containsKey(key)) required++;
        for (Iterator<ResourceKey> iterator = samples.keySet().iterator();
                samples.size() + required > 512 && iterator.hasNext();) {
            ResourceKey key = iterator.next();
            if (!active.contains(key) && !incoming.contains(key)) iterator.remove();
        }
    }

    public void observe(int laneIndex, Collection<ResourceKey> keys,
            ResourceProductionSnapshot.State state, long gameTick) {
        // Lane indexes outside 0 to 255 and empty key lists are ignored.
        if (laneIndex < 0 || laneIndex >= 256 || keys.isEmpty()) return;
        long bucket = Math.floorDiv(clock.getAsLong(), BUCKET_MILLIS);
        latestTick = gameTick;
        Lane lane = lanes.get(laneIndex);
        if (lane == null) {
            lane = new Lane();
            lanes.put(laneIndex, lane);
        }
        // The stored list is replaced only when its contents differ, which avoids copying on every
        // call for a lane that keeps the same outputs.
        if (lane.keys == null || lane.keys.size() != keys.size() || !lane.keys.containsAll(keys)) {
            lane.keys = List.copyOf(keys);
        }
        lane.state = state;
        lane.tick = gameTick;
        lane.bucket = bucket;
        makeRoom(keys, bucket);
        for (ResourceKey key : keys) {
            Sample sample = sample(key, bucket);
            if (sample != null) sample.waitingOutput =
                    state == ResourceProductionSnapshot.State.WAITING_OUTPUT;
        }
    }

    /**
     * Maps outputs to their distinct keys in first-seen order; once 256 lists are cached the whole
     * cache is cleared instead of evicting single entries.
     */
    private List<ResourceKey> keys(List<ResourceProductionRecipe.Output> outputs) {
        List<ResourceKey> cached = outputKeys.get(outputs);
        if (cached == null) {
            if (outputKeys.size() >= 256) outputKeys.clear();
            cached = outputs.stream().map(ResourceProductionRecipe.Output::key)
                    .distinct().toList();
            outputKeys.put(outputs, cached);
        }
        return cached;
    }

    public void observe(int laneIndex, List<ResourceProductionRecipe.Output> outputs,
            ResourceProductionSnapshot.State state, long gameTick) {
        observe(laneIndex, keys(outputs), state, gameTick);
    }

    public void route(List<ResourceProductionRecipe.Output> outputs, boolean waitingOutput) {
        route(keys(outputs), waitingOutput);
    }

    /**
     * Sets only the flag, touching no lane; snapshot shows it as WAITING_OUTPUT when the key has
     * no active lane or the lane's state is WAITING_WORK or RECENT.
     */
    public void route(Collection<ResourceKey> outputKeys, boolean waitingOutput) {
        long bucket = Math.floorDiv(clock.getAsLong(), BUCKET_MILLIS);
        makeRoom(outputKeys, bucket);
        for (ResourceKey key : outputKeys) {
            Sample sample = sample(key, bucket);
            if (sample != null) sample.waitingOutput = waitingOutput;
        }
    }

    /**
     * Amounts land in slot bucket mod 10, and a slot holding an older bucket is reset first, so
     * bucket 1234 and later bucket 1244 share slot 4 and the second discards the first's amount.
     * Zero or negative amounts are skipped and each slot is capped at
     * ResourceExactAmounts.MAX_VALUE.
     */
    public void record(Map<ResourceKey, BigInteger> accepted) {
        long bucket = Math.floorDiv(clock.getAsLong(), BUCKET_MILLIS);
        int slot = (int) Math.floorMod(bucket, (long) BUCKETS);
        makeRoom(accepted.keySet(), bucket);
        for (Map.Entry<ResourceKey, BigInteger> entry : accepted.entrySet()) {
            if (entry.getValue().signum() <= 0) continue;
            Sample sample = sample(entry.getKey(), bucket);
            if (sample == null) continue;
            if (sample.buckets[slot] != bucket) {
                sample.buckets[slot] = bucket;
                sample.amounts[slot] = BigInteger.ZERO;
            }
            sample.amounts[slot] = sample.amounts[slot].add(entry.getValue())
                    .min(ResourceExactAmounts.MAX_VALUE);
        }
    }

    /**
     * Prunes lanes and expired samples first, so only keys seen within the window or with an
     * active lane become rows; there are at most 512 because samples never grow past that.
     */
    public ResourceProductionSnapshot snapshot(long gameTick) {
        long bucket = Math.floorDiv(clock.getAsLong(), BUCKET_MILLIS);
        latestTick = gameTick;
        Map<ResourceKey, ResourceProductionSnapshot.State> active = activeStates(gameTick, bucket);
        retireExpired(bucket, active.keySet());
        List<ResourceProductionSnapshot.Entry> entries = new ArrayList<>(samples.size());
        for (Map.Entry<ResourceKey, Sample> entry : samples.entrySet()) {
            Sample sample = entry.getValue();
            BigInteger total = BigInteger.ZERO;
            for (int i = 0; i < BUCKETS; i++) {
                // The Long.MIN_VALUE check is required: current minus Long.MIN_VALUE overflows to
                // a negative number that withinWindow would accept, and that slot's amount is
                // still null.
                if (sample.buckets[i] != Long.MIN_VALUE && withinWindow(sample.buckets[i], bucket)) {
                    total = total.add(sample.amounts[i]).min(ResourceExactAmounts.MAX_VALUE);
                }
            }
            // The state comes from an active lane if there is one, else from the waiting-on-output
            // flag, else RECENT.
            ResourceProductionSnapshot.State state = active.getOrDefault(entry.getKey(),
                    sample.waitingOutput ? ResourceProductionSnapshot.State.WAITING_OUTPUT
                            : ResourceProductionSnapshot.State.RECENT);
            if ((state == ResourceProductionSnapshot.State.WAITING_WORK
                    || state == ResourceProductionSnapshot.State.RECENT)
                    && sample.waitingOutput) {
                state = ResourceProductionSnapshot.State.WAITING_OUTPUT;
            }
            // A waiting lane whose key still has production in the window is shown as PRODUCING.
            if (state == ResourceProductionSnapshot.State.WAITING_WORK && total.signum() > 0) {
                state = ResourceProductionSnapshot.State.PRODUCING;
            }
            entries.add(new ResourceProductionSnapshot.Entry(entry.getKey(), total, state));
        }
        return new ResourceProductionSnapshot(BUCKET_MILLIS * BUCKETS, entries);
    }

    /**
     * buckets holds the absolute bucket number stored in each slot, with Long.MIN_VALUE meaning
     * never used, and amounts holds that slot's total.
     */
    private static final class Sample {
        final long[] buckets = new long[BUCKETS];
        final BigInteger[] amounts = new BigInteger[BUCKETS];
        long lastObservedBucket;
        boolean waitingOutput;

        Sample() {
            Arrays.fill(buckets, Long.MIN_VALUE);
        }
    }

    /**
     * Latest observation for one lane index: its output keys, state, game tick and wall-clock
     * bucket.
     */
    private static final class Lane {
        List<ResourceKey> keys;
        ResourceProductionSnapshot.State state;
        long tick;
        long bucket;
    }
}
