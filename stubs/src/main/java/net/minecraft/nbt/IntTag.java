// Stand-in for Minecraft's net.minecraft.nbt.IntTag: a 32-bit integer NBT value.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    static final int SIZE = 12;
    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    /**
     * Always a new tag in this stub; Minecraft reuses cached tags for small values.
     */
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    static IntTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(SIZE);
        return valueOf(input.readInt());
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public int sizeInBytes() {
        return SIZE;
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Number getAsNumber() {
        return data;
    }
}
