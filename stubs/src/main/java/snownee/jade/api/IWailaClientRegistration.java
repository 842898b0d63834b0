// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: where plugins add their tooltip providers.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    /** The provider adds lines for blocks of the class (or a subclass). */
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
