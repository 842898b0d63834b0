/*
 * Tracks a screen's enter and leave motion as a three-phase state machine over one shared motion
 * value. enter offsets the content by the configured motion amount and brings it back to zero.
 * leave holds its callback back for about 60 ms. tick must run every frame to finish either phase.
 * update reads the clock and the preferences on each query, so the offsets follow preference
 * changes at once.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import net.minecraft.Util;

final class DesignerTransition {
    private Phase phase = Phase.STABLE;
    private final DesignerMotionValue movement = new DesignerMotionValue();
    private long started;
    private long frameAt;
    private double tweenStart;
    private Runnable completed;

    void enter() {
        enter(1);
    }

    void enter(int direction) {
        // A pending leave wins, because entering now would clear its queued callback.
        if (phase == Phase.LEAVING) {
            return;
        }
        update();
        String transition = DesignerPreferences.text("motion_transition");
        if (transition.equals("none")) {
            phase = Phase.STABLE;
            movement.snap(0);
            return;
        }
        double distance = DesignerPreferences.number("motion_amount");
        // Only a resting screen jumps to the full offset. An enter during an enter continues from
        // the current position, which becomes the new tween start.
        if (phase == Phase.STABLE) {
            movement.snap(direction * distance);
        }
        tweenStart = movement.position();
        phase = Phase.ENTERING;
        started = Util.getMillis();
        frameAt = started;
        completed = null;
    }

    void leave(Runnable action) {
        // With animation off or transition none, the action runs at once. A second leave during a
        // leave only replaces the queued action.
        if (!DesignerPreferences.animate() || DesignerPreferences.text("motion_transition").equals("none")) {
            action.run();
            return;
        }
        if (phase == Phase.LEAVING) {
            completed = action;
            return;
        }
        update();
        phase = Phase.LEAVING;
        started = Util.getMillis();
        completed = action;
    }

    void tick() {
        update();
        // The leave lasts a fixed 60 ms, or none when animation is off. The callback is taken and
        // the state reset before it runs, so any enter or leave it triggers starts from STABLE.
        if (phase == Phase.LEAVING && (!DesignerPreferences.animate() || Util.getMillis() - started >= 60)) {
            Runnable next = completed;
            completed = null;
            phase = Phase.STABLE;
            movement.snap(0);
            if (next != null) {
                next.run();
            }
            return;
        }
        if (phase == Phase.ENTERING && Math.abs(movement.position()) < 0.02) {
            phase = Phase.STABLE;
            movement.snap(0);
        }
    }

    private void update() {
        long now = Util.getMillis();
        // Seconds since the previous update. This is zero on the first call and never negative if
        // the clock steps back.
        double elapsed = frameAt == 0L ? 0 : Math.max(0, now - frameAt) / 1000.0;
        frameAt = now;
        if (!DesignerPreferences.animate()) {
            movement.snap(0);
            return;
        }
        double durationSeconds = DesignerPreferences.number("animation_ms") / 1000.0;
        if (DesignerPreferences.text("motion_style").equals("smooth") && phase == Phase.ENTERING) {
            // Smooth style tweens by wall time. With animation_ms 200 and 100 ms since enter,
            // progress is 0.5 and the offset is tweenStart times (1 - easeOut(0.5)).
            double progress = (now - started) / (durationSeconds * 1000.0);
            movement.snap(tweenStart * (1.0 - DesignerMotionValue.easeOut(progress)));
        } else {
            movement.advance(0, elapsed, durationSeconds, true);
        }
    }

    float visibility() {
        return 1f;
    }

    float contentOffset() {
        return 0f;
    }

    float contentOffsetX() {
        update();
        return DesignerPreferences.text("motion_transition").equals("slide") ? (float) movement.position() : 0f;
    }

    float reveal() {
        update();
        if (!DesignerPreferences.animate() || !DesignerPreferences.text("motion_transition").equals("reveal") || phase != Phase.ENTERING) {
            return 1f;
        }
        // While entering a reveal transition, the scale is 0.9 plus a tenth of the eased progress.
        // In every other case the scale is 1.
        double progress = (Util.getMillis() - started) / DesignerPreferences.number("animation_ms");
        return (float) (0.9 + DesignerMotionValue.easeOut(progress) * 0.1);
    }

    boolean leaving() {
        return phase == Phase.LEAVING;
    }

    void settle() {
    }

    void cancel() {
        completed = null;
        phase = Phase.STABLE;
        movement.snap(0);
    }

    enum Phase {
        ENTERING,
        STABLE,
        LEAVING
    }
}
