package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.util.SaturatingMath;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Evens out random type selection over time: types that were handed out less often so far weigh
 * more. Counts are kept per server run in memory.
 */
public final class WeightedTypeSelector {
    private static final WeightedTypeSelector INSTANCE = new WeightedTypeSelector();
    /** Cap on one type's weight, so a type that was never produced cannot take everything. */
    private static final long MAX_WEIGHT = 64L;

    private final Map<ResourceLocation, Long> produced = new ConcurrentHashMap<>();

    private WeightedTypeSelector() {
    }

    public static WeightedTypeSelector getInstance() {
        return INSTANCE;
    }

    /**
     * Weight of each type: 1 plus how far it lags behind the most produced type of the pool,
     * capped at 64. A pool whose types were produced equally gets weight 1 each.
     */
    public Map<ResourceLocation, Integer> getWeightsFor(List<ResourceLocation> types) {
        long most = 0L;
        for (ResourceLocation type : types) {
            most = Math.max(most, produced.getOrDefault(type, 0L));
        }
        Map<ResourceLocation, Integer> weights = new LinkedHashMap<>();
        for (ResourceLocation type : types) {
            long lag = most - produced.getOrDefault(type, 0L);
            weights.put(type, (int) Math.min(MAX_WEIGHT, 1L + lag));
        }
        return weights;
    }

    /** Adds the handed-out amounts to the per-type counts; non-positive amounts are ignored. */
    public void recordOutputs(Map<ResourceLocation, Integer> outputs) {
        outputs.forEach((type, amount) -> {
            if (amount != null && amount > 0) {
                produced.merge(type, (long) amount, SaturatingMath::saturatingAdd);
            }
        });
    }
}
