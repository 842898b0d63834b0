package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;

import java.util.List;

import mekanism.api.energy.IEnergyContainer;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.tile.component.ITileComponent;
import mekanism.common.tile.interfaces.IRedstoneControl.RedstoneControl;
import mekanism.common.upgrade.MachineUpgradeData;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * What a centrifuge machine hands over in a tier upgrade: Mekanism's machine data plus the PB
 * work, PB upgrades, AE2 and fluid state and the resource host's binding. The machine's helpers
 * fill the public fields after construction.
 */
public class CentrifugeUpgradeData extends MachineUpgradeData {
    public CompoundTag pbWorkState;
    public CompoundTag pbUpgradeState;
    public CompoundTag aeState;
    public CompoundTag fluidState;
    public Tag unresolvedFluidState;
    public ResourceHiveHost.Upgrade resourceUpgrade;

    public CentrifugeUpgradeData(HolderLookup.Provider provider, boolean redstone, RedstoneControl controlType,
            IEnergyContainer energyContainer, int[] progress, IInventorySlot energySlot, List<? extends IInventorySlot> inputSlots,
            List<? extends IInventorySlot> outputSlots, boolean sorting, List<ITileComponent> components) {
        super(provider, redstone, controlType, energyContainer, progress, energySlot, inputSlots, outputSlots, sorting, components);
    }
}
