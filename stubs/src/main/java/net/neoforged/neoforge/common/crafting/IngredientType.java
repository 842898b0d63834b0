// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.IngredientType: the codec of a custom ingredient kind,
// registered in NeoForgeRegistries.INGREDIENT_TYPES under the id used as its "type".
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.MapCodec;

public record IngredientType<T extends ICustomIngredient>(MapCodec<T> codec) {
}
