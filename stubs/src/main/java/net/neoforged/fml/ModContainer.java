// Stand-in for FML's net.neoforged.fml.ModContainer: one loaded mod, its id, its description, its event bus and its configs.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * This class is concrete and built from an id, display name and version string, unlike FML's
 * abstract container, which the loader gives its IModInfo.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final IModInfo modInfo;

    /** A mod with no description beyond its id (version 0.0NONE, as FML reports a missing one). */
    public ModContainer(String modId, IEventBus eventBus) {
        this(modId, eventBus, modId, "0.0NONE");
    }

    public ModContainer(String modId, IEventBus eventBus, String displayName, String version) {
        this.modId = modId;
        this.eventBus = eventBus;
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.registerConfig(type, spec, this, fileName);
    }
}
