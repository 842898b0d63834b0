// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: where plugins add their server data providers.
package snownee.jade.api;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface IWailaCommonRegistration {
    /** The provider writes data for block entities of the class (or a subclass). */
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> dataProvider, Class<? extends BlockEntity> blockEntityClass);
}
