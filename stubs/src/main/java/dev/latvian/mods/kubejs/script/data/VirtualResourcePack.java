// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.data.VirtualResourcePack: a pack of resources scripts generate in memory, only the members this mod calls.
package dev.latvian.mods.kubejs.script.data;

import net.minecraft.server.packs.PackResources;

public abstract class VirtualResourcePack implements PackResources {
}
