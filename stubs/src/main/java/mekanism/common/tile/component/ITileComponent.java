// Stand-in for Mekanism's mekanism.common.tile.component.ITileComponent: a part of a Mekanism machine that ticks and saves with it, only the members this mod calls.
package mekanism.common.tile.component;

import mekanism.common.inventory.container.MekanismContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.component.DataComponentType;

import org.jetbrains.annotations.Nullable;

public interface ITileComponent {

    /** Runs once per server tick, after the machine's own update. */
    default void tickServer() {
    }

    void read(CompoundTag nbt, HolderLookup.Provider provider);

    void write(CompoundTag nbt, HolderLookup.Provider provider);

    /** The machine was removed from the world. */
    default void removed() {
    }

    default void trackForMainContainer(MekanismContainer container) {
    }

    /** Writes what the machine's item keeps when the machine is broken. */
    default void collectImplicitComponents(DataComponentMap.Builder builder) {
    }

    /** Reads back what {@link #collectImplicitComponents} wrote. */
    default void applyImplicitComponents(ImplicitComponents input) {
    }

    /** Read access to the components of the item the machine was placed from. */
    interface ImplicitComponents {
        @Nullable
        <T> T get(DataComponentType<T> type);
    }
}
