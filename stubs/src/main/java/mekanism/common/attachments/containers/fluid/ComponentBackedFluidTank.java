// Stand-in for Mekanism's mekanism.common.attachments.containers.fluid.ComponentBackedFluidTank: one fluid tank stored on a machine item, only the members this mod calls.
package mekanism.common.attachments.containers.fluid;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.registries.MekanismDataComponents;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class ComponentBackedFluidTank implements IExtendedFluidTank {

    static AttachedFluids attached(ItemStack stack) {
        return stack.getOrDefault(MekanismDataComponents.ATTACHED_FLUIDS, AttachedFluids.EMPTY);
    }

    private final ItemStack attachedTo;
    private final int index;
    @Nullable
    private final IExtendedFluidTank template;

    public ComponentBackedFluidTank(ItemStack attachedTo, int index, @Nullable IExtendedFluidTank template) {
        this.attachedTo = attachedTo;
        this.index = index;
        this.template = template;
    }

    @Override
    public FluidStack getFluid() {
        AttachedFluids fluids = attached(attachedTo);
        return index < fluids.containers().size() ? fluids.containers().get(index) : FluidStack.EMPTY;
    }

    @Override
    public void setStack(FluidStack stack) {
        setStackUnchecked(stack);
    }

    @Override
    public void setStackUnchecked(FluidStack stack) {
        AttachedFluids fluids = attached(attachedTo);
        if (fluids.containers().size() <= index) {
            List<FluidStack> grown = new ArrayList<>(fluids.containers());
            while (grown.size() <= index) {
                grown.add(FluidStack.EMPTY);
            }
            fluids = new AttachedFluids(grown);
        }
        attachedTo.set(MekanismDataComponents.ATTACHED_FLUIDS, fluids.with(index, stack == null ? FluidStack.EMPTY : stack));
    }

    /** The template tank's capacity; unlimited without one. */
    @Override
    public int getCapacity() {
        return template == null ? Integer.MAX_VALUE : template.getCapacity();
    }

    @Override
    public boolean isFluidValid(FluidStack stack) {
        return template == null || template.isFluidValid(stack);
    }

    @Override
    public void onContentsChanged() {
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        if (!isEmpty()) {
            nbt.put("stored", getFluid().save(provider));
        }
        return nbt;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag nbt) {
        setStack(nbt.contains("stored") ? FluidStack.parseOptional(provider, nbt.getCompound("stored")) : FluidStack.EMPTY);
    }
}
