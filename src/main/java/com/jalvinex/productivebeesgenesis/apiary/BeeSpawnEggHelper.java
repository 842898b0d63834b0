package com.jalvinex.productivebeesgenesis.apiary;

import cy.jdkdigital.productivebees.common.item.SpawnEgg;
import cy.jdkdigital.productivebees.init.ModDataComponents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jetbrains.annotations.Nullable;

/**
 * Which bee a spawn egg of the bee mod spawns.
 */
public final class BeeSpawnEggHelper {
    private BeeSpawnEggHelper() {
    }

    /**
     * The bee type of a bee-mod spawn egg: the egg's bee type component (the configurable egg), a
     * {@code type} in its entity data, else the entity type it spawns. Null for other items.
     */
    @Nullable
    public static ResourceLocation getBeeType(ItemStack stack) {
        if (!(stack.getItem() instanceof SpawnEgg egg)) {
            return null;
        }
        ResourceLocation component = stack.get(ModDataComponents.BEE_TYPE.get());
        if (component != null) {
            return component;
        }
        CustomData data = stack.get(DataComponents.ENTITY_DATA);
        if (data != null) {
            ResourceLocation type = BeeNbtHelper.resolveBeeTypeKey(data.copyTag());
            if (type != null && data.copyTag().contains("type")) {
                return type;
            }
        }
        EntityType<?> type = egg.getType(stack);
        return type == null ? null : EntityType.getKey(type);
    }
}
