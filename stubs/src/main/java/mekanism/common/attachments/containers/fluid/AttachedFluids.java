// Stand-in for Mekanism's mekanism.common.attachments.containers.fluid.AttachedFluids: the tank contents stored on a machine item, only the members this mod calls.
package mekanism.common.attachments.containers.fluid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.serialization.Codec;

import net.neoforged.neoforge.fluids.FluidStack;

public record AttachedFluids(List<FluidStack> containers) {

    public static final AttachedFluids EMPTY = new AttachedFluids(List.of());
    public static final Codec<AttachedFluids> CODEC = FluidStack.OPTIONAL_CODEC.listOf().xmap(AttachedFluids::new, AttachedFluids::containers);

    public AttachedFluids {
        List<FluidStack> copies = new ArrayList<>(containers.size());
        for (FluidStack stack : containers) {
            copies.add(stack == null ? FluidStack.EMPTY : stack.copy());
        }
        containers = Collections.unmodifiableList(copies);
    }

    /** A copy with one tank replaced. */
    public AttachedFluids with(int index, FluidStack stack) {
        List<FluidStack> copies = new ArrayList<>(containers);
        copies.set(index, stack);
        return new AttachedFluids(copies);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AttachedFluids other) || other.containers.size() != containers.size()) {
            return false;
        }
        for (int i = 0; i < containers.size(); i++) {
            if (!FluidStack.matches(containers.get(i), other.containers.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (FluidStack stack : containers) {
            hash = 31 * hash + FluidStack.hashFluidAndComponents(stack) + stack.getAmount();
        }
        return hash;
    }
}
