// Stand-in for JDTE's bio factory block: it carries a BioFactoryBE, which works on the server side each tick.
package com.jdte.common.blocks;

import com.jdte.common.blockentities.BioFactoryBE;
import com.jdte.setup.Registration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BioFactoryBlock extends Block implements EntityBlock {
    public BioFactoryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BioFactoryBE(Registration.bioFactoryType(), pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != Registration.bioFactoryType()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<BioFactoryBE>) (tickLevel, pos, tickState, factory) -> factory.tickServer();
    }
}
