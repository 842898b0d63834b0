// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: how a fluid is drawn on the client, only the members this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public interface IClientFluidTypeExtensions {
    /** What a fluid without registered client extensions uses: no texture and no tint. */
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /** The headless client registers no fluid client extensions, so every fluid gets the default. */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return DEFAULT;
    }

    @Nullable
    default ResourceLocation getStillTexture() {
        return null;
    }

    @Nullable
    default ResourceLocation getStillTexture(FluidStack stack) {
        return getStillTexture();
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }
}
