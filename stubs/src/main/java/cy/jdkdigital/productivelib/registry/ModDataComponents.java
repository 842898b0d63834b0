// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.registry.ModDataComponents: the library's item data components, only the members this mod calls.
package cy.jdkdigital.productivelib.registry;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "productivelib");

    /** Bee types an entity filter upgrade lets through. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> ENTITY_TYPE_LIST = DATA_COMPONENTS.register("entity_type_list",
            () -> DataComponentType.<List<ResourceLocation>>builder().persistent(ResourceLocation.CODEC.listOf()).build());

    private ModDataComponents() {}
}
