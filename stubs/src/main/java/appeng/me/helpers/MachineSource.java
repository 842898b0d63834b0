// Stand-in for AE2's appeng.me.helpers.MachineSource: an action source that is a machine, only the members this mod calls.
package appeng.me.helpers;

import appeng.api.networking.security.IActionHost;
import java.util.Objects;

public class MachineSource extends BaseActionSource {
    private final IActionHost via;

    public MachineSource(IActionHost via) {
        this.via = Objects.requireNonNull(via);
    }
}
