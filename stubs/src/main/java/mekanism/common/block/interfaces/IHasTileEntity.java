// Stand-in for Mekanism's mekanism.common.block.interfaces.IHasTileEntity: a block that owns a block entity type, only the members this mod calls.
package mekanism.common.block.interfaces;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public interface IHasTileEntity<TILE extends BlockEntity> {

    Supplier<? extends BlockEntityType<? extends TILE>> getTileType();

    default TILE createDummyBlockEntity(BlockPos pos, BlockState state) {
        return getTileType().get().create(pos, state);
    }
}
