// Stand-in for AE2's appeng.api.stacks.AEKey: an immutable, hashable identity of one kind of resource in an ME network, only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    public abstract AEKeyType getType();

    /** Registry id of what this key stands for (the item or fluid id, for example). */
    public abstract ResourceLocation getId();

    /** The object the key wraps without its components (the Item, the Fluid...). */
    public abstract Object getPrimaryKey();

    /** The key's data without its type; {@link AEKeyType#loadKeyFromTag} reads it back into an equal key. */
    public abstract CompoundTag toTag(HolderLookup.Provider registries);

    public abstract Component getDisplayName();

    public String getModId() {
        return getId().getNamespace();
    }

    @Override
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return getType().getId() + "/" + getId();
    }
}
