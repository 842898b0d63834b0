package com.jalvinex.productivebeesgenesis.client.jade;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade plugin of the resource system: the output status of any block whose block entity hosts a
 * resource account. The provider itself skips blocks without a host, so it is registered for every
 * block and block entity.
 */
@WailaPlugin
public final class ResourceJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerBlockDataProvider(JadeResourceOutputProvider.INSTANCE, BlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(JadeResourceOutputProvider.INSTANCE, Block.class);
    }
}
