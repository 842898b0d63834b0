package com.jalvinex.productivebeesgenesis.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Moves a world's single legacy server config into the three per-spec files before the server
 * configs load. Each new file starts as a copy of the legacy one: a spec reads the keys it owns
 * and drops the rest when it writes the file back. Existing new files are never overwritten.
 */
public final class ServerConfigMigrationService {
    public static final String LEGACY_FILE = "productivebeesgenesis-server.toml";

    private ServerConfigMigrationService() {}

    public static void prepareForServer(MinecraftServer server) {
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        Path legacy = directory.resolve(LEGACY_FILE);
        if (!Files.isRegularFile(legacy)) return;
        try {
            for (String name : ModConfig.serverFileNames()) {
                Path target = directory.resolve(name);
                if (!Files.exists(target)) Files.copy(legacy, target);
            }
            // The legacy file is kept beside the new ones so the migration runs only once.
            Files.move(legacy, directory.resolve(LEGACY_FILE + ".migrated"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Server config migration failed in " + directory, e);
        }
    }
}
