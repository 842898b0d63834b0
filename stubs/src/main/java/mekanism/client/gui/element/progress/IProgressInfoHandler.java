// Stand-in for Mekanism's mekanism.client.gui.element.progress.IProgressInfoHandler: where a progress bar reads its progress.
package mekanism.client.gui.element.progress;

@FunctionalInterface
public interface IProgressInfoHandler {
    /** 0 to 1. */
    double getProgress();
}
