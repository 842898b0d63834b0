/*
 * Keeps resource quantities as BigInteger values that are positive and at most 4096 decimal digits
 * long, and within long range for every kind except EMC. It also limits each map to 512 distinct
 * keys. Conversion helpers accept boxed integral numbers, merging helpers re-validate sums, and
 * checkAddition validates a batch without changing anything. For NBT, each map becomes a list of
 * key/amount compounds. Amounts up to Long.MAX_VALUE are stored as longs, and larger ones,
 * possible only for EMC, as decimal strings that read parses and validates again.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Canonical arbitrary-precision quantities bounded for persistence. */
public final class ResourceExactAmounts {
    /** Maximum number of base-ten digits of an exact amount. */
    public static final int MAX_DECIMAL_DIGITS = 4096;
    /**
     * Upper bound on distinct resource keys in one map, checked by copy, plusValidated,
     * checkAddition and load.
     */
    private static final int MAX_RESOURCE_KEYS = 512;
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * 10^4096 - 1, the largest number with 4096 decimal digits, so any valid amount fits the digit
     * budget.
     */
    public static final BigInteger MAX_VALUE = BigInteger.TEN.pow(MAX_DECIMAL_DIGITS).subtract(BigInteger.ONE);

    private ResourceExactAmounts() {}

    /**
     * Converts an integral boxed number into a BigInteger; a BigInteger is returned as is.
     * Floating-point and other Number types are rejected.
     */
    public static BigInteger number(Number value) {
        if (value instanceof BigInteger exact) return exact;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return BigInteger.valueOf(value.longValue());
        throw new IllegalArgumentException("Resource amount must be an exact integer");
    }

    /**
     * Accepts only a canonical positive decimal: no sign, no leading zero, and not zero itself.
     * "42" parses, while "0", "042" and "+5" throw. The length check runs before the regular
     * expression.
     */
    public static BigInteger parse(String value) {
        if (value.length() > MAX_DECIMAL_DIGITS || !value.matches("[1-9][0-9]*"))
            throw new IllegalArgumentException("Invalid exact resource amount");
        return new BigInteger(value);
    }

    /**
     * Amounts must be non-null, strictly positive and at most MAX_VALUE; anything else throws
     * IllegalArgumentException.
     */
    public static BigInteger validate(ResourceKey key, BigInteger amount) {
        if (amount == null || amount.signum() <= 0 || amount.compareTo(MAX_VALUE) > 0)
            throw new IllegalArgumentException("Resource amount exceeds its exact type or persistence budget");
        // For every kind except EMC, longValueExact throws ArithmeticException when the amount
        // exceeds long range, so only EMC can go beyond it.
        if (!ResourceTypes.EMC.equals(key)) amount.longValueExact();
        return amount;
    }

    /**
     * Passes each entry through number and validate and returns an unmodifiable copy. Null keys or
     * values, or more than 512 entries, are rejected.
     */
    public static Map<ResourceKey, BigInteger> copy(Map<ResourceKey, ? extends Number> source) {
        if (source.size() > MAX_RESOURCE_KEYS)
            throw new IllegalArgumentException("Too many resource identities");
        LinkedHashMap<ResourceKey, BigInteger> result = new LinkedHashMap<>();
        source.forEach((key, value) -> {
            if (key == null || value == null)
                throw new IllegalArgumentException("Missing resource identity or quantity");
            result.put(key, validate(key, number(value)));
        });
        return Map.copyOf(result);
    }

    public static Map<ResourceKey, BigInteger> plus(Map<ResourceKey, ? extends Number> left,
                                                     Map<ResourceKey, ? extends Number> right) {
        // Left is validated up front, then right's raw values are summed in. For example, {A:5}
        // plus {A:3, B:2} gives {A:8, B:2}. The final copy validates every sum and the key count.
        LinkedHashMap<ResourceKey, BigInteger> result = new LinkedHashMap<>(copy(left));
        right.forEach((key, value) -> result.merge(key, number(value), BigInteger::add));
        return copy(result);
    }


    /** Add already-bounded values while enforcing the identity limit. */
    static Map<ResourceKey, BigInteger> plusValidated(
            Map<ResourceKey, BigInteger> values, Map<ResourceKey, BigInteger> additions) {
        // Returns the same map instance when there is nothing to add.
        if (additions.isEmpty()) return values;
        LinkedHashMap<ResourceKey, BigInteger> result = new LinkedHashMap<>(values);
        for (var entry : additions.entrySet()) {
            ResourceKey key = entry.getKey();
            BigInteger old = result.get(key);
            // The key limit is checked only when a new key would be inserted, so adding to
            // existing keys still works at the limit.
            if (old == null && result.size() >= MAX_RESOURCE_KEYS)
                throw new IllegalArgumentException("Too many resource identities");
            BigInteger value = old == null ? entry.getValue() : old.add(entry.getValue());
            result.put(key, validate(key, value));
        }
        return Map.copyOf(result);
    }

