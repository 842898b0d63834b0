/*
 * Immutable identity for a resource, made of a namespaced kind, a version of at least 1 and an NBT
 * payload of at most 1024 bytes. The payload is copied on the way in and on the way out, so
 * outside tags cannot change a key. Equality and hashing use all three parts. Factory methods
 * build fixed kinds under the productivebeesgenesis namespace. save and load round-trip the kind,
 * version and payload fields. The serialized size is computed once and cached for package code.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** Typed, versioned, immutable resource identity. */
public final class ResourceKey {
    public static final int MAX_PAYLOAD_BYTES = 1024;

    private final ResourceLocation kind;
    private final int version;
    private final CompoundTag payload;
    /**
     * Size of save() computed once in the constructor and exposed only within the package.
     */
    private final int savedSize;

    public ResourceKey(ResourceLocation kind, int version, CompoundTag payload) {
        this.kind = Objects.requireNonNull(kind);
        // Rejects a version below 1, kind text over 256 characters, or a payload over
        // MAX_PAYLOAD_BYTES; a null kind or payload throws NullPointerException instead.
        if (version < 1 || kind.toString().length() > 256 || Objects.requireNonNull(payload).sizeInBytes()
                > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid resource identity version or payload size");
        }
        this.version = version;
        this.payload = payload.copy();
        // Must come after the fields are assigned, since save() reads them.
        this.savedSize = save().sizeInBytes();
    }

    public static ResourceKey chemical(ResourceLocation chemical) {
        CompoundTag payload = new CompoundTag();
        payload.putString("id", Objects.requireNonNull(chemical).toString());
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:chemical"), 1, payload);
    }

    public static ResourceKey energy() {
        CompoundTag payload = new CompoundTag();
        payload.putString("energy_type", "FE");
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:energy"), 1, payload);
    }

    public static ResourceKey source() {
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:source"), 1, new CompoundTag());
    }

    public static ResourceKey soul() {
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:soul"), 1, new CompoundTag());
    }

    public static ResourceKey air() {
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:air"), 1, new CompoundTag());
    }

    public static ResourceKey emc() {
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:emc"), 1, new CompoundTag());
    }

    public static ResourceKey experience() {
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:experience"), 1,
                new CompoundTag());
    }

    /**
     * Only the two listed tiers are accepted; any other string, or null, is rejected before a
     * payload is built.
     */
    public static ResourceKey lightning(String tier) {
        if (!"high_voltage".equals(tier) && !"extreme_high_voltage".equals(tier)) {
            throw new IllegalArgumentException("Unsupported lightning tier");
        }
        CompoundTag payload = new CompoundTag();
        payload.putString("tier", tier);
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:lightning"), 1, payload);
    }

    /**
     * The data tag is copied into the payload, and the whole payload still counts toward the
     * 1024-byte limit, so large data makes the constructor throw.
     */
    public static ResourceKey aeKey(ResourceLocation type, ResourceLocation id, CompoundTag data) {
        CompoundTag payload = new CompoundTag();
        payload.putString("type", Objects.requireNonNull(type).toString());
        payload.putString("id", Objects.requireNonNull(id).toString());
        payload.put("data", Objects.requireNonNull(data).copy());
        return new ResourceKey(ResourceLocation.parse("productivebeesgenesis:ae_key"), 1, payload);
    }

    public ResourceLocation kind() {
        return kind;
    }

    public int version() {
        return version;
    }

    /**
     * Returns a copy, so a caller's edits cannot change this key's equality or hash.
     */
    public CompoundTag payload() {
        return payload.copy();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("kind", kind.toString());
        tag.putInt("version", version);
        tag.put("payload", payload.copy());
        return tag;
    }

    int savedSize() {
        return savedSize;
    }

    public static ResourceKey load(CompoundTag tag) {
        ResourceAccountData.keys(tag, Set.of("kind", "version", "payload"));
        // Each field must be present with its exact tag type. Malformed kind text then fails
        // inside ResourceLocation.parse, and size or version limits fail in the constructor.
        if (!tag.contains("kind", Tag.TAG_STRING)
                || !tag.contains("version", Tag.TAG_INT)
                || !tag.contains("payload", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Incomplete resource identity");
        }
        return new ResourceKey(ResourceLocation.parse(tag.getString("kind")),
                tag.getInt("version"), tag.getCompound("payload"));
    }

    @Override
    public boolean equals(Object object) {
        // Payloads are compared by tag content, so two keys built separately from equal data are
        // equal.
        return object instanceof ResourceKey other
                && version == other.version
                && kind.equals(other.kind)
                && payload.equals(other.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, version, payload);
    }

    @Override
    public String toString() {
        // Produces text such as productivebeesgenesis:soul@1{} for an empty payload.
        return kind + "@" + version + payload;
    }
}
