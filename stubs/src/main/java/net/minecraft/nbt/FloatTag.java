// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a 32-bit floating point NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    static final int SIZE = 12;
    private final float data;

    FloatTag(float data) {
        this.data = data;
    }

    /**
     * valueOf makes a new tag on every call in this stub, unlike Minecraft, which hands back one
     * shared tag for 0.0F.
     */
    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    static FloatTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(SIZE);
        return valueOf(input.readFloat());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public int sizeInBytes() {
        return SIZE;
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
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
