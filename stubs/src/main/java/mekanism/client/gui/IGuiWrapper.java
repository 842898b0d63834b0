// Stand-in for Mekanism's mekanism.client.gui.IGuiWrapper: the screen that hosts GUI elements and windows, only the members this mod calls.
package mekanism.client.gui;

import java.util.function.BooleanSupplier;

import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.warning.WarningTracker;

public interface IGuiWrapper {
    /** Left edge of the GUI image on screen. */
    int getLeft();

    /** Top edge of the GUI image on screen. */
    int getTop();

    /** Width of the GUI image. */
    int getXSize();

    /** Height of the GUI image. */
    int getYSize();

    default void addWindow(GuiWindow window) {}

    default void removeWindow(GuiWindow window) {}

    /** Lets the screen's warning tab show the warning while the check holds; the check is returned. */
    default BooleanSupplier trackWarning(WarningTracker.WarningType type, BooleanSupplier warningSupplier) {
        return warningSupplier;
    }
}
