/*
 * Switches the GLFW window cursor to a resize arrow that matches the hovered edge bits. A single
 * created cursor is kept in static state. update makes a new standard cursor only when the wanted
 * shape changes, and clear restores the default cursor and frees the old one.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import org.lwjgl.glfw.GLFW;

final class DesignerCursor {
    private static long cursor;
    /**
     * Holds the GLFW shape currently shown, or 0 for the default cursor, so update can skip
     * redundant recreation.
     */
    private static int shape;

    private DesignerCursor() {
    }

    static void update(long window, int edges) {
        // Edge bits: 1/2 are the horizontal sides, 4/8 the vertical ones; combined bits are corners.
        int wanted = switch (edges) {
            case 1, 2 -> GLFW.GLFW_HRESIZE_CURSOR;
            case 4, 8 -> GLFW.GLFW_VRESIZE_CURSOR;
            case 5, 10 -> GLFW.GLFW_RESIZE_NWSE_CURSOR;
            case 6, 9 -> GLFW.GLFW_RESIZE_NESW_CURSOR;
            // Zero covers no edge and unmapped combinations such as 3, where both horizontal bits
            // are set, and falls back to the default cursor.
            default -> 0;
        };
        if (shape == wanted)
            return;
        clear(window);
        shape = wanted;
        if (wanted != 0) {
            cursor = GLFW.glfwCreateStandardCursor(wanted);
            GLFW.glfwSetCursor(window, cursor);
        }
    }

    static void clear(long window) {
        // The default cursor is restored before the old handle is destroyed, so the window never
        // refers to a freed cursor.
        GLFW.glfwSetCursor(window, 0L);
        if (cursor != 0L)
            GLFW.glfwDestroyCursor(cursor);
        cursor = 0L;
        shape = 0;
    }
}
