// Stand-in for Mekanism's mekanism.common.attachments.containers.fluid.ComponentBackedFluidHandler: the fluid tanks stored on a machine item, read and written through its data component, only the members this mod calls.
package mekanism.common.attachments.containers.fluid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.api.fluid.IExtendedFluidTank;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ComponentBackedFluidHandler {

    private final List<IExtendedFluidTank> tanks;

    /**
     * @param templates the machine's own tanks, giving each stored tank its capacity and validity;
     *                  stored tanks beyond them take the last template's capacity
     */
    public ComponentBackedFluidHandler(ItemStack stack, List<IExtendedFluidTank> templates) {
        int count = ComponentBackedFluidTank.attached(stack).containers().size();
        List<IExtendedFluidTank> made = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            IExtendedFluidTank template = templates.isEmpty() ? null : templates.get(Math.min(i, templates.size() - 1));
            made.add(new ComponentBackedFluidTank(stack, i, template));
        }
        this.tanks = Collections.unmodifiableList(made);
    }

    public List<IExtendedFluidTank> getContainers() {
        return tanks;
    }

    public List<IExtendedFluidTank> getFluidTanks(@Nullable Direction side) {
        return tanks;
    }

    public int getTanks() {
        return tanks.size();
    }
}
