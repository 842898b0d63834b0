// Stand-in for Mekanism's mekanism.common.inventory.warning.ISupportsWarning: something (a menu slot, a GUI element) that shows a warning while a check holds, only the members this mod calls.
package mekanism.common.inventory.warning;

import java.util.function.BooleanSupplier;

public interface ISupportsWarning<SELF extends ISupportsWarning<SELF>> {

    SELF warning(WarningTracker.WarningType type, BooleanSupplier warningSupplier);
}
