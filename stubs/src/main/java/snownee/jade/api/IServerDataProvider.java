// Stand-in for Jade's snownee.jade.api.IServerDataProvider: the server half of a provider, writing data the client's tooltip reads.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);
}
