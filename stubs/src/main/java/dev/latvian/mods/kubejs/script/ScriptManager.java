// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.ScriptManager: the loaded script packs of one script type, only the members this mod calls.
package dev.latvian.mods.kubejs.script;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScriptManager {
    public final Map<String, ScriptPack> packs = new LinkedHashMap<>();
}
