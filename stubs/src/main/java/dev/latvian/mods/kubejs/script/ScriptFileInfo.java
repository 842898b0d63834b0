// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.ScriptFileInfo: where a script file lies, only the members this mod calls.
package dev.latvian.mods.kubejs.script;

import java.nio.file.Path;

public class ScriptFileInfo {
    /** The file on disk. */
    public final Path path;
    /** The script's name within its pack, as KubeJS reports it in source lines. */
    public final String location;

    public ScriptFileInfo(Path path, String location) {
        this.path = path;
        this.location = location;
    }
}
