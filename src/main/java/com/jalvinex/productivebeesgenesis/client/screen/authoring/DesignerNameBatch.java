/*
 * Accumulates one batch of localized bee name entries, identified by a token and generation pair
 * that matches compares against. The constructor fixes the expected entry count from the opening
 * metadata, add validates and stores each entry, and finish checks the closing metadata before
 * returning an immutable snapshot. Deleted entries are kept by id like the others and are also
 * recorded as retired, and the total serialized size is capped at 8 MiB.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

final class DesignerNameBatch {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private final UUID token;
    private final long generation;
    private final int count;
    private final Map<String, JsonObject> names = new HashMap<>();
    private final Set<String> retired = new HashSet<>();
    /**
     * Running total of the UTF-8 bytes of accepted entries, checked against MAX_BYTES.
     */
    private int bytes;

    DesignerNameBatch(UUID token, long generation, JsonObject metadata) {
        this.token = token;
        this.generation = generation;
        if (generation < 0 || !metadata.has("count") || !metadata.get("count").isJsonPrimitive()
                || !metadata.getAsJsonPrimitive("count").isNumber()) throw new IllegalArgumentException("Invalid bee name batch");
        // intValueExact throws ArithmeticException rather than IllegalArgumentException for a
        // fractional count such as 2.5 or one beyond int range.
        count = metadata.get("count").getAsBigDecimal().intValueExact();
        // Zero is allowed, which gives a batch that finish accepts with no entries.
        if (count < 0 || count > 4_096) throw new IllegalArgumentException("Bee name batch exceeds capacity");
    }

    boolean matches(UUID batchToken, long batchGeneration) {
        return token.equals(batchToken) && generation == batchGeneration;
    }

    long generation() { return generation; }

    /**
     * Every check runs before any field changes, so a rejected entry leaves the batch as it was;
     * entries beyond count are refused.
     */
    void add(JsonObject entry) {
        if (names.size() >= count || !entry.has("id") || !entry.get("id").isJsonPrimitive()
                || !entry.getAsJsonPrimitive("id").isString() || !entry.has("names")
                || !entry.get("names").isJsonObject()) throw new IllegalArgumentException("Invalid bee name entry");
        String id = entry.get("id").getAsString();
        ResourceLocation resource = ResourceLocation.parse(id);
        // The id must already be canonical: a namespace-less id such as bee parses to
        // minecraft:bee and fails the equality check.
        if (!id.equals(resource.toString()) || !resource.getPath().matches("[a-z0-9_.-]{1,96}") || names.containsKey(id))
            throw new IllegalArgumentException("Invalid or duplicate bee name identity");
        JsonObject localizations = entry.getAsJsonObject("names");
        if (localizations.size() > 64) throw new IllegalArgumentException("Too many bee name languages");
        for (Map.Entry<String, JsonElement> localization : localizations.entrySet()) {
            // Language keys look like en or en_us and allow only one suffix part, so zh_hans_cn is
            // refused.
            if (!localization.getKey().matches("[a-z]{2,3}(?:_[a-z0-9]{2,8})?") || !localization.getValue().isJsonPrimitive()
                    || !localization.getValue().getAsJsonPrimitive().isString())
                throw new IllegalArgumentException("Invalid bee name language or text");
            if (localization.getValue().getAsString().length() > 128
                    || localization.getValue().getAsString().contains("%"))
                throw new IllegalArgumentException("Invalid bee name length or format");
        }
        if (!entry.has("deleted") || !entry.get("deleted").isJsonPrimitive()
                || !entry.getAsJsonPrimitive("deleted").isBoolean()) throw new IllegalArgumentException("Invalid bee name lifecycle");
        int entryBytes = entry.toString().getBytes(StandardCharsets.UTF_8).length;
        // Written as a subtraction so the sum cannot overflow int. With 8,388,000 bytes used, 608
        // remain, so a 700-byte entry is refused.
        if (entryBytes > MAX_BYTES - bytes) throw new IllegalArgumentException("Bee names exceed byte budget");
        bytes += entryBytes;
        // Deleted entries are still stored with their names and are also listed in retired.
        names.put(id, localizations.deepCopy());
        if (entry.get("deleted").getAsBoolean()) retired.add(id);
    }

    /**
     * The closing metadata must repeat the same count and every expected entry must have arrived.
     * The returned map and set are immutable copies, but the JsonObjects inside are the stored
     * instances.
     */
    Snapshot finish(JsonObject metadata) {
        if (!metadata.has("count") || !metadata.get("count").isJsonPrimitive()
                || !metadata.getAsJsonPrimitive("count").isNumber()
                || metadata.get("count").getAsBigDecimal().intValueExact() != count
                || names.size() != count) throw new IllegalArgumentException("Incomplete bee name batch");
        return new Snapshot(Map.copyOf(names), Set.copyOf(retired));
    }

    record Snapshot(Map<String, JsonObject> names, Set<String> retired) {}
}
