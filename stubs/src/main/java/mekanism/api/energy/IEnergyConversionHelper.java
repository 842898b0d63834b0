// Stand-in for Mekanism's mekanism.api.energy.IEnergyConversionHelper: access to the configured energy conversion rates, only the members this mod calls.
package mekanism.api.energy;

import mekanism.common.config.MekanismConfig;

public interface IEnergyConversionHelper {

    IEnergyConversionHelper INSTANCE = () -> MekanismConfig.general.forgeConversionRate::get;

    /** The Forge Energy (FE) conversion. */
    IEnergyConversion feConversion();
}
