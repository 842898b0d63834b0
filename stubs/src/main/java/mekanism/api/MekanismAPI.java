// Stand-in for Mekanism's mekanism.api.MekanismAPI: the mod id and the chemical registry, only the members this mod calls.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MekanismAPI {

    public static final String MEKANISM_MODID = "mekanism";

    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(rl("chemical"));

    /** Every chemical, keyed by id; {@code mekanism:empty} is the empty chemical and the default for unknown ids. */
    public static final Registry<Chemical> CHEMICAL_REGISTRY = BuiltInRegistries.registerDefaulted(CHEMICAL_REGISTRY_NAME, "mekanism:empty");

    public static final Chemical EMPTY_CHEMICAL = Registry.register(CHEMICAL_REGISTRY, rl("empty"), Chemical.createEmpty());

    static {
        // A few of Mekanism's own chemicals, so worlds and recipes can name them.
        Registry.register(CHEMICAL_REGISTRY, rl("hydrogen"), new Chemical(0xFFFFFF));
        Registry.register(CHEMICAL_REGISTRY, rl("oxygen"), new Chemical(0x6CE2FF));
        Registry.register(CHEMICAL_REGISTRY, rl("water_vapor"), new Chemical(0xC9D7E5));
        Registry.register(CHEMICAL_REGISTRY, rl("steam"), new Chemical(0xC2C2C2));
        Registry.register(CHEMICAL_REGISTRY, rl("chlorine"), new Chemical(0xCFE800));
        Registry.register(CHEMICAL_REGISTRY, rl("sulfur_dioxide"), new Chemical(0xA99D90));
        Registry.register(CHEMICAL_REGISTRY, rl("ethene"), new Chemical(0xEACCF9));
        Registry.register(CHEMICAL_REGISTRY, rl("brine"), new Chemical(0xFEEF9C));
        Registry.register(CHEMICAL_REGISTRY, rl("lithium"), new Chemical(0xEBA400));
        Registry.register(CHEMICAL_REGISTRY, rl("sodium"), new Chemical(0xE9FEF4));
    }

    private MekanismAPI() {
    }

    public static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, path);
    }
}
