// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a config's definition, filled from a file and written back.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface IConfigSpec {
    /**
     * Takes the values read from a file, keyed by dotted path; missing, mistyped or invalid values
     * fall back to their defaults. A null config unloads the spec.
     */
    void acceptConfig(@Nullable ILoadedConfig config, Map<String, Object> values);

    /** Sections (value null) and values in definition order, with their comments, for writing. */
    List<Entry> entries();

    record Entry(List<String> path, List<String> comment, @Nullable Object value) {}

    /** A loaded config; path is null when it is not backed by a file. */
    interface ILoadedConfig {
        @Nullable Path path();

        void save();
    }
}
