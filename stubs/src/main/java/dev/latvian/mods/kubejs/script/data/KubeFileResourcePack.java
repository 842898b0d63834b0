// Stand-in for KubeJS's dev.latvian.mods.kubejs.script.data.KubeFileResourcePack: the pack of loose files under kubejs/assets or kubejs/data, only the members this mod calls.
package dev.latvian.mods.kubejs.script.data;

import net.minecraft.server.packs.PackResources;

public abstract class KubeFileResourcePack implements PackResources {
}
