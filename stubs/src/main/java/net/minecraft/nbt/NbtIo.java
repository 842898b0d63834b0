// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: binary NBT (named root compound) to and from files and streams,
// plain or GZip-compressed, with reads charged to an NbtAccounter.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.jetbrains.annotations.Nullable;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        // Leaves the caller's stream open after reading, unlike Minecraft, which closes it once
        // the tag is read.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        return read(in, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        // Finishes the GZip data and flushes but leaves the caller's stream open, unlike
        // Minecraft, which closes it.
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        write(tag, out);
        out.flush();
        gzip.finish();
    }

    /** Reads an uncompressed file; null when the file does not exist. */
    public static @Nullable CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    /** Reads a named root tag, which must be a compound. */
    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        if (type == Tag.TAG_END) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        // A read failure leaves this stub as a plain IOException, where Minecraft wraps it in a
        // ReportedNbtException carrying a crash report.
        Tag tag = readPayload(type, input, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }

    /** Reads an unnamed tag (type byte and payload), as sent over the network; EndTag for "none". */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte type = input.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(type, input, accounter);
    }

    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    static Tag readPayload(byte type, DataInput input, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> ByteTag.read(input, accounter);
            case Tag.TAG_SHORT -> ShortTag.read(input, accounter);
            case Tag.TAG_INT -> IntTag.read(input, accounter);
            case Tag.TAG_LONG -> LongTag.read(input, accounter);
            case Tag.TAG_FLOAT -> FloatTag.read(input, accounter);
            case Tag.TAG_DOUBLE -> DoubleTag.read(input, accounter);
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.read(input, accounter);
            case Tag.TAG_STRING -> StringTag.read(input, accounter);
            case Tag.TAG_LIST -> ListTag.read(input, accounter);
            case Tag.TAG_COMPOUND -> CompoundTag.read(input, accounter);
            case Tag.TAG_INT_ARRAY -> IntArrayTag.read(input, accounter);
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.read(input, accounter);
            default -> throw new IOException("Invalid tag id: " + type);
        };
    }
}
