// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a kind of fluid, compared by identity.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final boolean source;
    private final FluidState defaultState;

    /** A source fluid. */
    public Fluid() {
        this(true);
    }

    protected Fluid(boolean source) {
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    /** Whether the state is a source (still) block of this fluid rather than a flowing one. */
    public boolean isSource(FluidState state) {
        return source && state.getType() == this;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(this).is(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
