// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: the clipboard, and key input that reaches the open screen (the headless host calls keyPress and charTyped in place of the window's key callbacks).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private static final int RELEASE = 0;
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    /** A key goes down (action 1), repeats (2) or comes up (0); the open screen gets it. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != RELEASE);
        Screen screen = minecraft.screen;
        if (screen == null) return;
        if (action == RELEASE) screen.keyReleased(key, scanCode, modifiers);
        else screen.keyPressed(key, scanCode, modifiers);
    }

    /** A character was typed; the open screen gets it, one UTF-16 unit at a time. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen == null) return;
        for (char unit : Character.toChars(codePoint)) screen.charTyped(unit, modifiers);
    }
}
