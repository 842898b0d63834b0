/*
 * Helpers for maps from ResourceKey to positive long amounts with at most MAX_KEYS identities:
 * validating copies, sums checked for overflow, reservation bounds, and conversion to and from NBT
 * lists. copy, plus and load all end in copy, which rejects null keys, non-positive amounts and
 * more than 512 entries.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class ResourceAmounts {
    static final int MAX_KEYS = 512;

    private ResourceAmounts() {}

    /**
     * Returns an unmodifiable map. Map.copyOf's iteration order is unspecified, so the insertion
     * order kept in seen does not carry into the result.
     */
    static Map<ResourceKey, Long> copy(Map<ResourceKey, Long> value) {
        if (value.size() > MAX_KEYS) {
            throw new IllegalArgumentException("Too many resource identities");
        }
        LinkedHashMap<ResourceKey, Long> seen = new LinkedHashMap<>();
        value.forEach((key, amount) -> {
            if (key == null || amount == null || amount <= 0) {
                throw new IllegalArgumentException("Resource amounts must be positive");
            }
            seen.put(key, amount);
        });
        return Map.copyOf(seen);
    }

    /**
     * Equal keys are summed with addExact, which throws ArithmeticException on overflow, and the
     * key limit is checked on the merged map. Example: {A:3} plus {A:4, B:1} gives {A:7, B:1}.
     */
    static Map<ResourceKey, Long> plus(Map<ResourceKey, Long> left, Map<ResourceKey, Long> right) {
        LinkedHashMap<ResourceKey, Long> result = new LinkedHashMap<>(left);
        right.forEach((key, amount) -> result.merge(key, amount, Math::addExact));
        return copy(result);
    }

    /**
     * Runs the checks plus would apply without building a map. It counts keys new to current and
     * throws on overflow; the addExact result is discarded. Example: a current map with 512 keys
     * plus an addition with one new key reaches 513 and throws.
     */
    static void checkAddition(Map<ResourceKey, Long> current, Map<ResourceKey, Long> addition) {
        if (addition.size() > MAX_KEYS) {
            throw new IllegalArgumentException("Too many resource identities");
        }
        int distinct = current.size();
        for (Map.Entry<ResourceKey, Long> entry : addition.entrySet()) {
            ResourceKey key = entry.getKey();
            Long amount = entry.getValue();
            if (key == null || amount == null || amount <= 0) {
                throw new IllegalArgumentException("Resource amounts must be positive");
            }
            Long existing = current.get(key);
            if (existing == null) {
                if (++distinct > MAX_KEYS) {
                    throw new IllegalArgumentException("Too many resource identities");
                }
            } else {
                Math.addExact(existing, amount);
            }
        }
    }

    /**
     * A key absent from the reservation counts as 0, so any amount for it fails. Keys that appear
     * only in the reservation are ignored.
     */
    static void within(Map<ResourceKey, Long> amounts, Map<ResourceKey, Long> reservation) {
        amounts.forEach((key, amount) -> {
            if (amount > reservation.getOrDefault(key, 0L)) {
                throw new IllegalArgumentException("Frozen result exceeds reservation");
            }
        });
    }

    /**
     * Each entry becomes a compound holding the key's own tag and a long amount, in the map's
     * iteration order.
     */
    static ListTag save(Map<ResourceKey, Long> amounts) {
        ListTag list = new ListTag();
        amounts.forEach((key, amount) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("key", key.save());
            entry.putLong("amount", amount);
            list.add(entry);
        });
        return list;
    }

    /**
     * Accepts an empty list or a list of compounds with at most MAX_KEYS entries. Any other shape
     * throws.
     */
    static Map<ResourceKey, Long> load(Tag value) {
        if (!(value instanceof ListTag list) || list.size() > MAX_KEYS
                || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid resource amount list");
        }
        LinkedHashMap<ResourceKey, Long> result = new LinkedHashMap<>();
        for (Tag raw : list) {
            CompoundTag entry = (CompoundTag) raw;
            ResourceAccountData.keys(entry, Set.of("key", "amount"));
            if (!entry.contains("key", Tag.TAG_COMPOUND)
                    || !entry.contains("amount", Tag.TAG_LONG)) {
                throw new IllegalArgumentException("Incomplete resource amount");
            }
            // A repeated key throws instead of being merged. The final copy rejects non-positive
            // amounts.
            if (result.putIfAbsent(ResourceKey.load(entry.getCompound("key")),
                    entry.getLong("amount")) != null) {
                throw new IllegalArgumentException("Duplicate resource identity");
            }
        }
        return copy(result);
    }
}
