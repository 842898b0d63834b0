// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: the x/z of a 16x16 chunk column.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/**
 * Chunk column coordinates, packed into one long with x in the low half and z in the high half.
 */
public final class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long toLong() {
        return asLong(x, z);
    }

    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos other && x == other.x && z == other.z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toLong());
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
