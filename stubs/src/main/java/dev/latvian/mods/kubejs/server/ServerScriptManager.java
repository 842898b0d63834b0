// Stand-in for KubeJS's dev.latvian.mods.kubejs.server.ServerScriptManager: the server scripts, only the members this mod calls.
package dev.latvian.mods.kubejs.server;

import dev.latvian.mods.kubejs.script.ScriptManager;

public class ServerScriptManager extends ScriptManager {
}
