// Stand-in for FML's net.neoforged.fml.loading.moddiscovery.ModFileInfo: a mod file found for this launch, only the
// members this mod calls.
package net.neoforged.fml.loading.moddiscovery;

public final class ModFileInfo {
    private final String modId;

    public ModFileInfo(String modId) {
        this.modId = modId;
    }

    @Override
    public String toString() {
        return "ModFileInfo[" + modId + "]";
    }
}
