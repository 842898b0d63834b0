// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag: an NBT list or array, usable as a java.util.List.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {}

    /** The type id of the elements (TAG_END for an empty untyped list). */
    public abstract byte getElementType();

    /** Replaces the element when its type fits; false otherwise. */
    public abstract boolean setTag(int index, Tag tag);

    /** Inserts the element when its type fits; false otherwise. */
    public abstract boolean addTag(int index, Tag tag);

    @Override
    public String toString() {
        return SnbtWriter.write(this);
    }
}
