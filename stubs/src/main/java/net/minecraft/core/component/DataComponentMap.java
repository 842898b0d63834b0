// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: a read-only set of typed component values.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> @Nullable T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    static Builder builder() {
        return new Builder();
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value == null) values.remove(type);
            else values.put(type, value);
            return this;
        }

        public Builder addAll(DataComponentMap map) {
            for (DataComponentType<?> type : map.keySet()) values.put(type, map.get(type));
            return this;
        }

        public DataComponentMap build() {
            return values.isEmpty() ? EMPTY : new Simple(values);
        }
    }

    /** A fixed map of values; equal when the values are equal. */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> values;

        Simple(Map<DataComponentType<?>, Object> values) {
            this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> @Nullable T get(DataComponentType<? extends T> type) {
            return (T) values.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Simple other && values.equals(other.values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
