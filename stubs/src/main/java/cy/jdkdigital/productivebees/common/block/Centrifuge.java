// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.Centrifuge: the centrifuge block, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block;

import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;
import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Starts with RUNNING false, creates a CentrifugeBlockEntity and gives it a ticker on the server
 * only. This stub has no use action and opens no screen, unlike the bee mod's centrifuge.
 */
public class Centrifuge extends Block implements EntityBlock {
    /** True while the centrifuge works on a recipe. */
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    public Centrifuge(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(RUNNING, false));
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CentrifugeBlockEntity(pos, state);
    }

    /** Centrifuges work on the server side only. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntityTypes.CENTRIFUGE.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<CentrifugeBlockEntity>) CentrifugeBlockEntity::tick;
    }
}
