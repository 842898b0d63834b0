// Stand-in for Mekanism's mekanism.common.inventory.warning.IWarningTracker: collects a screen's warnings, only the members this mod calls.
package mekanism.common.inventory.warning;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

public interface IWarningTracker {

    BooleanSupplier trackWarning(WarningTracker.WarningType type, BooleanSupplier warningSupplier);

    void clearTrackedWarnings();

    boolean hasWarning();

    /** The texts of the warnings whose checks hold now. */
    List<Component> getWarnings();
}