    /**
     * Check a whole resource addition before mutating live state. It counts new identities
     * added in the same batch and rejects an otherwise valid entry once the identity limit is reached.
     */
    public static void checkAddition(Map<ResourceKey, BigInteger> current,
                                     Map<ResourceKey, ? extends Number> additions) {
        if (additions.size() > MAX_RESOURCE_KEYS)
            throw new IllegalArgumentException("Too many resource identities");
        // Counts new keys starting from the current map size. For example, with 511 keys present
        // and two new keys in the batch, the second brings the count to 513 and throws. An
        // addition to an existing key instead validates the combined sum.
        int identities = current.size();
        for (var entry : additions.entrySet()) {
            BigInteger addition = number(entry.getValue());
            validate(entry.getKey(), addition);
            BigInteger before = current.get(entry.getKey());
            if (before != null) {
                validate(entry.getKey(), before.add(addition));
                continue;
            }
            if (++identities > MAX_RESOURCE_KEYS)
                throw new IllegalArgumentException("Too many resource identities");
        }
    }

    /**
     * No result amount may exceed its limit. A key missing from the limit counts as zero, so any
     * entry for such a key fails.
     */
    public static void within(Map<ResourceKey, BigInteger> result, Map<ResourceKey, BigInteger> limit) {
        result.forEach((key, value) -> {
            if (value.compareTo(limit.getOrDefault(key, BigInteger.ZERO)) > 0)
                throw new IllegalArgumentException("Frozen result exceeds reservation");
        });
    }

    /**
     * Clamps each amount to Long.MAX_VALUE for consumers that need longs, so EMC above long range
     * reads as Long.MAX_VALUE.
     */
    public static Map<ResourceKey, Long> boundedView(Map<ResourceKey, BigInteger> exact) {
        LinkedHashMap<ResourceKey, Long> result = new LinkedHashMap<>();
        exact.forEach((key, value) -> result.put(key, value.min(LONG_MAX).longValueExact()));
        return Map.copyOf(result);
    }

    /**
     * Unlike boundedView, throws ArithmeticException instead of clamping when a value is beyond
     * long range.
     */
    public static Map<ResourceKey, Long> longExact(Map<ResourceKey, BigInteger> exact) {
        LinkedHashMap<ResourceKey, Long> result = new LinkedHashMap<>();
        exact.forEach((key, value) -> result.put(key, value.longValueExact()));
        return Map.copyOf(result);
    }

    /**
     * Writes one compound per entry holding the saved key and its amount, in the form chosen by
     * write.
     */
    public static ListTag save(Map<ResourceKey, BigInteger> values) {
        ListTag list = new ListTag();
        values.forEach((key, value) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("key", key.save());
            write(entry, "amount", key, value);
            list.add(entry);
        });
        return list;
    }

    /** Stores values up to Long.MAX_VALUE as longs and larger ones as decimal strings. */
    public static void write(CompoundTag tag, String name, ResourceKey key, BigInteger value) {
        // Validated before writing, so an out-of-range amount is never persisted.
        validate(key, value);
        if (value.compareTo(LONG_MAX) <= 0) tag.putLong(name, value.longValueExact());
        else tag.putString(name, value.toString());
    }

    public static BigInteger read(CompoundTag tag, String name, ResourceKey key) {
        // A long tag is accepted for any key, and validate still rejects a stored zero or negative
        // long.
        if (tag.contains(name, Tag.TAG_LONG)) return validate(key, BigInteger.valueOf(tag.getLong(name)));
        // String amounts are read only for EMC, which matches write storing a string only above
        // long range.
        if (ResourceTypes.EMC.equals(key) && tag.contains(name, Tag.TAG_STRING))
            return validate(key, parse(tag.getString(name)));
        throw new IllegalArgumentException("Invalid exact resource quantity");
    }

    /**
     * Rejects anything other than a list of compounds with at most 512 entries. Each entry is
     * checked against its two permitted field names and needs a compound key and a readable
     * amount. A repeated key throws.
     */
    public static Map<ResourceKey, BigInteger> load(Tag tag) {
        if (!(tag instanceof ListTag list) || list.size() > MAX_RESOURCE_KEYS
                || !list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)
            throw new IllegalArgumentException("Invalid resource amount list");
        LinkedHashMap<ResourceKey, BigInteger> result = new LinkedHashMap<>();
        for (Tag element : list) {
            CompoundTag entry = (CompoundTag) element;
            ResourceAccountData.keys(entry, Set.of("key", "amount"));
            if (!entry.contains("key", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Missing resource key");
            ResourceKey key = ResourceKey.load(entry.getCompound("key"));
            if (result.putIfAbsent(key, read(entry, "amount", key)) != null)
                throw new IllegalArgumentException("Duplicate resource identity");
        }
        // The final copy validates once more and returns an unmodifiable map.
        return copy(result);
    }
}
