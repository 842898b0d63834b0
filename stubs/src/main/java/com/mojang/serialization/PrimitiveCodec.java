// Part of the stand-in for DataFixerUpper's com.mojang.serialization.Codec: the shape of the primitive codecs (one plain value).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Objects;

interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(value -> Pair.of(value, ops.empty()));
    }

    @Override
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        T value = write(ops, input);
        // DataFixerUpper calls ops.mergeToPrimitive here; this fixed check ignores ops that
        // override it.
        if (Objects.equals(prefix, ops.empty())) return DataResult.success(value);
        return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
    }
}
