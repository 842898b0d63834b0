// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an 8-bit integer NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    static final int SIZE = 9;
    private final byte data;

    ByteTag(byte data) {
        this.data = data;
    }

    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(byte data) {
        // Makes a new tag on each call, whereas the game returns one cached instance per byte
        // value.
        return new ByteTag(data);
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    static ByteTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(SIZE);
        return valueOf(input.readByte());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public int sizeInBytes() {
        return SIZE;
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }
}
