// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: component changes against an item's
// defaults (set values and removed types); saved as {"id": value, "!id": {}} and sent as counts, ids and values.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> builder = ops.mapBuilder();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.map.entrySet()) {
                DataComponentType type = entry.getKey();
                if (type.isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
                if (entry.getValue().isPresent()) builder.add(id.toString(), type.codecOrThrow().encodeStart(ops, entry.getValue().get()));
                else builder.add(REMOVED_PREFIX + id, ops.emptyMap());
            }
            return builder.build(prefix);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<MapLike<T>> map = ops.getMap(input);
            if (map.isError()) return DataResult.error(() -> "Components are not a map: " + input);
            Map<DataComponentType<?>, Optional<?>> values = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            map.getOrThrow().entries().forEach(entry -> {
                String key = ops.getStringValue(entry.getFirst()).result().orElse("");
                boolean removed = key.startsWith(REMOVED_PREFIX);
                ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                DataComponentType type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null || type.isTransient()) {
                    errors.add("Unknown component type: " + key);
                } else if (removed) {
                    values.put(type, Optional.empty());
                } else {
                    DataResult<?> value = type.codecOrThrow().parse(ops, entry.getSecond());
                    value.error().ifPresent(e -> errors.add(key + ": " + e.message()));
                    value.result().ifPresent(v -> values.put(type, Optional.of(v)));
                }
            });
            if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
            return DataResult.success(Pair.of(new DataComponentPatch(values), ops.empty()));
        }

        @Override
        public String toString() {
            return "DataComponentPatch";
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataComponentPatch decode(RegistryFriendlyByteBuf buffer) {
            int added = buffer.readVarInt();
            int removed = buffer.readVarInt();
            Map<DataComponentType<?>, Optional<?>> values = new LinkedHashMap<>();
            for (int i = 0; i < added; i++) {
                DataComponentType type = readType(buffer);
                StreamCodec codec = type.streamCodec();
                if (codec == null) throw new IllegalArgumentException("Component " + type + " is not synchronized");
                values.put(type, Optional.of(codec.decode(buffer)));
            }
            for (int i = 0; i < removed; i++) values.put(readType(buffer), Optional.empty());
            return new DataComponentPatch(values);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buffer, DataComponentPatch patch) {
            List<Map.Entry<DataComponentType<?>, Optional<?>>> added = new ArrayList<>();
            List<DataComponentType<?>> removed = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.map.entrySet()) {
                // Types without a stream codec are skipped when sending and rejected when reading.
                // In Minecraft every component type has a stream codec, because its builder
                // derives one from the codec or fails, so no entry is skipped there.
                if (entry.getKey().streamCodec() == null) continue;
                if (entry.getValue().isPresent()) added.add(entry);
                else removed.add(entry.getKey());
            }
            buffer.writeVarInt(added.size());
            buffer.writeVarInt(removed.size());
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : added) {
                writeType(buffer, entry.getKey());
                ((StreamCodec) entry.getKey().streamCodec()).encode(buffer, entry.getValue().get());
            }
            for (DataComponentType<?> type : removed) writeType(buffer, type);
        }

        // Types are read and written here as their ResourceLocation, whereas Minecraft sends each
        // type as its numeric id in the component type registry.
        private static DataComponentType<?> readType(RegistryFriendlyByteBuf buffer) {
            ResourceLocation id = buffer.readResourceLocation();
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) throw new IllegalArgumentException("Unknown component type " + id);
            return type;
        }

        private static void writeType(RegistryFriendlyByteBuf buffer, DataComponentType<?> type) {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null) throw new IllegalArgumentException("Unregistered component type " + type);
            buffer.writeResourceLocation(id);
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The change for the type: a value, empty for a removal, or null when the patch does not touch it. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(map);
        }
    }
}
