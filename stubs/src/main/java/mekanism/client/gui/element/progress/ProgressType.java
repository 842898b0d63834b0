// Stand-in for Mekanism's mekanism.client.gui.element.progress.ProgressType: the shapes of Mekanism's progress bars, only those this mod uses.
package mekanism.client.gui.element.progress;

public enum ProgressType {
    DOWN(8, 20),
    RIGHT(32, 8);

    private final int width;
    private final int height;

    ProgressType(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
