// Stand-in for Mekanism's mekanism.common.tile.TileEntityFluidTank: the basic fluid tank block's one tank of 32000 mB,
// filled and drained from any side; the host has it so a machine's fluid output has a neighbour to go to.
package mekanism.common.tile;

import mekanism.api.IContentsListener;
import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.common.capabilities.fluid.BasicFluidTank;
import mekanism.common.capabilities.holder.fluid.FluidTankHelper;
import mekanism.common.capabilities.holder.fluid.IFluidTankHolder;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class TileEntityFluidTank extends TileEntityMekanism {
    public static final int BASIC_CAPACITY = 32_000;

    public IExtendedFluidTank fluidTank;

    public TileEntityFluidTank(Holder<Block> blockProvider, BlockPos pos, BlockState state) {
        super(blockProvider, pos, state);
    }

    @Override
    protected IFluidTankHolder getInitialFluidTanks(IContentsListener listener) {
        FluidTankHelper builder = FluidTankHelper.forSide(this::getDirection);
        fluidTank = builder.addTank(BasicFluidTank.create(BASIC_CAPACITY, listener));
        return builder.build();
    }
}
