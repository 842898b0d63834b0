/*
 * Keeps a designer window's rectangle inside the screen and lets the user move, resize, pin and
 * reset it. fit derives the current Bounds from the screen size and from any size or position left
 * by an earlier drag. edgeAt hit-tests the border, press snapshots the rectangle, drag rebuilds it
 * from that snapshot and the mouse delta, and release ends the gesture. drag reads the usable area
 * stored by the latest fit, so fit must run before a gesture starts. viewport wraps fit with a
 * correction for the GUI scale.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import net.minecraft.client.renderer.Rect2i;

final class DesignerWindowLayout {
    /**
     * The edge flags form a bit mask, so a corner combines two of them, e.g. WEST | NORTH = 5;
     * MOVE is a separate gesture value that edgeAt never returns.
     */
    static final int WEST = 1;

    static final int EAST = 2;

    static final int NORTH = 4;

    static final int SOUTH = 8;

    static final int MOVE = 16;

    private int minimumX;

    private int availableWidth;

    private int availableHeight;

    /**
     * A negative preferred size means no resize has set one, so fit uses its defaults; drag sets
     * these and reset clears them.
     */
    private int preferredWidth = -1;

    private int preferredHeight = -1;

    /**
     * Top-left corner from the last drag; fit uses it only while positioned is true, and it is
     * re-clamped to the current screen there.
     */
    private int requestedX;

    private int requestedY;

    private boolean positioned;

    private boolean pinned;

    private Bounds bounds;

    /**
     * Bounds when the gesture began; drag measures every update from this snapshot rather than
     * from the previous update, so rounding never accumulates.
     */
    private Bounds pressedBounds;

    /**
     * Zero means no gesture is in progress; otherwise it holds the edge mask or MOVE passed to
     * press.
     */
    private int gesture;

    private double startX;

    private double startY;

    /**
     * The usable area is the screen less 8 on each side horizontally, and less 4 at the top plus 4
     * at the bottom, or 104 at the bottom with a footer. Width tries the preferred width, else the
     * screen less both margins capped at 820, and never drops below 280 unless the area is
     * smaller. Example: 1000x600 with margin 60 and a footer gives an available 984x492, width
     * min(864, 820) = 820, height 492, placed at (90, 4).
     */
    Bounds fit(int screenWidth, int screenHeight, int margin, boolean footer) {
        minimumX = 8;
        availableWidth = Math.max(1, screenWidth - 16);
        availableHeight = Math.max(1, screenHeight - (footer ? 108 : 8));
        int minimumWidth = Math.min(280, availableWidth);
        int maximumWidth = preferredWidth < 0
                ? Math.min(Math.max(280, screenWidth - margin * 2 - 16), 820)
                : preferredWidth;
        int width = clamp(maximumWidth, minimumWidth, availableWidth);
        int minimumHeight = Math.min(132, availableHeight);
        int maximumHeight = preferredHeight >= 0 ? preferredHeight : 540;
        int height = clamp(maximumHeight, minimumHeight, availableHeight);
        // Without a saved position the window is centred in the usable area; either way the final
        // clamp keeps it fully inside.
        int initialX = positioned ? requestedX : minimumX + (availableWidth - width) / 2;
        int initialY = positioned ? requestedY : 4 + (availableHeight - height) / 2;
        bounds = new Bounds(
                clamp(initialX, minimumX, minimumX + availableWidth - width),
                clamp(initialY, 4, 4 + availableHeight - height), width, height);
        return bounds;
    }

    /**
     * The grab zone reaches 4 pixels outside and 5 inside each border, and corners return two
     * flags. Zero means no resize handle: pinned, not yet fitted, outside the zone, or in the
     * interior.
     */
    int edgeAt(double mouseX, double mouseY) {
        if (pinned
                || bounds == null
                || mouseX < bounds.left() - 4
                || mouseX >= bounds.right() + 4
                || mouseY < bounds.top() - 4
                || mouseY >= bounds.bottom() + 4) {
            return 0;
        }
        int edge = 0;
        if (mouseX < bounds.left() + 5) {
            edge |= WEST;
        } else if (mouseX >= bounds.right() - 5) {
            edge |= EAST;
        }
        if (mouseY < bounds.top() + 5) {
            edge |= NORTH;
        } else if (mouseY >= bounds.bottom() - 5) {
            edge |= SOUTH;
        }
        return edge;
    }

    /**
     * Returns false and records nothing when pinned or when gesture is 0, so edgeAt's result can
     * be passed straight in.
     */
    boolean press(int gesture, double mouseX, double mouseY) {
        if (pinned || gesture == 0) {
            return false;
        }
        pressedBounds = bounds;
        startX = mouseX;
        startY = mouseY;
        this.gesture = gesture;
        return true;
    }

    /**
     * Returns true only when the rectangle actually changed. Every outcome is saved as the
     * requested position, and resizes also save the preferred size, so the next fit reproduces the
     * dragged rectangle.
     */
    boolean drag(double mouseX, double mouseY) {
        if (gesture == 0) {
            return false;
        }
        int deltaX = (int) Math.round(mouseX - startX);
        int deltaY = (int) Math.round(mouseY - startY);
        int left = pressedBounds.left();
        int top = pressedBounds.top();
        int right = pressedBounds.right();
        int bottom = pressedBounds.bottom();
        int minimumWidth = Math.min(280, availableWidth);
        int minimumHeight = Math.min(132, availableHeight);
        // Only an exact MOVE keeps the size and shifts the whole rectangle; any other value is
        // treated as an edge mask.
        if (gesture == MOVE) {
            left = clamp(left + deltaX, minimumX, minimumX + availableWidth - pressedBounds.width());
            top = clamp(top + deltaY, 4, 4 + availableHeight - pressedBounds.height());
            right = left + pressedBounds.width();
            bottom = top + pressedBounds.height();
        } else {
            if ((gesture & WEST) != 0) {
                // Each dragged edge stops where the opposite edge would be closer than the minimum
                // size or where it would leave the usable area; e.g. left 90, right 910 and deltaX
                // 700 gives clamp(790, 8, 630) = 630, width 280.
                left = clamp(left + deltaX, minimumX, right - minimumWidth);
            }
            if ((gesture & EAST) != 0) {
                right = clamp(right + deltaX, left + minimumWidth, minimumX + availableWidth);
            }
            if ((gesture & NORTH) != 0) {
                top = clamp(top + deltaY, 4, bottom - minimumHeight);
            }
            if ((gesture & SOUTH) != 0) {
                bottom = clamp(bottom + deltaY, top + minimumHeight, 4 + availableHeight);
            }
            preferredWidth = right - left;
            preferredHeight = bottom - top;
        }
        positioned = true;
        requestedX = left;
        requestedY = top;
        Bounds next = new Bounds(left, top, right - left, bottom - top);
        boolean changed = !next.equals(bounds);
        bounds = next;
        return changed;
    }

    void release() {
        gesture = 0;
        pressedBounds = null;
    }

    boolean dragging() {
        return gesture != 0;
    }

    boolean pinned() {
        return pinned;
    }

    /**
     * Pinning also ends any gesture in progress, and while pinned, press and edgeAt refuse to
     * start a new one.
     */
    void togglePin() {
        pinned = !pinned;
        release();
    }

    /**
     * Forgets the user's size, position and pin, so the next fit centres the window at its default
     * size.
     */
    void reset() {
        preferredWidth = -1;
        preferredHeight = -1;
        positioned = false;
        pinned = false;
        release();
    }

    private static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Lays out in an unscaled window space: the GUI scale is rounded and limited to 1..3, and
     * uiScale is that value divided by the real scale, limited to 0.55..1.15. Example: windowScale
     * 4 gives 3 / 4 = 0.75, so a 480-wide scaled screen becomes a 640-wide window; windowScale 2.5
     * rounds to 3, and 1.2 is cut to 1.15.
     */
    Viewport viewport(
            int scaledWidth,
            int scaledHeight,
            double windowScale,
            double verticalCompensation,
            boolean fitSidebars,
            boolean footer) {
        double clampedScale = Math.max(1, Math.min(3, Math.round(windowScale)));
        float uiScale = (float) Math.max(0.55, Math.min(1.15, clampedScale / windowScale));
        float geometryScale =
                (float) Math.max(0.55, Math.min(1.15, clampedScale / windowScale * verticalCompensation));
        int windowWidth = (int) Math.floor(scaledWidth / uiScale);
        int windowHeight = (int) Math.floor(scaledHeight / uiScale);
        // The sidebar margin is half the width beyond 580, held between 60 and 112, and applies
        // only when the window is at least 480 wide; at 640 wide, (640 - 580) / 2 = 30 is raised
        // to 60.
        int margin = fitSidebars && windowWidth >= 480
                ? Math.min(112, Math.max(60, (windowWidth - 580) / 2))
                : 0;
        Bounds layoutBounds = fit(windowWidth, windowHeight, margin, footer);
        // Converts the layout rectangle from uiScale units to geometryScale units; right and
        // bottom are rounded on their own and the size is taken from the rounded edges, rather
        // than by rounding the width and height.
        float offsetScale = uiScale / geometryScale;
        int left = Math.round(layoutBounds.left() * offsetScale);
        int top = Math.round(layoutBounds.top() * offsetScale);
        Bounds contentBounds = new Bounds(
                left,
                top,
                Math.round(layoutBounds.right() * offsetScale) - left,
                Math.round(layoutBounds.bottom() * offsetScale) - top);
        // The first two arguments are geometryScale and then uiScale, and they fill the record's
        // components in that order.
        return new Viewport(
                geometryScale,
                uiScale,
                (int) Math.floor(scaledWidth / geometryScale),
                (int) Math.floor(scaledHeight / geometryScale),
                windowWidth,
                windowHeight,
                contentBounds);
    }

    /**
     * right and bottom are exclusive: left + width is the first column outside the rectangle.
     */
    record Bounds(int left, int top, int width, int height) {
        int right() {
            return left + width;
        }

        int bottom() {
            return top + height;
        }
    }

    record Viewport(
            float uiScale,
            float geometryScale,
            int layoutWidth,
            int layoutHeight,
            int windowWidth,
            int windowHeight,
            Bounds contentBounds) {
        Rect2i screenArea(Rect2i area) {
            return scale(area, uiScale);
        }

        Rect2i geometryArea(Rect2i area) {
            return scale(area, geometryScale);
        }

        /**
         * Shifts the mouse x left by offset only when the sidebar is not active and the point lies
         * inside the sidebar rectangle, with its right and bottom edges excluded; otherwise the x
         * is returned unchanged.
         */
        double contentX(double mouseX, double mouseY, Rect2i sidebar, float offset, boolean active) {
            return !active
                    && mouseX >= sidebar.getX()
                    && mouseX < sidebar.getX() + sidebar.getWidth()
                    && mouseY >= sidebar.getY()
                    && mouseY < sidebar.getY() + sidebar.getHeight()
                    ? mouseX - offset
                    : mouseX;
        }

        /**
         * The origin is floored and the far edge ceiled, so the scaled rectangle covers every
         * pixel the source touches; e.g. x 3 and width 5 at scale 0.75 give x 2, right 6, width 4.
         */
        private static Rect2i scale(Rect2i area, float scale) {
            int x = (int) Math.floor(area.getX() * scale);
            int y = (int) Math.floor(area.getY() * scale);
            int right = (int) Math.ceil((area.getX() + area.getWidth()) * scale);
            int bottom = (int) Math.ceil((area.getY() + area.getHeight()) * scale);
            return new Rect2i(x, y, right - x, bottom - y);
        }
    }
}
