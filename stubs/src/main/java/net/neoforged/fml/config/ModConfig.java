// Stand-in for FML's net.neoforged.fml.config.ModConfig: one registered config file of a mod, with its type and spec.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.ModContainer;

import org.jetbrains.annotations.Nullable;

public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    volatile IConfigSpec.@Nullable ILoadedConfig loadedConfig;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    /** Null while not loaded. */
    public IConfigSpec.@Nullable ILoadedConfig getLoadedConfig() {
        return loadedConfig;
    }

    /** @throws IllegalStateException if the config is not loaded from a file */
    public Path getFullPath() {
        IConfigSpec.ILoadedConfig loaded = loadedConfig;
        if (loaded == null || loaded.path() == null) throw new IllegalStateException("Config " + fileName + " is not backed by a file");
        return loaded.path();
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
