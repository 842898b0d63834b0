// Stand-in for Sophisticated Storage's barrel block (net.p3pp3rf1y.sophisticatedstorage.block.BarrelBlock): it carries
// a BarrelBlockEntity.
package net.p3pp3rf1y.sophisticatedstorage.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedstorage.init.ModBlocks;

/**
 * A bare block with an entity in this stub; Sophisticated Storage's barrel also opens a menu and
 * takes upgrades.
 */
public class BarrelBlock extends Block implements EntityBlock {
    public BarrelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBlockEntity(ModBlocks.barrelType(), pos, state);
    }
}
