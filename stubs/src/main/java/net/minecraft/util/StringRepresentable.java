// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: a value with a stable serialized name (enums).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes an enum constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        Map<String, E> byName = new HashMap<>();
        for (E value : values.get()) byName.put(value.getSerializedName(), value);
        return Codec.STRING.comapFlatMap(name -> {
            E value = byName.get(name);
            return value != null ? DataResult.success(value) : DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
