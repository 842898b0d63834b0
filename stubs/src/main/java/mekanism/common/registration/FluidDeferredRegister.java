// Stand-in for Mekanism's mekanism.common.registration.impl.FluidDeferredRegister: the fluids Mekanism registers, only the members this mod calls.
package mekanism.common.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.registries.DeferredHolder;

public class FluidDeferredRegister {

    private final String modid;
    private final List<DeferredHolder<Fluid, Fluid>> entries = new ArrayList<>();

    public FluidDeferredRegister(String modid) {
        this.modid = modid;
    }

    /** Registers a source fluid under {@code <modid>:<name>} (at once, into the fluid registry). */
    public DeferredHolder<Fluid, Fluid> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modid, name);
        Fluid fluid = Registry.register(BuiltInRegistries.FLUID, id, new Fluid());
        DeferredHolder<Fluid, Fluid> holder = new DeferredHolder<>(id, () -> fluid);
        entries.add(holder);
        return holder;
    }

    public List<DeferredHolder<Fluid, Fluid>> getFluidEntries() {
        return Collections.unmodifiableList(entries);
    }
}
