package com.jalvinex.productivebeesgenesis.client.render.cosmic;

/**
 * Terms shared with the Iris shader integration of cosmic rendering.
 */
public final class IrisCompat {
    private IrisCompat() {}

    /** The compositor pass a deferred cosmic draw belongs to: the main view or a shader pack's shadow pass. */
    public enum Pass {
        MAIN,
        SHADOW
    }
}
