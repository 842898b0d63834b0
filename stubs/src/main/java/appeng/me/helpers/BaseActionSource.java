// Stand-in for AE2's appeng.me.helpers.BaseActionSource: an action source with neither player nor machine, only the members this mod calls.
package appeng.me.helpers;

import appeng.api.networking.security.IActionSource;

public class BaseActionSource implements IActionSource {
}
