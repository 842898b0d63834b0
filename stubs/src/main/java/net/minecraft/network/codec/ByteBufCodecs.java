// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: the stream codecs of plain values, NBT,
// JSON-style codecs and collections.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    public static final StreamCodec<FriendlyByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), FriendlyByteBuf::readShort);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> LONG = StreamCodec.of(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    public static final StreamCodec<FriendlyByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    public static final StreamCodec<FriendlyByteBuf, Tag> TAG = tagCodec(FriendlyByteBuf.DEFAULT_NBT_QUOTA);
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(tag -> {
        if (tag instanceof CompoundTag compound) return compound;
        // Minecraft throws Netty's DecoderException for a tag that is not a compound, while this
        // stub throws IllegalArgumentException.
        throw new IllegalArgumentException("Not a compound tag: " + tag);
    }, tag -> tag);
    /**
     * Minecraft reads the trusted compound tag with no size quota, while this stub reuses
     * COMPOUND_TAG and so keeps its default quota.
     */
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;

    private ByteBufCodecs() {}

    public static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buffer, value) -> buffer.writeUtf(value, maxLength), buffer -> buffer.readUtf(maxLength));
    }

    public static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((buffer, value) -> {
            // Minecraft throws Netty's EncoderException for an oversized array, while this stub
            // throws IllegalArgumentException.
            if (value.length > maxLength) throw new IllegalArgumentException("ByteArray with size " + value.length + " is bigger than allowed " + maxLength);
            buffer.writeByteArray(value);
        }, buffer -> buffer.readByteArray(maxLength));
    }

    /** Tags within a byte quota; a missing tag ("none") is an error. */
    public static StreamCodec<FriendlyByteBuf, Tag> tagCodec(long quota) {
        return StreamCodec.of(FriendlyByteBuf::writeNbt, buffer -> {
            Tag tag = buffer.readNbt(NbtAccounter.create(quota));
            // A missing tag is a DecoderException in Minecraft and an IllegalArgumentException in
            // this stub.
            if (tag == null) throw new IllegalArgumentException("Expected non-null compound tag");
            return tag;
        });
    }

    /** A codec's value sent as NBT. */
    public static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        // Minecraft wraps these codec failures in DecoderException and EncoderException, not
        // IllegalArgumentException as this stub does.
        return TAG.map(tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(message -> new IllegalArgumentException("Failed to decode: " + message + " " + tag)),
                value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(message -> new IllegalArgumentException("Failed to encode: " + message + " " + value)));
    }

    public static <T> StreamCodec<FriendlyByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        // Minecraft decodes the trusted form without a size quota, while this stub treats it the
        // same as fromCodec, so the default quota still applies.
        return fromCodec(codec);
    }

    /** A codec's value sent as NBT, encoded with the buffer's registries. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                Tag tag = TAG.decode(buffer);
                RegistryOps<Tag> ops = buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                return codec.parse(ops, tag).getOrThrow(message -> new IllegalArgumentException("Failed to decode: " + message + " " + tag));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                RegistryOps<Tag> ops = buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                TAG.encode(buffer, codec.encodeStart(ops, value).getOrThrow(message -> new IllegalArgumentException("Failed to encode: " + message + " " + value)));
            }
        };
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buffer, v));
        }, buffer -> buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty());
    }

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    public static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buffer, value) -> {
            // When a count is over maxSize, Minecraft throws Netty's EncoderException on writing
            // and DecoderException on reading, while this stub throws IllegalArgumentException in
            // both cases.
            if (value.size() > maxSize) throw new IllegalArgumentException(value.size() + " elements exceeded max size of: " + maxSize);
            buffer.writeVarInt(value.size());
            for (V element : value) codec.encode(buffer, element);
        }, buffer -> {
            int size = buffer.readVarInt();
            if (size > maxSize || size < 0) throw new IllegalArgumentException(size + " elements exceeded max size of: " + maxSize);
            C collection = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) collection.add(codec.decode(buffer));
            return collection;
        });
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    public static <B extends FriendlyByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buffer, value) -> {
            buffer.writeVarInt(value.size());
            value.forEach((k, v) -> {
                keyCodec.encode(buffer, k);
                valueCodec.encode(buffer, v);
            });
        }, buffer -> {
            int size = buffer.readVarInt();
            M map = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                K key = keyCodec.decode(buffer);
                map.put(key, valueCodec.decode(buffer));
            }
            return map;
        });
    }

    /** A registry entry sent by its id, looked up in the buffer's registries. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                // This stub reads the entry's ResourceLocation, and encode writes it, while
                // Minecraft's registry codec sends the entry's numeric registry id as a VarInt, so
                // the bytes differ.
                ResourceLocation id = buffer.readResourceLocation();
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                return registry.getOptional(id).orElseThrow(() -> new IllegalArgumentException("Unknown " + registryKey.location() + " entry " + id));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                ResourceLocation id = registry.getKey(value);
                if (id == null) throw new IllegalArgumentException("Can't find id for '" + value + "' in registry " + registryKey.location());
                buffer.writeResourceLocation(id);
            }
        };
    }
}
