// Stand-in for the bee mod's cy.jdkdigital.productivebees.init.ModRecipeTypes: the bee mod's recipe types and serializers, only the members this mod calls.
package cy.jdkdigital.productivebees.init;

import com.mojang.serialization.MapCodec;

import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeFishingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;
import cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BottlerRecipe;
import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipeTypes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "productivebees");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "productivebees");

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AdvancedBeehiveRecipe>> ADVANCED_BEEHIVE = serializer("advanced_beehive", AdvancedBeehiveRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<CentrifugeRecipe>> CENTRIFUGE = serializer("centrifuge", CentrifugeRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BeeBreedingRecipe>> BEE_BREEDING = serializer("bee_breeding", BeeBreedingRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BeeConversionRecipe>> BEE_CONVERSION = serializer("bee_conversion", BeeConversionRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BeeFishingRecipe>> BEE_FISHING = serializer("bee_fishing", BeeFishingRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BeeSpawningRecipe>> BEE_SPAWNING = serializer("bee_spawning", BeeSpawningRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BlockConversionRecipe>> BLOCK_CONVERSION = serializer("block_conversion", BlockConversionRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ItemConversionRecipe>> ITEM_CONVERSION = serializer("item_conversion", ItemConversionRecipe.CODEC);
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<BottlerRecipe>> BOTTLER = serializer("bottler", BottlerRecipe.CODEC);

    public static final DeferredHolder<RecipeType<?>, RecipeType<AdvancedBeehiveRecipe>> ADVANCED_BEEHIVE_TYPE = type("advanced_beehive");
    public static final DeferredHolder<RecipeType<?>, RecipeType<CentrifugeRecipe>> CENTRIFUGE_TYPE = type("centrifuge");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeBreedingRecipe>> BEE_BREEDING_TYPE = type("bee_breeding");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeConversionRecipe>> BEE_CONVERSION_TYPE = type("bee_conversion");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeFishingRecipe>> BEE_FISHING_TYPE = type("bee_fishing");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeSpawningRecipe>> BEE_SPAWNING_TYPE = type("bee_spawning");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BlockConversionRecipe>> BLOCK_CONVERSION_TYPE = type("block_conversion");
    public static final DeferredHolder<RecipeType<?>, RecipeType<ItemConversionRecipe>> ITEM_CONVERSION_TYPE = type("item_conversion");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BottlerRecipe>> BOTTLER_TYPE = type("bottler");

    private ModRecipeTypes() {}

    private static <T extends Recipe<?>> DeferredHolder<RecipeSerializer<?>, RecipeSerializer<T>> serializer(String name, MapCodec<T> codec) {
        return RECIPE_SERIALIZERS.register(name, () -> new Serializer<>(codec));
    }

    private static <T extends Recipe<?>> DeferredHolder<RecipeType<?>, RecipeType<T>> type(String name) {
        return RECIPE_TYPES.register(name, () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("productivebees", name)));
    }

    /** A serializer made from a recipe's map codec; on the network the recipe travels as that codec's NBT. */
    private record Serializer<T extends Recipe<?>>(MapCodec<T> codec, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec)
            implements RecipeSerializer<T> {
        Serializer(MapCodec<T> codec) {
            this(codec, ByteBufCodecs.fromCodecWithRegistries(codec.codec()));
        }
    }
}
