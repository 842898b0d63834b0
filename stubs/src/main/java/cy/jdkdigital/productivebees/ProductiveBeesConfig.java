// Stand-in for the bee mod's cy.jdkdigital.productivebees.ProductiveBeesConfig: the bee mod's server settings, only the members this mod calls.
package cy.jdkdigital.productivebees;

import java.nio.file.Path;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public final class ProductiveBeesConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final General GENERAL = new General(BUILDER);
    public static final Upgrades UPGRADES = new Upgrades(BUILDER);
    public static final ModConfigSpec CONFIG = BUILDER.build();

    static {
        // The bee mod is not loaded from a config file here, so its settings keep their defaults.
        CONFIG.acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public @Nullable Path path() {
                return null;
            }

            @Override
            public void save() {
            }
        }, Map.of());
    }

    private ProductiveBeesConfig() {}

    public static final class General {
        /** Energy a powered centrifuge uses per tick. */
        public final ModConfigSpec.IntValue centrifugePowerUse;
        /** Ticks a centrifuge recipe takes when the recipe sets no positive "processingTime". */
        public final ModConfigSpec.IntValue centrifugeProcessingTime;

        General(ModConfigSpec.Builder builder) {
            builder.push("General");
            centrifugePowerUse = builder.defineInRange("centrifugePowerUse", 10, 1, Integer.MAX_VALUE);
            centrifugeProcessingTime = builder.defineInRange("centrifugeProcessingTime", 300, 1, Integer.MAX_VALUE);
            builder.pop();
        }
    }

    public static final class Upgrades {
        public final ModConfigSpec.DoubleValue productivityMultiplier;
        public final ModConfigSpec.DoubleValue productivityMultiplier2;
        public final ModConfigSpec.DoubleValue productivityMultiplier3;
        public final ModConfigSpec.DoubleValue productivityMultiplier4;
        /** Chance added per stability upgrade (plus one base step) in a centrifuge. */
        public final ModConfigSpec.DoubleValue stabilityChanceIncrease;

        Upgrades(ModConfigSpec.Builder builder) {
            builder.push("Upgrades");
            productivityMultiplier = builder.defineInRange("productivityMultiplier", 0.25D, 0D, 10D);
            productivityMultiplier2 = builder.defineInRange("productivityMultiplier2", 0.5D, 0D, 10D);
            productivityMultiplier3 = builder.defineInRange("productivityMultiplier3", 1D, 0D, 10D);
            productivityMultiplier4 = builder.defineInRange("productivityMultiplier4", 2D, 0D, 10D);
            stabilityChanceIncrease = builder.defineInRange("stabilityChanceIncrease", 0.2D, 0D, 1D);
            builder.pop();
        }
    }
}
