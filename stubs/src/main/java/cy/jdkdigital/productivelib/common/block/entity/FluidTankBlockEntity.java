// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.common.block.entity.FluidTankBlockEntity: a block entity with a fluid tank, only the members this mod calls.
package cy.jdkdigital.productivelib.common.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FluidTankBlockEntity extends BlockEntity {
    protected FluidTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * The tank's own tick (filling containers from the tank). The absent engine moves no fluid
     * into containers, so it only gives the block entity its per-tick hook.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FluidTankBlockEntity blockEntity) {
        blockEntity.tickFluidTank(level, pos, state);
    }

    protected void tickFluidTank(Level level, BlockPos pos, BlockState state) {
    }
}
