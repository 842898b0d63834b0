// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.ScriptFile: one loaded script, only the members this mod calls.
package dev.latvian.mods.kubejs.script;

public class ScriptFile {
    public final ScriptFileInfo info;

    public ScriptFile(ScriptFileInfo info) {
        this.info = info;
    }
}
