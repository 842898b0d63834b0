// Stand-in for Jade's snownee.jade.api.IJadeProvider: a provider of Jade, known by its uid.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();
}
