// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: a codec for some fields of a map (a record's fields).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public String toString() {
                return "UnitCodec[" + value.get() + "]";
            }
        };
    }

    /** This map codec as a codec of whole maps. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // This stub always encodes through ops.mapBuilder(), while DataFixerUpper picks a
                // compressed builder when ops.compressMaps() is true, as for JsonOps.COMPRESSED.
                return self.encode(input, ops, ops.mapBuilder()).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                    Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return prefix.withErrorsFrom(a);
                return self.encode(a.getOrThrow(), ops, prefix);
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    public MapCodec<A> stable() {
        // This stub returns the codec unchanged, while DataFixerUpper wraps it so that its results
        // are marked with Lifecycle.stable().
        return this;
    }
}
