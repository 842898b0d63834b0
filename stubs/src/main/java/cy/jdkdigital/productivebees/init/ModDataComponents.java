// Stand-in for Productive Bees' cy.jdkdigital.productivebees.init.ModDataComponents: the bee mod's item data components.
package cy.jdkdigital.productivebees.init;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModDataComponents {
    /** Bee type of a configurable comb, comb block or spawn egg. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BEE_TYPE = component("bee_type");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> BEE_TYPE_LIST = component("bee_type_list");
    /** Bee types listed on an entity filter upgrade. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<ResourceLocation>>> ENTITY_TYPE_LIST = component("entity_type_list");

    private ModDataComponents() {}

    private static <T> DeferredHolder<DataComponentType<?>, DataComponentType<T>> component(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("productivebees", name);
        return new DeferredHolder<>(id, () -> new DataComponentType<T>() {
            @Override
            public String toString() {
                return id.toString();
            }
        });
    }
}
