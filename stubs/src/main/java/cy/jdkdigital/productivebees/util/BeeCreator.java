// Stand-in for the bee mod's cy.jdkdigital.productivebees.util.BeeCreator: builds a bee's data tag from its definition file, only the members this mod calls.
package cy.jdkdigital.productivebees.util;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class BeeCreator {
    private BeeCreator() {}

    /**
     * The definition's entries as tag entries (objects as compounds, arrays as lists, whole numbers
     * as ints or longs, other numbers as doubles, booleans as bytes), plus "id" naming the bee.
     * Throws IllegalArgumentException for a null entry or an array mixing element kinds.
     */
    public static CompoundTag create(ResourceLocation id, JsonObject json) {
        CompoundTag tag = compound(json);
        tag.putString("id", id.toString());
        return tag;
    }

    private static CompoundTag compound(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            tag.put(entry.getKey(), convert(entry.getValue(), entry.getKey()));
        }
        return tag;
    }

    private static Tag convert(JsonElement value, String key) {
        if (value.isJsonObject()) return compound(value.getAsJsonObject());
        if (value.isJsonArray()) return list(value.getAsJsonArray(), key);
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) return ByteTag.valueOf(primitive.getAsBoolean());
            if (primitive.isString()) return StringTag.valueOf(primitive.getAsString());
            double number = primitive.getAsDouble();
            if (number == Math.rint(number) && !primitive.getAsString().contains(".") && !primitive.getAsString().contains("e")
                    && !primitive.getAsString().contains("E")) {
                long whole = primitive.getAsLong();
                return whole == (int) whole ? IntTag.valueOf((int) whole) : LongTag.valueOf(whole);
            }
            return DoubleTag.valueOf(number);
        }
        throw new IllegalArgumentException("Null value in bee definition: " + key);
    }

    private static ListTag list(JsonArray array, String key) {
        ListTag list = new ListTag();
        for (JsonElement element : array) {
            Tag tag = convert(element, key);
            if (!list.isEmpty() && list.getElementType() != tag.getId()) {
                throw new IllegalArgumentException("Mixed list in bee definition: " + key);
            }
            list.add(tag);
        }
        return list;
    }
}
