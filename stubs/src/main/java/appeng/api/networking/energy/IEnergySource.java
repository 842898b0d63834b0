// Stand-in for AE2's appeng.api.networking.energy.IEnergySource: something AE power can be taken from, only the members this mod calls.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IEnergySource {
    /** Takes up to amt AE (scaled by the multiplier; only pretends to with SIMULATE) and returns what was or would be taken. */
    double extractAEPower(double amt, Actionable mode, PowerMultiplier usePowerMultiplier);
}
