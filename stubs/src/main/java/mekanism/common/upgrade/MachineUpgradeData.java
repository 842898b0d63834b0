// Stand-in for Mekanism's mekanism.common.upgrade.MachineUpgradeData: the state of a processing machine carried over a tier upgrade, only the members this mod calls.
package mekanism.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.energy.IEnergyContainer;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.interfaces.IRedstoneControl.RedstoneControl;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Copies are taken when the data is made: the old machine can go away afterwards.
 */
public class MachineUpgradeData implements IUpgradeData {

    public final boolean redstone;
    public final RedstoneControl controlType;
    public final long energy;
    public final int[] progress;
    public final boolean sorting;
    public final ItemStack energySlot;
    public final List<ItemStack> inputStacks;
    public final List<ItemStack> outputStacks;
    /** The components' saved state; each component writes under its own key. */
    public final CompoundTag components;

    public MachineUpgradeData(HolderLookup.Provider provider, boolean redstone, RedstoneControl controlType, IEnergyContainer energyContainer,
            int[] progress, IInventorySlot energySlot, List<? extends IInventorySlot> inputSlots, List<? extends IInventorySlot> outputSlots,
            boolean sorting, List<ITileComponent> components) {
        this.redstone = redstone;
        this.controlType = controlType;
        this.energy = energyContainer.getEnergy();
        this.progress = progress.clone();
        this.sorting = sorting;
        this.energySlot = energySlot == null ? ItemStack.EMPTY : energySlot.getStack().copy();
        this.inputStacks = copy(inputSlots);
        this.outputStacks = copy(outputSlots);
        this.components = new CompoundTag();
        for (ITileComponent component : components) {
            component.write(this.components, provider);
        }
    }

    private static List<ItemStack> copy(List<? extends IInventorySlot> slots) {
        List<ItemStack> stacks = new ArrayList<>(slots.size());
        for (IInventorySlot slot : slots) {
            stacks.add(slot.getStack().copy());
        }
        return stacks;
    }
}
