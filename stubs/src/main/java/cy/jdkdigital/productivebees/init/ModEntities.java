// Stand-in for the bee mod's cy.jdkdigital.productivebees.init.ModEntities: the bee mod's entity types, only the members this mod calls.
package cy.jdkdigital.productivebees.init;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /** Bees that live in hives (the dedicated, non-configurable bees). */
    public static final DeferredRegister<EntityType<?>> HIVE_BEES = DeferredRegister.create(Registries.ENTITY_TYPE, "productivebees");
    /** Bees that live in solitary nests. */
    public static final DeferredRegister<EntityType<?>> SOLITARY_BEES = DeferredRegister.create(Registries.ENTITY_TYPE, "productivebees");
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "productivebees");

    public static final DeferredHolder<EntityType<?>, EntityType<ConfigurableBee>> CONFIGURABLE_BEE = ENTITIES.register("configurable_bee",
            () -> EntityType.Builder.<ConfigurableBee>of(ConfigurableBee::new, MobCategory.CREATURE).build("configurable_bee"));

    private ModEntities() {}
}
