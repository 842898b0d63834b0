// Stand-in for FML's net.neoforged.fml.ModList: which mods the loader loaded. Besides this mod, its required dependencies
// (from its neoforge.mods.toml; the stand-ins ship them) and the stand-in mods named in the system property `host.mods` (comma-separated ids, each optionally `id@version`, e.g. `ae2,jdte@0.6.1.0`) count as
// installed, as if their jars were in the mods folder.
package net.neoforged.fml;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.neoforged.bus.api.BusBuilder;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Set<String> installed = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    void addInstalled(String modId) {
        installed.add(modId);
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        ModContainer loaded = mods.get(modId);
        if (loaded != null) return Optional.of(loaded);
        if (installed.contains(modId)) return Optional.of(new ModContainer(modId, BusBuilder.builder().build(), modId, "0.0NONE"));
        for (String entry : System.getProperty("host.mods", "").split(",")) {
            String[] parts = entry.trim().split("@", 2);
            if (parts[0].equals(modId)) {
                return Optional.of(new ModContainer(modId, BusBuilder.builder().build(), modId, parts.length > 1 ? parts[1] : "0.0NONE"));
            }
        }
        return Optional.empty();
    }

    public int size() {
        return mods.size();
    }
}
