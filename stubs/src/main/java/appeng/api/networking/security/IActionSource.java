// Stand-in for AE2's appeng.api.networking.security.IActionSource: who asks for an ME operation (a player, a machine or nobody), only the members this mod calls.
package appeng.api.networking.security;

import appeng.me.helpers.BaseActionSource;
import appeng.me.helpers.MachineSource;

public interface IActionSource {
    static IActionSource empty() {
        return new BaseActionSource();
    }

    static IActionSource ofMachine(IActionHost machine) {
        return new MachineSource(machine);
    }
}
