/*
 * Defines a recipe ingredient that accepts only an empty stack of one chosen Productive Bees cage
 * item. The codec reads that item by registry name from an "item" field and rejects any item that
 * is not a BeeCage, and TYPE wraps the codec so the ingredient can be registered.
 */
package com.jalvinex.productivebeesgenesis.recipe;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import cy.jdkdigital.productivebees.common.item.BeeCage;

import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

public record EmptyBeeCageIngredient(Item item) implements ICustomIngredient {
    public static final MapCodec<EmptyBeeCageIngredient> CODEC = BuiltInRegistries.ITEM.byNameCodec()
        .validate(item -> item instanceof BeeCage ? DataResult.success(item) : DataResult.error(() -> "Expected a Productive Bees cage"))
        .fieldOf("item")
        .xmap(EmptyBeeCageIngredient::new, EmptyBeeCageIngredient::item);
    public static final IngredientType<EmptyBeeCageIngredient> TYPE = new IngredientType<>(CODEC);

    @Override
    public boolean test(ItemStack stack) {
        // A null stack, a different item, or a cage of the right item that already holds a bee all
        // fail the match.
        return stack != null && stack.is(item) && !BeeCage.isFilled(stack);
    }

    @Override
    public Stream<ItemStack> getItems() {
        return Stream.of(new ItemStack(item));
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return TYPE;
    }
}
