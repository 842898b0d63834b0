// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: a grid's power store, only the members this mod calls.
package appeng.api.networking.energy;

public interface IEnergyService extends IEnergySource {
}
