// Stand-in for Mekanism's mekanism.common.registries.MekanismFluids: the fluid forms of Mekanism's chemicals, only the members this mod calls.
package mekanism.common.registries;

import mekanism.api.MekanismAPI;
import mekanism.common.registration.FluidDeferredRegister;

import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class MekanismFluids {

    /**
     * Each call below registers one fluid at class load; Mekanism's deferred register also makes
     * flowing fluid, fluid type, block and bucket.
     */
    public static final FluidDeferredRegister FLUIDS = new FluidDeferredRegister(MekanismAPI.MEKANISM_MODID);

    public static final DeferredHolder<Fluid, Fluid> HYDROGEN = FLUIDS.register("hydrogen");
    public static final DeferredHolder<Fluid, Fluid> OXYGEN = FLUIDS.register("oxygen");
    public static final DeferredHolder<Fluid, Fluid> CHLORINE = FLUIDS.register("chlorine");
    public static final DeferredHolder<Fluid, Fluid> SULFUR_DIOXIDE = FLUIDS.register("sulfur_dioxide");
    public static final DeferredHolder<Fluid, Fluid> ETHENE = FLUIDS.register("ethene");
    public static final DeferredHolder<Fluid, Fluid> BRINE = FLUIDS.register("brine");
    public static final DeferredHolder<Fluid, Fluid> LITHIUM = FLUIDS.register("lithium");
    public static final DeferredHolder<Fluid, Fluid> SODIUM = FLUIDS.register("sodium");
    public static final DeferredHolder<Fluid, Fluid> STEAM = FLUIDS.register("steam");

    private MekanismFluids() {
    }
}
