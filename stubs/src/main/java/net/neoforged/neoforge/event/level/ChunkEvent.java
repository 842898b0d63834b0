// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent: a chunk of a level was loaded or is being unloaded.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** Posted after a chunk (and its block entities) has been loaded into the level. */
    public static class Load extends ChunkEvent {
        private final boolean newChunk;

        public Load(ChunkAccess chunk, LevelAccessor level, boolean newChunk) {
            super(chunk, level);
            this.newChunk = newChunk;
        }

        /** Whether the chunk was generated just now rather than read from disk. */
        public boolean isNewChunk() {
            return newChunk;
        }
    }

    /** Posted before a chunk is removed from the level. */
    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
