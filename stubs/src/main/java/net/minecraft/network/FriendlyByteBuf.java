// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with reader and writer
// positions and the game's wire encodings (VarInt/VarLong, UTF-8 strings, UUID, NBT, block positions, enums...).
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class FriendlyByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;
    public static final int DEFAULT_NBT_QUOTA = 2097152;

    /** The bytes and positions; wrappers of the same buffer share them. */
    private static final class Storage {
        byte[] data;
        int readerIndex;
        int writerIndex;

        Storage(byte[] data, int writerIndex) {
            this.data = data;
            this.writerIndex = writerIndex;
        }
    }

    private final Storage storage;

    public FriendlyByteBuf() {
        this.storage = new Storage(new byte[64], 0);
    }

    /** A buffer to read the given bytes. */
    public FriendlyByteBuf(byte[] bytes) {
        this.storage = new Storage(bytes.clone(), bytes.length);
    }

    /** A view of the same bytes and positions as the source. */
    public FriendlyByteBuf(FriendlyByteBuf source) {
        this.storage = source.storage;
    }

    // ---- positions ----

    public int readerIndex() {
        return storage.readerIndex;
    }

    public FriendlyByteBuf readerIndex(int index) {
        if (index < 0 || index > storage.writerIndex) throw new IndexOutOfBoundsException("readerIndex: " + index);
        storage.readerIndex = index;
        return this;
    }

    public int writerIndex() {
        return storage.writerIndex;
    }

    public FriendlyByteBuf writerIndex(int index) {
        if (index < storage.readerIndex) throw new IndexOutOfBoundsException("writerIndex: " + index);
        // Grows the array when index passes its length, whereas Netty's writerIndex(int) throws
        // IndexOutOfBoundsException past the current capacity.
        ensure(index - storage.writerIndex);
        storage.writerIndex = index;
        return this;
    }

    public int readableBytes() {
        return storage.writerIndex - storage.readerIndex;
    }

    public boolean isReadable() {
        return readableBytes() > 0;
    }

    public boolean isReadable(int size) {
        return readableBytes() >= size;
    }

    public FriendlyByteBuf clear() {
        storage.readerIndex = 0;
        storage.writerIndex = 0;
        return this;
    }

    /** The readable bytes, copied. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(storage.data, storage.readerIndex, storage.writerIndex);
    }

    private void ensure(int extra) {
        int needed = storage.writerIndex + extra;
        if (needed > storage.data.length) storage.data = Arrays.copyOf(storage.data, Math.max(needed, storage.data.length * 2));
    }

    private void need(int size) {
        if (size < 0 || readableBytes() < size) {
            throw new IndexOutOfBoundsException("readerIndex(" + storage.readerIndex + ") + length(" + size
                    + ") exceeds writerIndex(" + storage.writerIndex + ")");
        }
    }

    // ---- raw bytes and fixed-size numbers ----

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        storage.data[storage.writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        need(1);
        return storage.data[storage.readerIndex++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public short readShort() {
        return (short) ((readByte() & 0xFF) << 8 | readByte() & 0xFF);
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeInt(int value) {
        writeShort(value >> 16);
        return writeShort(value);
    }

    public int readInt() {
        return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        return writeBytes(bytes, 0, bytes.length);
    }

    public FriendlyByteBuf writeBytes(byte[] bytes, int offset, int length) {
        ensure(length);
        System.arraycopy(bytes, offset, storage.data, storage.writerIndex, length);
        storage.writerIndex += length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        need(target.length);
        System.arraycopy(storage.data, storage.readerIndex, target, 0, target.length);
        storage.readerIndex += target.length;
        return this;
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf skipBytes(int length) {
        need(length);
        storage.readerIndex += length;
        return this;
    }

    // ---- variable-length numbers ----

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0L) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    // ---- structured values ----

    public FriendlyByteBuf writeUtf(String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Failures here are IllegalArgumentException, whereas the game's string writer throws
        // Netty's EncoderException with the same messages.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Here IllegalArgumentException is thrown, also for a negative length. The game throws
        // DecoderException and reports a negative length with its own message.
        if (length > maxLength * 3 || length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        String text = new String(readBytes(length), StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() {
        return readByteArray(readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // Here a negative length also fails this check. The game tests only the upper bound and
        // throws DecoderException rather than IllegalArgumentException.
        if (length > maxLength || length < 0) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        }
        return readBytes(length);
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        return writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // Range-checked here, whereas the game indexes the constants directly, so a bad ordinal
        // raises ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " ordinal " + ordinal);
        return values[ordinal];
    }

    /** Writes an unnamed tag (type byte and payload); null writes the end marker. */
    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            // The game wraps this in Netty's EncoderException.
            throw new UncheckedIOException(e);
        }
        return writeBytes(bytes.toByteArray());
    }

    /** Reads a compound (null when none was written), within the default quota. */
    public @Nullable CompoundTag readNbt() {
        Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag == null || tag instanceof CompoundTag) return (CompoundTag) tag;
        // The game throws DecoderException here.
        throw new IllegalArgumentException("Not a compound tag: " + tag);
    }

    /** Reads an unnamed tag charged to the accounter; null when the end marker was written. */
    public @Nullable Tag readNbt(NbtAccounter accounter) {
        ByteArrayInputStream bytes = new ByteArrayInputStream(storage.data, storage.readerIndex, readableBytes());
        int before = bytes.available();
        Tag tag;
        try {
            tag = NbtIo.readAnyTag(new DataInputStream(bytes), accounter);
            // The reader index moves only after a whole tag is read, so a failed read leaves it
            // unchanged. The game reads through the buffer itself, advancing as it goes, and wraps
            // IOException in EncoderException.
            storage.readerIndex += before - bytes.available();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read NBT: " + e.getMessage(), e);
        }
        return tag instanceof EndTag ? null : tag;
    }

    public <T> void writeCollection(Collection<T> collection, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(collection.size());
        for (T element : collection) encoder.encode(this, element);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int size = readVarInt();
        // Capacity is capped at 65536 here, whereas the game allocates the list with the received
        // size as its capacity.
        List<T> list = new ArrayList<>(Math.min(size, 65536));
        for (int i = 0; i < size; i++) list.add(decoder.decode(this));
        return list;
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) collection.add(decoder.decode(this));
        return collection;
    }

    public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keyEncoder,
                                StreamEncoder<? super FriendlyByteBuf, V> valueEncoder) {
        writeVarInt(map.size());
        map.forEach((key, value) -> {
            keyEncoder.encode(this, key);
            valueEncoder.encode(this, value);
        });
    }

    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> keyDecoder, StreamDecoder<? super FriendlyByteBuf, V> valueDecoder) {
        int size = readVarInt();
        // Keeps wire order, whereas the game builds a HashMap sized to the count, whose iteration
        // order follows hashing.
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) map.put(keyDecoder.decode(this), valueDecoder.decode(this));
        return map;
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> encoder.encode(this, v));
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? Optional.of(decoder.decode(this)) : Optional.empty();
    }

    public <T> void writeNullable(@Nullable T value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value != null);
        if (value != null) encoder.encode(this, value);
    }

    public <T> @Nullable T readNullable(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? decoder.decode(this) : null;
    }
}
