// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered on first use.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The registration order differs from Minecraft, which registers each flowing fluid before its
 * source.
 */
public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final Fluid WATER = register("water", new Fluid());
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false));
    public static final Fluid LAVA = register("lava", new Fluid());
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(false));

    private Fluids() {}

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
