// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: the game window; the headless client has no native window, only its size and GUI scale.
package com.mojang.blaze3d.platform;

public final class Window {
    private final double guiScale;

    public Window(double guiScale) {
        this.guiScale = guiScale;
    }

    /** The native window handle; 0, as no native window exists. */
    public long getWindow() {
        return 0L;
    }

    public double getGuiScale() {
        return guiScale;
    }
}
