package com.jalvinex.productivebeesgenesis.recipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the machine crafting recipe serializer ({@code productivebeesgenesis:apiary_shaped},
 * used by the tier-upgrade recipes of the centrifuges and apiaries) and the empty bee cage
 * ingredient type ({@code productivebeesgenesis:empty_bee_cage}).
 */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class MachineCraftingRegistrar {
    public static final ResourceLocation APIARY_SHAPED = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "apiary_shaped");
    public static final ResourceLocation EMPTY_BEE_CAGE = ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "empty_bee_cage");

    private MachineCraftingRegistrar() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.RECIPE_SERIALIZER, APIARY_SHAPED, () -> ApiaryShapedRecipe.SERIALIZER);
        event.register(NeoForgeRegistries.Keys.INGREDIENT_TYPES, EMPTY_BEE_CAGE, () -> EmptyBeeCageIngredient.TYPE);
    }
}
