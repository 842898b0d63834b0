// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: typed config values with defaults, ranges, validators and comments.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private final List<Entry> sections = new ArrayList<>();
    private volatile @Nullable ILoadedConfig loaded;

    private ModConfigSpec() {}

    public boolean isLoaded() {
        return loaded != null;
    }

    /** Writes the current values to the loaded config's file; does nothing for a config without a file. */
    public void save() {
        ILoadedConfig config = loaded;
        if (config == null) throw new IllegalStateException("Cannot save config value before config is loaded");
        if (config.path() != null) config.save();
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config, Map<String, Object> fileValues) {
        if (config != null) {
            for (ConfigValue<?> value : values) value.load(fileValues.get(String.join(".", value.path)));
        }
        loaded = config;
    }

    @Override
    public List<Entry> entries() {
        List<Entry> entries = new ArrayList<>(sections);
        for (ConfigValue<?> value : values) entries.add(new Entry(value.path, value.spec.comment, value.value));
        return entries;
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        private final List<String> current = new ArrayList<>();
        private List<String> comment = List.of();

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public Builder push(String path) {
            current.add(path);
            spec.sections.add(new Entry(List.copyOf(current), comment, null));
            comment = List.of();
            return this;
        }

        public Builder pop() {
            current.removeLast();
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(spec, path(path), new ValueSpec(comment(), defaultValue, type::isInstance, null)),
                    raw -> type.isInstance(raw) ? raw : null);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            ValueSpec valueSpec = new ValueSpec(comment(), defaultValue, Boolean.class::isInstance, null);
            return add(new BooleanValue(spec, path(path), valueSpec), raw -> raw instanceof Boolean b ? b : null);
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> allowed) {
            List<? extends T> options = List.copyOf(allowed);
            return add(new ConfigValue<>(spec, path(path), new ValueSpec(comment(), defaultValue, options::contains, null)), raw -> raw);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(new IntValue(spec, path(path), new ValueSpec(comment(), defaultValue, range::test, range)),
                    raw -> raw instanceof Long l && l == l.intValue() ? l.intValue() : null);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            Range<Long> range = new Range<>(Long.class, min, max);
            return add(new LongValue(spec, path(path), new ValueSpec(comment(), defaultValue, range::test, range)),
                    raw -> raw instanceof Long l ? l : null);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(new DoubleValue(spec, path(path), new ValueSpec(comment(), defaultValue, range::test, range)),
                    raw -> raw instanceof Number n ? n.doubleValue() : null);
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            Class<E> type = defaultValue.getDeclaringClass();
            return add(new EnumValue<>(spec, path(path), new ValueSpec(comment(), defaultValue, type::isInstance, null)), raw -> {
                if (!(raw instanceof String name)) return null;
                for (E constant : type.getEnumConstants()) if (constant.name().equalsIgnoreCase(name.strip())) return constant;
                return null;
            });
        }

        /** An empty list is valid; each element must pass elementValidator. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Predicate<Object> test = raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(spec, path(path), new ValueSpec(comment(), List.copyOf(defaultValue), test, null)),
                    raw -> raw instanceof List<?> list ? List.copyOf(list) : null);
        }

        public ModConfigSpec build() {
            return spec;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(current);
            path.add(key);
            return List.copyOf(path);
        }

        private List<String> comment() {
            List<String> lines = comment;
            comment = List.of();
            return lines;
        }

        private <V extends ConfigValue<?>> V add(V value, Function<Object, ?> fromFile) {
            value.fromFile = fromFile;
            spec.values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final ModConfigSpec owner;
        private final List<String> path;
        private final ValueSpec spec;
        Function<Object, ?> fromFile;
        private volatile Object value;

        ConfigValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            this.owner = owner;
            this.path = path;
            this.spec = spec;
            this.value = spec.getDefault();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get() {
            if (!owner.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return (T) value;
        }

        /** Changes the value in memory; save() writes it to the file. */
        public void set(T value) {
            this.value = value;
        }

        public void save() {
            owner.save();
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) spec.getDefault();
        }

        public ValueSpec getSpec() {
            return spec;
        }

        public List<String> getPath() {
            return path;
        }

        private void load(@Nullable Object raw) {
            Object converted = raw == null ? null : fromFile.apply(raw);
            value = converted != null && spec.test(converted) ? converted : spec.getDefault();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            super(owner, path, spec);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            super(owner, path, spec);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            super(owner, path, spec);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            super(owner, path, spec);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(ModConfigSpec owner, List<String> path, ValueSpec spec) {
            super(owner, path, spec);
        }
    }

    public static class ValueSpec {
        private final List<String> comment;
        private final Object defaultValue;
        private final Predicate<Object> validator;
        private final @Nullable Range<?> range;

        ValueSpec(List<String> comment, Object defaultValue, Predicate<Object> validator, @Nullable Range<?> range) {
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.range = range;
        }

        public Object getDefault() {
            return defaultValue;
        }

        /** True when the value has the right type and passes the range or validator. */
        public boolean test(@Nullable Object value) {
            return value != null && validator.test(value);
        }

        /** Null for values defined without a range. */
        public @Nullable Range<?> getRange() {
            return range;
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<? extends V> type;
        private final V min;
        private final V max;

        Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public boolean test(Object value) {
            if (!type.isInstance(value)) return false;
            V v = type.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s ~ %s", min, max);
        }
    }
}
