// Stand-in for Mekanism's mekanism.common.config.GeneralConfig: Mekanism's general settings (defaults), only the members this mod calls.
package mekanism.common.config;

import mekanism.common.config.value.CachedDoubleValue;
import mekanism.common.config.value.CachedIntValue;
import mekanism.common.config.value.CachedLongValue;

public class GeneralConfig {

    /** Chemical a machine ejects per tank per ejection (mB). */
    public final CachedLongValue chemicalAutoEjectRate = new CachedLongValue(1_024L);
    /** Fluid a machine ejects per tank per ejection (mB). */
    public final CachedIntValue fluidAutoEjectRate = new CachedIntValue(1_024);
    /** Joules per Forge Energy unit. */
    public final CachedDoubleValue forgeConversionRate = new CachedDoubleValue(2.5D);
    /** The factor a full set of speed (or energy) upgrades applies. */
    public final CachedIntValue maxUpgradeMultiplier = new CachedIntValue(10);

    GeneralConfig() {
    }
}
