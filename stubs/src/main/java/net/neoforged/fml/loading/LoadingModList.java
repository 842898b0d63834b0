// Stand-in for FML's net.neoforged.fml.loading.LoadingModList: the mod files found for this launch, known before any
// mod is constructed (mixin config plugins ask it whether an optional mod is installed). Here the installed mods are
// those ModList counts as installed (the host.mods stand-in mods and the mods' required dependencies).
package net.neoforged.fml.loading;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private LoadingModList() {}

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** The file of the installed mod with this id, or null when it is not installed. */
    public @Nullable ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo(modId) : null;
    }
}
