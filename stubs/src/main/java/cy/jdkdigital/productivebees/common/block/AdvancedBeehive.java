// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.AdvancedBeehive: the advanced hive block, only what placing and ticking its block entity needs.
package cy.jdkdigital.productivebees.common.block;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntityAbstract;
import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Creates an AdvancedBeehiveBlockEntity and gives it a ticker on the server only. This stub has no
 * use action, so it opens no hive screen, unlike the bee mod's advanced hive.
 */
public class AdvancedBeehive extends AdvancedBeehiveAbstract implements EntityBlock {
    public AdvancedBeehive(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvancedBeehiveBlockEntity(pos, state);
    }

    /** Hives work on the server side only. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != ModBlockEntityTypes.ADVANCED_HIVE.get()) return null;
        return (BlockEntityTicker<T>) (BlockEntityTicker<AdvancedBeehiveBlockEntityAbstract>) AdvancedBeehiveBlockEntityAbstract::tick;
    }
}
