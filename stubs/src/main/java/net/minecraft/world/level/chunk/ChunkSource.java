// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: the chunks a level has loaded.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    /** The chunk at chunk coordinates x/z, made on demand when {@code load} is set; null when not loaded. */
    @Nullable
    public abstract LevelChunk getChunk(int x, int z, boolean load);

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, false) != null;
    }
}
