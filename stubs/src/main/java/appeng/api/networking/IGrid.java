// Stand-in for AE2's appeng.api.networking.IGrid: a connected ME network and its services, only the members this mod calls.
package appeng.api.networking;

import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    IStorageService getStorageService();

    IEnergyService getEnergyService();
}
