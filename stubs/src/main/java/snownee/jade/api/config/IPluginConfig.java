// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: the player's Jade settings; the stand-in keeps no settings, so every option is on.
package snownee.jade.api.config;

import net.minecraft.resources.ResourceLocation;

public interface IPluginConfig {
    boolean get(ResourceLocation key);
}
