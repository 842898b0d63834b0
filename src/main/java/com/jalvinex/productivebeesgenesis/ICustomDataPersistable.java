package com.jalvinex.productivebeesgenesis;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * A machine whose item keeps the machine's own data (processor work, upgrades, AE2 settings,
 * fluid outputs) when it is broken or dismantled.
 */
public interface ICustomDataPersistable {
    /** The data the machine's item carries; read back when the machine is placed again. */
    CompoundTag saveCustomDataForItem(HolderLookup.Provider provider);
}
