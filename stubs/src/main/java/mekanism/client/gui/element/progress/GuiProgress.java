// Stand-in for Mekanism's mekanism.client.gui.element.progress.GuiProgress: a progress bar of a machine's operation, with an optional warning (nothing is drawn).
package mekanism.client.gui.element.progress;

import java.util.function.BooleanSupplier;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.common.inventory.warning.ISupportsWarning;
import mekanism.common.inventory.warning.WarningTracker;

/**
 * Reads progress from the handler and takes its size from the type; warning only hands the
 * condition to the GUI's tracker.
 */
public class GuiProgress extends GuiElement implements ISupportsWarning<GuiProgress> {
    private final IProgressInfoHandler handler;

    public GuiProgress(IProgressInfoHandler handler, ProgressType type, IGuiWrapper gui, int x, int y) {
        super(gui, x, y, type.getWidth(), type.getHeight());
        this.handler = handler;
    }

    public double getProgress() {
        return handler.getProgress();
    }

    @Override
    public GuiProgress warning(WarningTracker.WarningType type, BooleanSupplier warningSupplier) {
        gui().trackWarning(type, warningSupplier);
        return this;
    }
}
