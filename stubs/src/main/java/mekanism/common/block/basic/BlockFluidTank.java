// Stand-in for Mekanism's mekanism.common.block.basic.BlockFluidTank: the basic fluid tank block, carrying a
// TileEntityFluidTank; only what the host needs to place one beside a machine.
package mekanism.common.block.basic;

import java.util.function.Supplier;

import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.tile.TileEntityFluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No ITypeBlock here, so Attribute lookups such as getTier give null, unlike Mekanism's tiered
 * tank block.
 */
public class BlockFluidTank extends Block implements EntityBlock, IHasTileEntity<TileEntityFluidTank> {
    private final Supplier<BlockEntityType<TileEntityFluidTank>> tileType;

    public BlockFluidTank(Supplier<BlockEntityType<TileEntityFluidTank>> tileType, BlockBehaviour.Properties properties) {
        super(properties);
        this.tileType = tileType;
    }

    @Override
    public Supplier<BlockEntityType<TileEntityFluidTank>> getTileType() {
        return tileType;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return tileType.get().create(pos, state);
    }
}
