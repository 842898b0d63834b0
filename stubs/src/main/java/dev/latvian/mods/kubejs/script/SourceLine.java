// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.SourceLine: a script location and line (the marker KubeJS puts on recipes it changed), only the members this mod calls.
package dev.latvian.mods.kubejs.script;

import com.google.gson.JsonObject;

public record SourceLine(String source, int line) {
    /** Reads {"source": "...", "line": n}; a missing field gives an empty source or line 0. */
    public static SourceLine fromJson(JsonObject json) {
        String source = json.has("source") ? json.get("source").getAsString() : "";
        int line = json.has("line") ? json.get("line").getAsInt() : 0;
        return new SourceLine(source, line);
    }
}
