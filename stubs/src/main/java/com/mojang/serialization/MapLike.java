// Stand-in for DataFixerUpper's com.mojang.serialization.MapLike: read access to a serialized map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;

public interface MapLike<T> {
    @Nullable T get(T key);

    @Nullable T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forEntries(List<Pair<T, T>> entries, DynamicOps<T> ops) {
        List<Pair<T, T>> copy = new ArrayList<>(entries);
        return new MapLike<>() {
            @Override
            public @Nullable T get(T key) {
                for (Pair<T, T> entry : copy) if (entry.getFirst().equals(key)) return entry.getSecond();
                return null;
            }

            @Override
            public @Nullable T get(String key) {
                return get(ops.createString(key));
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return copy.stream();
            }

            @Override
            public String toString() {
                return "MapLike" + copy;
            }
        };
    }
}
