// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<? extends Number> data) {
        this.data = new long[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i).longValue();
    }

    static LongArrayTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(24);
        int length = input.readInt();
        if (length < 0) throw new NbtException("Negative array length " + length);
        accounter.accountBytes(8, length);
        long[] data = new long[length];
        for (int i = 0; i < length; i++) data[i] = input.readLong();
        return new LongArrayTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) output.writeLong(value);
    }

    @Override
    public int sizeInBytes() {
        return 24 + 8 * data.length;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] next = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(next, index, next, index + 1, data.length - index);
        next[index] = tag.getAsLong();
        data = next;
    }

    @Override
    public LongTag remove(int index) {
        long old = data[index];
        long[] next = new long[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return LongTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        data[index] = number.getAsLong();
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!(tag instanceof NumericTag number)) return false;
        add(index, LongTag.valueOf(number.getAsLong()));
        return true;
    }

    @Override
    public byte getElementType() {
        return TAG_LONG;
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
