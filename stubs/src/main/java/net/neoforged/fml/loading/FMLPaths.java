// Stand-in for FML's net.neoforged.fml.loading.FMLPaths: the game directory and the folders inside it. The game
// directory is the working directory unless the host sets another with loadAbsolutePaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets the game directory every path is resolved against. */
    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    public Path relative() {
        return Path.of(relative);
    }
}
