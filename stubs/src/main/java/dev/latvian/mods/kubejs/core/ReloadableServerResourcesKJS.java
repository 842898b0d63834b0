// Stand-in for KubeJS's dev.latvian.mods.kubejs.core.ReloadableServerResourcesKJS: what KubeJS adds to the server's reloadable resources, only the members this mod calls.
package dev.latvian.mods.kubejs.core;

import dev.latvian.mods.kubejs.server.ServerScriptManager;

public interface ReloadableServerResourcesKJS {
    ServerScriptManager kjs$getServerScriptManager();
}
