// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partialValue) {
        return new Error<>(message, Optional.ofNullable(partialValue));
    }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> resultOrPartial();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    DataResult<R> setPartial(R partial);

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) onError.accept(e.message());
        return resultOrPartial();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw exceptionSupplier.apply(((Error<R>) this).message());
    }

    default R getPartialOrThrow() {
        return resultOrPartial().orElseThrow(() -> new IllegalStateException(((Error<R>) this).message()));
    }

    default DataResult<R> promotePartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue().<DataResult<R>>map(DataResult::success).orElse(this);
        }
        return this;
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (this instanceof Success<R> s) consumer.accept(s.value());
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (this instanceof Error<R> e) consumer.accept(e);
        return this;
    }

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return flatMap(a -> second.map(b -> function.apply(a, b)));
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.of(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> resultOrPartial() {
            return Optional.of(value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value);
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(R partial) {
            return this;
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    /**
     * Errors here carry only a message and an optional partial value; DataFixerUpper's results
     * also carry a Lifecycle, which this stub does not track.
     */
    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> resultOrPartial() {
            return partialValue;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> next = function.apply(partialValue.get());
            return switch (next) {
                case Success<T> s -> new Error<>(messageSupplier, Optional.of(s.value()));
                case Error<T> e -> new Error<>(() -> message() + "; " + e.message(), e.partialValue());
            };
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue);
        }

        @Override
        public DataResult<R> setPartial(R partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial));
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(v -> ": " + v).orElse("") + "]";
        }
    }
}
