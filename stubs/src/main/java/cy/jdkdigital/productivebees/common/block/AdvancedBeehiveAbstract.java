// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.block.AdvancedBeehiveAbstract: the base of the bee mod's hive blocks, only the members this mod calls.
package cy.jdkdigital.productivebees.common.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class AdvancedBeehiveAbstract extends Block {
    protected AdvancedBeehiveAbstract(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
