// Stand-in for JDTE's com.jdte.setup.JDTEConfig: JDTE's common settings, kept at their defaults (the host loads no
// JDTE config file), only the members this mod calls.
package com.jdte.setup;

import java.nio.file.Path;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public final class JDTEConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final Common COMMON = new Common(BUILDER);
    public static final ModConfigSpec SPEC = BUILDER.build();

    static {
        SPEC.acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public @Nullable Path path() {
                return null;
            }

            @Override
            public void save() {
            }
        }, Map.of());
    }

    private JDTEConfig() {}

    public static final class Common {
        /** Yield factor of a bio factory cycle that had its life fluid. */
        public final ModConfigSpec.DoubleValue bioFactoryLifeYieldMultiplier;

        Common(ModConfigSpec.Builder builder) {
            builder.push("bioFactory");
            bioFactoryLifeYieldMultiplier = builder.defineInRange("bioFactoryLifeYieldMultiplier", 1.5D, 1D, 100D);
            builder.pop();
        }
    }
}
