// Stand-in for the bee mod's cy.jdkdigital.productivebees.init.ModBlocks: the bee mod's blocks, only the members this mod calls.
package cy.jdkdigital.productivebees.init;

import java.util.function.Supplier;

import cy.jdkdigital.productivebees.common.block.AdvancedBeehive;
import cy.jdkdigital.productivebees.common.block.Centrifuge;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "productivebees");

    /**
     * Every block here uses default properties, so none has the strength or sound the bee mod
     * gives it.
     */
    public static final DeferredHolder<Block, AdvancedBeehive> ADVANCED_OAK_BEEHIVE = block("advanced_oak_beehive", () -> new AdvancedBeehive(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Centrifuge> CENTRIFUGE = block("centrifuge", () -> new Centrifuge(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> COMB_GHOSTLY = block("comb_ghostly", () -> new Block(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> COMB_MILKY = block("comb_milky", () -> new Block(BlockBehaviour.Properties.of()));
    public static final DeferredHolder<Block, Block> COMB_POWDERY = block("comb_powdery", () -> new Block(BlockBehaviour.Properties.of()));

    private ModBlocks() {}

    private static <B extends Block> DeferredHolder<Block, B> block(String name, Supplier<B> factory) {
        return BLOCKS.register(name, factory);
    }
}
