// Stand-in for Mekanism's mekanism.api.tier.BaseTier: Mekanism's four base tiers, only the members this mod calls.
package mekanism.api.tier;

import java.util.Locale;

public enum BaseTier {
    BASIC,
    ADVANCED,
    ELITE,
    ULTIMATE,
    CREATIVE;

    public String getSimpleName() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    public String getLowerName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
