// Stand-in for Mekanism's mekanism.common.config.MekanismConfig: access to Mekanism's settings, only the members this mod calls.
package mekanism.common.config;

public final class MekanismConfig {

    public static final GeneralConfig general = new GeneralConfig();

    private MekanismConfig() {
    }
}
