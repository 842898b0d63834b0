/*
 * Copies the fluids held by crafting ingredients into the crafted item's fluid tanks and returns
 * whether every ingredient's fluid found room. transfer first installs a fresh fluid attachment on
 * the result and builds a handler over it. It then walks each source tank and hands that tank's
 * fluid to mergeIntoTank, which fills one target tank and returns what is left over.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import com.jalvinex.productivebeesgenesis.mek.ItemBlockMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.MekCentrifugeContainerRegistrar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.attachments.containers.ContainerType;
import mekanism.common.attachments.containers.fluid.AttachedFluids;
import mekanism.common.attachments.containers.fluid.ComponentBackedFluidHandler;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

final class MachineCraftingFluidTransfer {
    private MachineCraftingFluidTransfer() {}

    static boolean transfer(List<ItemStack> sources, ItemStack result) {
        // Mekanism centrifuge items get a tank list sized by the registrar's crafting tank count,
        // each tank starting EMPTY, in place of the default attachment.
        AttachedFluids resultFluids = ContainerType.FLUID.createNewAttachment(result);
        if (result.getItem() instanceof ItemBlockMekCentrifuge) {
            resultFluids = new AttachedFluids(
                new ArrayList<>(Collections.nCopies(
                    MekCentrifugeContainerRegistrar.getCraftingFluidTankCount((ItemBlockMekCentrifuge) result.getItem()),
                    FluidStack.EMPTY)));
        }
        // The component must be set before createHandler, so that the handler's tanks are backed
        // by this new attachment.
        result.set(ContainerType.FLUID.getComponentType(), resultFluids);
        ComponentBackedFluidHandler target = (ComponentBackedFluidHandler) ContainerType.FLUID.createHandler(result);
        List<IExtendedFluidTank> targetTanks = target.getContainers();

        for (ItemStack source : sources) {
            AttachedFluids sourceFluids = ContainerType.FLUID.getOrEmpty(source);
            List<FluidStack> fluids = sourceFluids.containers();
            for (int sourceTank = 0; sourceTank < fluids.size(); sourceTank++) {
                FluidStack remaining = fluids.get(sourceTank);
                if (remaining.isEmpty()) {
                    continue;
                }

                // Prefer the matching tank index, then spill into any other tank
                if (sourceTank < targetTanks.size()) {
                    remaining = mergeIntoTank(targetTanks.get(sourceTank), remaining);
                }
                for (int targetTank = 0; targetTank < targetTanks.size() && !remaining.isEmpty(); targetTank++) {
                    if (targetTank == sourceTank) {
                        continue;
                    }
                    remaining = mergeIntoTank(targetTanks.get(targetTank), remaining);
                }
                // Fluid still left after every tank has been tried makes the whole transfer report
                // false.
                if (!remaining.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tops up one tank with compatible fluid and returns the part it could not place: a 1000
     * capacity tank holding 600 water, given 700 water, ends at 1000 and returns 300. A tank
     * holding a different fluid, or a full tank, returns the input unchanged.
     */
    private static FluidStack mergeIntoTank(IExtendedFluidTank tank, FluidStack incoming) {
        FluidStack current = tank.getFluid();
        if (!current.isEmpty() && !FluidStack.isSameFluidSameComponents(current, incoming)) {
            return incoming;
        }
        int room = Math.max(0, tank.getCapacity() - current.getAmount());
        int moved = Math.min(room, incoming.getAmount());
        if (moved == 0) {
            return incoming;
        }
        tank.setStack(incoming.copyWithAmount(current.getAmount() + moved));
        return incoming.copyWithAmount(incoming.getAmount() - moved);
    }
}
