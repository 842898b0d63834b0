// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: a 64-bit floating point NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    static final int SIZE = 16;
    private final double data;

    DoubleTag(double data) {
        this.data = data;
    }

    /**
     * valueOf makes a new tag on every call in this stub, unlike Minecraft, which hands back one
     * shared tag for 0.0.
     */
    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    static DoubleTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(SIZE);
        return valueOf(input.readDouble());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeDouble(data);
    }

    @Override
    public int sizeInBytes() {
        return SIZE;
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public long getAsLong() {
        return (long) Math.floor(data);
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public short getAsShort() {
        return (short) ((int) Math.floor(data) & 0xFFFF);
    }

    @Override
    public byte getAsByte() {
        return (byte) ((int) Math.floor(data) & 0xFF);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }
}
