// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isSource() {
        return fluid.isSource(this);
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }
}
