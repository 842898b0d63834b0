// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags (numbers keep their NBT type,
// lists of numbers become arrays when asked for).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.getAsByte());
            case ShortTag s -> outOps.createShort(s.getAsShort());
            case IntTag i -> outOps.createInt(i.getAsInt());
            case LongTag l -> outOps.createLong(l.getAsLong());
            case FloatTag f -> outOps.createFloat(f.getAsFloat());
            case DoubleTag d -> outOps.createDouble(d.getAsDouble());
            case ByteArrayTag array -> outOps.createByteList(ByteBuffer.wrap(array.getAsByteArray()));
            case StringTag s -> outOps.createString(s.getAsString());
            case ListTag list -> convertList(outOps, list);
            case CompoundTag compound -> convertMap(outOps, compound);
            case IntArrayTag array -> outOps.createIntList(IntStream.of(array.getAsIntArray()));
            case LongArrayTag array -> outOps.createLongList(LongStream.of(array.getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number i) {
        // Keeps the number's own NBT type here (an Integer gives an IntTag, any unlisted Number a
        // DoubleTag), where Minecraft's NbtOps turns every number into a DoubleTag.
        return switch (i) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer n -> IntTag.valueOf(n);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(i.doubleValue());
        };
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        return mergeToList(list, List.of(value));
    }

    @Override
    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (!(list instanceof CollectionTag<?>) && list != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        }
        List<Tag> all = new ArrayList<>();
        if (list instanceof CollectionTag<?> collection) all.addAll(collection);
        all.addAll(values);
        return DataResult.success(createList(all.stream()));
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag name)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        result.put(name.getAsString(), value);
        return DataResult.success(result);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.entries().entrySet().stream()
                .map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return compound.get(key.getAsString());
            }

            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return compound.entries().entrySet().stream().map(e -> Pair.of(StringTag.valueOf(e.getKey()), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(p -> result.put(p.getFirst().getAsString(), p.getSecond()));
        return result;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag result = new CompoundTag();
        map.forEach((key, value) -> result.put(key.getAsString(), value));
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list && list.getElementType() == Tag.TAG_COMPOUND) {
            return DataResult.success(list.stream().map(NbtOps::unwrap));
        }
        if (input instanceof CollectionTag<?> collection) return DataResult.success(collection.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list: " + input);
    }

    /**
     * A list of tags: all bytes, ints or longs become the matching array tag, a mixed list wraps its elements in
     * compounds under the empty key, anything else is a ListTag.
     */
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        if (elements.isEmpty()) return new ListTag();
        byte type = elements.getFirst().getId();
        boolean mixed = elements.stream().anyMatch(t -> t.getId() != type);
        if (!mixed) {
            switch (type) {
                case Tag.TAG_BYTE -> {
                    byte[] values = new byte[elements.size()];
                    for (int i = 0; i < values.length; i++) values[i] = ((ByteTag) elements.get(i)).getAsByte();
                    return new ByteArrayTag(values);
                }
                case Tag.TAG_INT -> {
                    return new IntArrayTag(elements.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
                }
                case Tag.TAG_LONG -> {
                    return new LongArrayTag(elements.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
                }
                default -> {
                }
            }
        }
        ListTag list = new ListTag();
        for (Tag element : elements) {
            // A compound in a mixed list goes in as it is even when it holds only the empty key,
            // so unwrap will later strip it; Minecraft wraps such compounds as well.
            if (mixed && !(element instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", element);
                list.add(wrapper);
            } else {
                list.add(element);
            }
        }
        return list;
    }

    /** A compound holding only the empty key is a wrapped element of a mixed list. */
    private static Tag unwrap(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1) {
            Tag wrapped = compound.get("");
            if (wrapped != null) return wrapped;
        }
        return tag;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag array ? DataResult.success(ByteBuffer.wrap(array.getAsByteArray()))
                : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] bytes = new byte[input.limit()];
        copy.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag array ? DataResult.success(IntStream.of(array.getAsIntArray()))
                : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag array ? DataResult.success(LongStream.of(array.getAsLongArray()))
                : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag result = compound.copy();
            result.remove(key);
            return result;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
