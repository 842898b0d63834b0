package com.jalvinex.productivebeesgenesis.mek;

/**
 * Lets exactly one caller through per game time. Later calls with the same game time are refused
 * until the time moves on.
 */
final class GameTickGate {
    private long lastEntered = Long.MIN_VALUE;

    boolean tryEnter(long gameTime) {
        if (gameTime == lastEntered) {
            return false;
        }
        lastEntered = gameTime;
        return true;
    }
}
