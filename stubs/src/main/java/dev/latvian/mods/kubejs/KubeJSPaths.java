// Stand-in for KubeJS's dev.latvian.mods.kubejs.KubeJSPaths: KubeJS's folders under the game directory, only the members this mod calls.
package dev.latvian.mods.kubejs;

import java.nio.file.Path;
import net.minecraft.server.packs.PackType;

public final class KubeJSPaths {
    private KubeJSPaths() {
    }

    private static final Path DIRECTORY = Path.of("kubejs");
    private static final Path ASSETS = DIRECTORY.resolve("assets");
    private static final Path DATA = DIRECTORY.resolve("data");

    /** The folder of the loose files of a pack type: kubejs/assets or kubejs/data. */
    public static Path get(PackType type) {
        return type == PackType.CLIENT_RESOURCES ? ASSETS : DATA;
    }
}
