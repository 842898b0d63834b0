// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.ScriptPack: the scripts of one script folder, only the members this mod calls.
package dev.latvian.mods.kubejs.script;

import java.util.ArrayList;
import java.util.List;

public class ScriptPack {
    public final List<ScriptFile> scripts = new ArrayList<>();
}
