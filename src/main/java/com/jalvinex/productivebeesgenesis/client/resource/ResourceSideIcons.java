/*
 * Picks an item stack to show as the tab icon for each native resource type. It returns an empty
 * stack when the type is unavailable, has no icon item, or the item is not registered. Source jars
 * are also given a fill-contents component through reflection.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class ResourceSideIcons {
    private ResourceSideIcons() {}

    static ItemStack icon(ResourceNativeType type) {
        if (!type.available()) return ItemStack.EMPTY;
        // The switch expression lists every constant without a default, so adding a constant to
        // the enum breaks compilation here. CHEMICAL maps to null and therefore yields an empty
        // stack.
        String id = switch (type) {
            case ENERGY -> "mekanism:basic_energy_cube";
            case CHEMICAL -> null;
            case SOURCE -> "ars_nouveau:source_jar";
            case SOUL -> "industrialforegoingsouls:soul_surge";
            case AIR -> "pneumaticcraft:pressure_gauge";
            case EXPERIENCE -> "minecraft:experience_bottle";
            case LIGHTNING -> "ae2lt:lightning_collapse_matrix";
        };
        if (id == null) return ItemStack.EMPTY;
        ItemStack stack = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id))
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
        return type == ResourceNativeType.SOURCE && !stack.isEmpty() ? fullSourceJar(stack)
                : stack;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ItemStack fullSourceJar(ItemStack stack) {
        // Raw types let a component type and a value found only by name be set without
        // compile-time types. If the component is not registered, the jar is returned unchanged.
        DataComponentType component = BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(
                ResourceLocation.parse("ars_nouveau:block_fill_contents")).orElse(null);
        if (component == null) return stack;
        try {
            // Builds the contents from the int 10_000. If construction fails, a warning is logged
            // and the jar keeps its default contents.
            Object contents = Class.forName(
                    "com.hollingsworth.arsnouveau.common.items.data.BlockFillContents")
                    .getConstructor(int.class).newInstance(10_000);
            stack.set(component, contents);
        } catch (ReflectiveOperationException exception) {
            ProductiveBeesGenesis.LOGGER.warn("无法创建满魔源 Source Jar 页签图标", exception);
        }
        return stack;
    }
}
