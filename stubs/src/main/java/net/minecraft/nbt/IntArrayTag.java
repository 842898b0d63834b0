// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an NBT array of ints (also the form of a UUID).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<? extends Number> data) {
        this.data = new int[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i).intValue();
    }

    static IntArrayTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = input.readInt();
        if (length < 0) throw new NbtException("Negative array length " + length);
        accounter.accountBytes(4, length);
        int[] data = new int[length];
        for (int i = 0; i < length; i++) data[i] = input.readInt();
        return new IntArrayTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int value : data) output.writeInt(value);
    }

    @Override
    public int sizeInBytes() {
        return 24 + 4 * data.length;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(next, index, next, index + 1, data.length - index);
        next[index] = tag.getAsInt();
        data = next;
    }

    @Override
    public IntTag remove(int index) {
        int old = data[index];
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return IntTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        data[index] = number.getAsInt();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        add(index, IntTag.valueOf(number.getAsInt()));
        return true;
    }

    @Override
    public byte getElementType() {
        return TAG_INT;
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
