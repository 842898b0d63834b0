// Stand-in for AE2's appeng.api.config.PowerMultiplier: scale applied to AE power requests, only the members this mod calls.
package appeng.api.config;

public enum PowerMultiplier {
    /** Power scaled by the configured usage multiplier (1 in the stand-in host). */
    CONFIG(1.0);

    private final double multiplier;

    PowerMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    public double multiply(double power) {
        return power * multiplier;
    }

    public double divide(double power) {
        return power / multiplier;
    }
}
