// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.entity.HeatedCentrifugeBlockEntity: the heated (strongest) powered centrifuge, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block.entity;

import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HeatedCentrifugeBlockEntity extends PoweredCentrifugeBlockEntity {
    public HeatedCentrifugeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.HEATED_CENTRIFUGE.get(), pos, state);
    }
}
