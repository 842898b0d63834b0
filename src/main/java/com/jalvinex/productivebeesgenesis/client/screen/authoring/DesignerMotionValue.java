/*
 * Animates one scalar: advance springs its position toward a target each frame, snap jumps there,
 * and impulse offsets it for later advance calls to pull back.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

final class DesignerMotionValue {
    private double position;
    private double velocity;

    double position() { return position; }
    double velocity() { return velocity; }
    void snap(double value) { position = value; velocity = 0D; }
    void impulse(double amount) { position += amount; }

    // Critically damped spring step toward the target; snaps once settled.
    void advance(double target, double elapsedSeconds, double responseSeconds, boolean smooth) {
        if (!smooth) { snap(target); return; }
        // Frame time is clamped to 0..0.1 s, so a long stall moves the value by at most 0.1 s of
        // motion.
        double delta = Math.max(0D, Math.min(0.1D, elapsedSeconds));
        // Rate is 7 over the response time, floored at 0.06 s; e.g. 0.35 s gives 20 per second.
        double response = 7D / Math.max(0.06D, responseSeconds);
        double displacement = position - target;
        double nextVelocity = velocity + response * displacement;
        double decay = Math.exp(-response * delta);
        position = target + (displacement + nextVelocity * delta) * decay;
        velocity = (velocity - response * nextVelocity * delta) * decay;
        if (Math.abs(position - target) < 0.0001D && Math.abs(velocity) < 0.001D) snap(target);
    }

    static double easeOut(double value) {
        // Input is clamped to 0..1; 0.5 gives 1 - 0.5³ = 0.875.
        double x = 1D - Math.max(0D, Math.min(1D, value));
        return 1D - x * x * x;
    }
}
