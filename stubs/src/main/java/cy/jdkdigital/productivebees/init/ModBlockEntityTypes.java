// Stand-in for the bee mod's cy.jdkdigital.productivebees.init.ModBlockEntityTypes: the bee mod's block entity types, only what the block entities here need.
package cy.jdkdigital.productivebees.init;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.CentrifugeBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.HeatedCentrifugeBlockEntity;
import cy.jdkdigital.productivebees.common.block.entity.PoweredCentrifugeBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntityTypes {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "productivebees");

    /**
     * Only the oak advanced beehive is a valid block here; the bee mod lists the advanced hive of
     * every wood.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdvancedBeehiveBlockEntity>> ADVANCED_HIVE = BLOCK_ENTITIES.register("advanced_beehive",
            () -> BlockEntityType.Builder.of(AdvancedBeehiveBlockEntity::new, ModBlocks.ADVANCED_OAK_BEEHIVE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CentrifugeBlockEntity>> CENTRIFUGE = BLOCK_ENTITIES.register("centrifuge",
            () -> BlockEntityType.Builder.of(CentrifugeBlockEntity::new, ModBlocks.CENTRIFUGE.get()).build(null));
    /**
     * Built with no valid blocks in this stub, unlike the bee mod, which ties each centrifuge type
     * to its own block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoweredCentrifugeBlockEntity>> POWERED_CENTRIFUGE = BLOCK_ENTITIES.register("powered_centrifuge",
            () -> BlockEntityType.Builder.of(PoweredCentrifugeBlockEntity::new).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HeatedCentrifugeBlockEntity>> HEATED_CENTRIFUGE = BLOCK_ENTITIES.register("heated_centrifuge",
            () -> BlockEntityType.Builder.of(HeatedCentrifugeBlockEntity::new).build(null));

    private ModBlockEntityTypes() {}
}
