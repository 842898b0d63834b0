// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: a state property over enum
// values, written by their serialized names.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * Accepts values that share a serialized name, unlike Minecraft, which throws on them; getValue
 * then returns the first match.
 */
public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        if (values.isEmpty()) throw new IllegalArgumentException("Property " + name + " has no values");
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> create(String name, Class<T> type, List<T> values) {
        return new EnumProperty<>(name, type, values);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        return value.getSerializedName();
    }

    @Override
    public Optional<T> getValue(String name) {
        return values.stream().filter(value -> value.getSerializedName().equals(name)).findFirst();
    }
}
