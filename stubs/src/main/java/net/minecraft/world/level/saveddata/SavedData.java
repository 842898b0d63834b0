// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: world data kept in its own file under data/,
// written when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(SavedData.class);
    private boolean dirty;

    /** Writes this data into the tag and returns it. */
    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** When dirty, writes {"data": ..., "DataVersion": ...} compressed to the file and clears the flag. */
    public void save(File file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        root.put("data", save(new CompoundTag(), registries));
        NbtUtils.addCurrentDataVersion(root);
        try {
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            NbtIo.writeCompressed(root, file.toPath());
        } catch (IOException e) {
            LOGGER.error("Could not save data {}", this, e);
        }
        setDirty(false);
    }

    /** How to make new data and how to read it back from its file's "data" compound. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
