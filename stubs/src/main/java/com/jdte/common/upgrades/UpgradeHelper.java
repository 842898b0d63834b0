// Stand-in for JDTE's com.jdte.common.upgrades.UpgradeHelper: questions about the upgrades installed in a JDTE machine,
// only the members this mod calls.
package com.jdte.common.upgrades;

import com.jdte.common.blockentities.BioFactoryBE;

public final class UpgradeHelper {
    private UpgradeHelper() {}

    /** A creative upgrade (item jdte:creative_upgrade) makes the machine run without energy or fluids. */
    public static boolean hasCreativeUpgrade(BioFactoryBE factory) {
        return factory.getUpgradeHandler().count("creative_upgrade") > 0;
    }
}
