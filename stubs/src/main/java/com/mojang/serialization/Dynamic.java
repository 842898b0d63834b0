// Stand-in for DataFixerUpper's com.mojang.serialization.Dynamic: a serialized value together with its ops.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        // This stub always calls convertTo, even when outOps is this value's own ops, whereas
        // DataFixerUpper returns the value as is in that case.
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public <U> U cast(DynamicOps<U> outOps) {
        return ops.convertTo(outOps, value);
    }

    public <A> DataResult<A> read(Decoder<? extends A> decoder) {
        return decoder.parse(ops, value).map(a -> a);
    }

    public DataResult<Dynamic<T>> get(String key) {
        // This gives a DataResult here, while DataFixerUpper's Dynamic.get gives an
        // OptionalDynamic.
        return ops.get(value, key).map(v -> new Dynamic<>(ops, v));
    }

    public String asString(String defaultValue) {
        return ops.getStringValue(value).result().orElse(defaultValue);
    }

    public int asInt(int defaultValue) {
        return ops.getNumberValue(value, defaultValue).intValue();
    }

    public long asLong(long defaultValue) {
        return ops.getNumberValue(value, defaultValue).longValue();
    }

    public boolean asBoolean(boolean defaultValue) {
        return ops.getBooleanValue(value).result().orElse(defaultValue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> other && ops == other.ops && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        return "Dynamic[" + value + "]";
    }
}
