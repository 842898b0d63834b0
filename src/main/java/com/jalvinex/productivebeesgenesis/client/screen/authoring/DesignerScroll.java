/*
 * Holds smooth-scroll state. by and jump set a target kept within 0 to maximum, and advance eases
 * the drawn position toward that target. Pushes that cannot move past an edge build up top or
 * bottom feedback, which then fades over time. extent sets maximum and clamps both values again,
 * so it must run whenever the content or viewport size changes.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

final class DesignerScroll {
    private double position;
    private double target;
    private double maximum;
    private double topFeedback;
    private double bottomFeedback;

    void extent(double contentHeight, double viewportHeight) {
        // For example, content 250 in a viewport of 100 gives a maximum of 150. Content shorter
        // than the viewport gives 0.
        maximum = Math.max(0.0, contentHeight - Math.max(0.0, viewportHeight));
        position = bounded(position);
        target = bounded(target);
    }

    boolean by(double deltaY) {
        if (!Double.isFinite(deltaY)) return false;
        double before = target;
        target = bounded(target + deltaY);
        // If the clamped target did not move, the scroll is at an edge. Each blocked push adds
        // 0.25 to that side's feedback, so four pushes fill it to 1.
        if (target == before) {
            if (deltaY < 0.0) topFeedback = Math.min(1.0, topFeedback + 0.25);
            else bottomFeedback = Math.min(1.0, bottomFeedback + 0.25);
            return false;
        }
        return true;
    }

    void jump(double value) {
        position = bounded(value);
        target = position;
    }

    void stop() {
        target = position;
    }

    void advance(double seconds, boolean animated) {
        if (!animated) {
            topFeedback = 0.0;
            bottomFeedback = 0.0;
            position = target;
            return;
        }
        if (!Double.isFinite(seconds) || seconds <= 0.0) return;
        // The easing depends on elapsed time, not on frame count. A 0.05 s step closes about 63%
        // of the remaining gap.
        double amount = 1.0 - Math.exp(-seconds / 0.05);
        topFeedback *= Math.exp(-seconds / 0.12);
        bottomFeedback *= Math.exp(-seconds / 0.12);
        position += (target - position) * amount;
        // The position snaps to the target once within 0.01, so it settles exactly.
        if (Math.abs(target - position) < 0.01) position = target;
    }

    double position() {
        return position;
    }

    double target() {
        return target;
    }

    double maximum() {
        return maximum;
    }

    double topFeedback() {
        return topFeedback;
    }

    double bottomFeedback() {
        return bottomFeedback;
    }

    private double bounded(double value) {
        // Values that are not finite reset to 0 rather than spreading NaN.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(maximum, value)) : 0.0;
    }
}
