// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: UUIDs as int-array tags and the data-version stamp.
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    /** The data version of the game this stand-in plays (1.21.1). */
    public static final int CURRENT_DATA_VERSION = 3955;

    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4, but found " + tag);
        }
        int[] data = array.getAsIntArray();
        return new UUID((long) data[0] << 32 | data[1] & 0xFFFFFFFFL, (long) data[2] << 32 | data[3] & 0xFFFFFFFFL);
    }

    /** Stamps the tag with the running game's data version under "DataVersion". */
    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        return addDataVersion(tag, CURRENT_DATA_VERSION);
    }

    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt("DataVersion", version);
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int defaultVersion) {
        return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : defaultVersion;
    }
}
