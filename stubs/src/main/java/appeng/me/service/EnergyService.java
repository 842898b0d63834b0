// Stand-in for AE2's appeng.me.service.EnergyService: a grid's stored AE power, up to the capacity of its energy storage (set by the host).
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

public final class EnergyService implements IEnergyService {
    private double storedPower;
    private double maxStoredPower;

    public double getStoredPower() {
        return storedPower;
    }

    public double getMaxStoredPower() {
        return maxStoredPower;
    }

    /** The capacity of the grid's energy storage (as energy cells would give); stored power above it is lost. */
    public void setMaxStoredPower(double capacity) {
        maxStoredPower = Math.max(0.0, capacity);
        storedPower = Math.min(storedPower, maxStoredPower);
    }

    public boolean isNetworkPowered() {
        return storedPower > 0.0;
    }

    /** Stores up to amt AE (as a generator or an energy acceptor would) and returns what did not fit. */
    public double injectPower(double amt, Actionable mode) {
        double accepted = Math.max(0.0, Math.min(amt, maxStoredPower - storedPower));
        if (mode == Actionable.MODULATE) storedPower += accepted;
        return amt - accepted;
    }

    @Override
    public double extractAEPower(double amt, Actionable mode, PowerMultiplier usePowerMultiplier) {
        if (amt <= 0.0) return 0.0;
        double taken = Math.min(storedPower, usePowerMultiplier.multiply(amt));
        if (mode == Actionable.MODULATE) storedPower -= taken;
        return usePowerMultiplier.divide(taken);
    }
}
