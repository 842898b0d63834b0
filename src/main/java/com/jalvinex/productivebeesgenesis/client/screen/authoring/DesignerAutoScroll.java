/*
 * Scrolls a DesignerScroll while a pointer stays away from a fixed origin. start() pins the origin
 * and takes over the target, advance() moves it each frame, and stop() releases it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

/** Tracks auto-scroll state for a single scroll target. */
final class DesignerAutoScroll {
    private static final double DEAD_ZONE = 8.0, MAX_SPEED = 1800.0, MAX_FRAME_SECONDS = 0.05;
    private DesignerScroll target;
    private double originX, originY;
    private int direction;

    boolean start(DesignerScroll scroll, double x, double y) {
        if (active() || scroll == null || scroll.maximum() <= 0.0
                || !Double.isFinite(x) || !Double.isFinite(y)) return false;
        target = scroll;
        target.stop();
        originX = x;
        originY = y;
        direction = 0;
        return true;
    }

    /**
     * Movement begins past an 8-pixel dead zone. At 58 pixels below the origin, travel is 50, so
     * the speed is 50×6 + 50×50×0.04 = 400 per second, capped at 1800. Frame time is capped at
     * 0.05 s, so a stall moves at most 90.
     */
    void advance(double y, double seconds) {
        if (!active()) return;
        if (target.maximum() <= 0.0 || !Double.isFinite(y)) {
            stop();
            return;
        }
        double distance = y - originY;
        double travel = Math.max(0.0, Math.abs(distance) - DEAD_ZONE);
        direction = travel == 0.0 ? 0 : (int) Math.signum(distance);
        // The direction is still updated when the frame time is invalid, but nothing moves.
        if (!Double.isFinite(seconds) || seconds <= 0.0) return;
        double speed = Math.min(MAX_SPEED, travel * 6.0 + travel * travel * 0.04);
        target.jump(target.position() + direction * speed * Math.min(seconds, MAX_FRAME_SECONDS));
    }

    boolean stop() {
        if (!active()) return false;
        target.stop();
        target = null;
        direction = 0;
        return true;
    }

    boolean active() { return target != null; }

    boolean targets(DesignerScroll scroll) { return target != null && target == scroll; }

    double originX() { return originX; }

    double originY() { return originY; }

    int direction() { return direction; }
}
