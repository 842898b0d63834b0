package com.jalvinex.productivebeesgenesis.mek;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Splits an amount among types in proportion to their weights (largest remainder method).
 */
public final class WeightedAllocation {
    private WeightedAllocation() {
    }

    /**
     * Hands out exactly {@code limit} units over {@code pool}, in pool order. When the limit
     * covers the pool, every type gets at least one unit and the rest follows the weights; a type
     * missing from {@code weights}, or with a weight below 1, weighs 1. Remainders go to the
     * largest fractional shares first, ties to the earlier type. With a limit smaller than the
     * pool only the first {@code limit} types get one unit each.
     */
    public static Map<ResourceLocation, Integer> allocateByWeight(int limit, List<ResourceLocation> pool,
                                                                 Map<ResourceLocation, Integer> weights) {
        Map<ResourceLocation, Integer> result = new LinkedHashMap<>();
        if (pool.isEmpty() || limit <= 0) {
            pool.forEach(type -> result.put(type, 0));
            return result;
        }
        int types = pool.size();
        if (limit < types) {
            for (int i = 0; i < types; i++) {
                result.merge(pool.get(i), i < limit ? 1 : 0, Integer::sum);
            }
            return result;
        }
        long[] weight = new long[types];
        long total = 0L;
        for (int i = 0; i < types; i++) {
            Integer value = weights.get(pool.get(i));
            weight[i] = value == null || value < 1 ? 1L : value;
            total += weight[i];
        }
        int spread = limit - types;
        int[] share = new int[types];
        long[] remainder = new long[types];
        int handed = 0;
        for (int i = 0; i < types; i++) {
            long scaled = weight[i] * spread;
            share[i] = 1 + (int) (scaled / total);
            remainder[i] = scaled % total;
            handed += share[i];
        }
        for (int left = limit - handed; left > 0; left--) {
            int best = 0;
            for (int i = 1; i < types; i++) {
                if (remainder[i] > remainder[best]) {
                    best = i;
                }
            }
            share[best]++;
            remainder[best] = -1L;
        }
        for (int i = 0; i < types; i++) {
            result.merge(pool.get(i), share[i], Integer::sum);
        }
        return result;
    }
}
