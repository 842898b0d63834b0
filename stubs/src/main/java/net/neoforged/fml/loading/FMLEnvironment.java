// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: the side the loader was started for.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
