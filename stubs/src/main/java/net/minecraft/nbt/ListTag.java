// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an NBT list whose elements share one type; typed getters
// give a neutral value (0, "", an empty tag) for a missing index or another type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    static ListTag read(DataInput input, NbtAccounter accounter) throws IOException {
        accounter.pushDepth();
        try {
            // Charges 32 bytes for the list itself, and sizeInBytes below counts the same 32,
            // where Minecraft charges 37.
            accounter.accountBytes(32);
            byte type = input.readByte();
            int length = input.readInt();
            if (type == TAG_END && length > 0) throw new NbtException("Missing type on ListTag");
            if (length < 0) throw new NbtException("Negative list length " + length);
            accounter.accountBytes(4, length);
            List<Tag> list = new ArrayList<>(Math.min(length, 1024));
            for (int i = 0; i < length; i++) list.add(NbtIo.readPayload(type, input, accounter));
            return new ListTag(list, type);
        } finally {
            accounter.popDepth();
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte elementType = list.isEmpty() ? TAG_END : list.getFirst().getId();
        output.writeByte(elementType);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override
    public int sizeInBytes() {
        int size = 32 + 4 * list.size();
        for (Tag tag : list) size += tag.sizeInBytes();
        return size;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public byte getElementType() {
        return type;
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!setTag(index, tag)) throw mismatch(tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        if (!addTag(index, tag)) throw mismatch(tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.set(index, tag);
        return true;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (!accepts(tag)) return false;
        list.add(index, tag);
        return true;
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) {
            type = tag.getId();
            return true;
        }
        return type == tag.getId();
    }

    private UnsupportedOperationException mismatch(Tag tag) {
        return new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag tag ? tag : new ListTag();
    }

    public short getShort(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ShortTag tag ? tag.getAsShort() : 0;
    }

    public int getInt(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntTag tag ? tag.getAsInt() : 0;
    }

    public long getLong(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongTag tag ? tag.getAsLong() : 0L;
    }

    public int[] getIntArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof LongArrayTag tag ? tag.getAsLongArray() : new long[0];
    }

    public double getDouble(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof DoubleTag tag ? tag.getAsDouble() : 0D;
    }

    public float getFloat(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof FloatTag tag ? tag.getAsFloat() : 0F;
    }

    /** The text of the element: a string's value, any other tag's SNBT; "" for a missing index. */
    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy, type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
