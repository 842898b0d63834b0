// Stand-in for NeoForge's net.neoforged.neoforge.attachment.IAttachmentSerializer: writes an attachment value to a tag and reads it back.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import org.jetbrains.annotations.Nullable;

public interface IAttachmentSerializer<S extends Tag, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    /** Null means the value is not saved. */
    @Nullable
    S write(T attachment, HolderLookup.Provider provider);
}
