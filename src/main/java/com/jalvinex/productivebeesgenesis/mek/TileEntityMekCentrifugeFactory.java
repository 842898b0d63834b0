package com.jalvinex.productivebeesgenesis.mek;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The honey centrifuge factory of Mekanism's tiers, as placed by the factory blocks of
 * {@link MekCentrifugeContainerRegistrar}; the tier comes from the block. Its screen shows the
 * fluid output gauge.
 */
public class TileEntityMekCentrifugeFactory extends AbstractMekCentrifugeFactory {
    public TileEntityMekCentrifugeFactory(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
    }
}
