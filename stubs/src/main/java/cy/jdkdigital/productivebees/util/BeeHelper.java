// Stand-in for the bee mod's cy.jdkdigital.productivebees.util.BeeHelper: bee, produce and comb helpers, only the members this mod calls (or its mixins target).
package cy.jdkdigital.productivebees.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee;
import cy.jdkdigital.productivebees.common.recipe.AdvancedBeehiveRecipe;
import cy.jdkdigital.productivebees.common.recipe.BlockConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class BeeHelper {
    /** Block conversion recipes by bee type id, filled on first lookup. */
    private static final Map<String, List<RecipeHolder<BlockConversionRecipe>>> blockConversionRecipeMap = new HashMap<>();
    /** Item conversion recipes by bee type id, filled on first lookup. */
    private static final Map<String, List<RecipeHolder<ItemConversionRecipe>>> itemConversionRecipeMap = new HashMap<>();

    private BeeHelper() {}

    /** A bee's type id: the bee mod's own type, or the entity type's id for other bees. */
    public static ResourceLocation getBeeType(Bee bee) {
        return bee instanceof ProductiveBee productiveBee ? productiveBee.getBeeType() : EntityType.getKey(bee.getType());
    }

    /**
     * What a bee brings back to a hive: the outputs of the first advanced beehive recipe for its
     * type, each dropped with its chance in a count from min to max (comb blocks instead of
     * honeycombs when searchForNest). A bee without a recipe brings one honeycomb when it is the
     * vanilla bee, else nothing. The time multiplier does not change the roll here.
     */
    public static List<ItemStack> getBeeProduce(Level level, Bee bee, boolean searchForNest, double timeMultiplier) {
        ResourceLocation type = getBeeType(bee);
        List<ItemStack> produce = new ArrayList<>();
        for (RecipeHolder<AdvancedBeehiveRecipe> holder : level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.ADVANCED_BEEHIVE_TYPE.get())) {
            BeeIngredient ingredient = holder.value().ingredient.get();
            if (ingredient == null || !ingredient.getBeeType().equals(type)) continue;
            for (Map.Entry<ItemStack, TagOutputRecipe.ChancedOutput> entry : holder.value().getRecipeOutputs().entrySet()) {
                TagOutputRecipe.ChancedOutput output = entry.getValue();
                if (level.random.nextFloat() >= output.chance()) continue;
                int count = output.min() + (output.max() > output.min() ? level.random.nextInt(output.max() - output.min() + 1) : 0);
                if (count <= 0) continue;
                ItemStack stack = entry.getKey().copyWithCount(count);
                if (searchForNest) {
                    ItemStack block = getCombBlockFromHoneyComb(stack);
                    if (!block.isEmpty()) stack = block;
                }
                produce.add(stack);
            }
            return produce;
        }
        if (type.equals(EntityType.getKey(EntityType.BEE))) {
            produce.add(new ItemStack(searchForNest ? Items.HONEYCOMB_BLOCK : Items.HONEYCOMB));
        }
        return produce;
    }

    /** The first block conversion recipe of the bee's type whose "from" state (if any) the state has. */
    public static @Nullable RecipeHolder<BlockConversionRecipe> getBlockConversionRecipe(Bee bee, BlockState state) {
        String type = getBeeType(bee).toString();
        List<RecipeHolder<BlockConversionRecipe>> recipes = blockConversionRecipeMap.computeIfAbsent(type, key -> {
            List<RecipeHolder<BlockConversionRecipe>> list = new ArrayList<>();
            for (RecipeHolder<BlockConversionRecipe> holder : bee.level().getRecipeManager().getAllRecipesFor(ModRecipeTypes.BLOCK_CONVERSION_TYPE.get())) {
                if (names(holder.value().bees, key)) list.add(holder);
            }
            return list;
        });
        for (RecipeHolder<BlockConversionRecipe> holder : recipes) {
            if (holder.value().from.isEmpty() || matches(holder.value().from.get(), state)) return holder;
        }
        return null;
    }

    /** The first item conversion recipe of the bee's type whose ingredient takes the stack. */
    public static @Nullable RecipeHolder<ItemConversionRecipe> getItemConversionRecipe(Bee bee, ItemStack stack) {
        String type = getBeeType(bee).toString();
        List<RecipeHolder<ItemConversionRecipe>> recipes = itemConversionRecipeMap.computeIfAbsent(type, key -> {
            List<RecipeHolder<ItemConversionRecipe>> list = new ArrayList<>();
            for (RecipeHolder<ItemConversionRecipe> holder : bee.level().getRecipeManager().getAllRecipesFor(ModRecipeTypes.ITEM_CONVERSION_TYPE.get())) {
                if (names(holder.value().bees, key)) list.add(holder);
            }
            return list;
        });
        for (RecipeHolder<ItemConversionRecipe> holder : recipes) {
            if (holder.value().input.test(stack)) return holder;
        }
        return null;
    }

    private static boolean names(List<java.util.function.Supplier<BeeIngredient>> bees, String type) {
        for (java.util.function.Supplier<BeeIngredient> bee : bees) {
            BeeIngredient ingredient = bee.get();
            if (ingredient != null && ingredient.getBeeType().toString().equals(type)) return true;
        }
        return false;
    }

    /** Same block, and every property the wanted state sets has that value. */
    private static boolean matches(BlockState wanted, BlockState state) {
        if (wanted.getBlock() != state.getBlock()) return false;
        for (Map.Entry<Property<?>, Comparable<?>> value : wanted.getValues().entrySet()) {
            if (!state.hasProperty(value.getKey()) || !state.getValues().get(value.getKey()).equals(value.getValue())) return false;
        }
        return true;
    }

    /**
     * The comb block stack for a honeycomb stack, same count: the configurable comb block keeping
     * the comb's bee type, the vanilla honeycomb block, or the bee mod's "comb_x" for its
     * "honeycomb_x". Empty when the item has no comb block.
     */
    public static ItemStack getCombBlockFromHoneyComb(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        if (stack.is(ModItems.CONFIGURABLE_HONEYCOMB.get())) {
            ItemStack block = new ItemStack(ModItems.CONFIGURABLE_COMB_BLOCK.get(), stack.getCount());
            block.set(ModDataComponents.BEE_TYPE.get(), stack.get(ModDataComponents.BEE_TYPE.get()));
            return block;
        }
        if (stack.is(Items.HONEYCOMB)) return new ItemStack(Items.HONEYCOMB_BLOCK, stack.getCount());
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id != null && id.getPath().startsWith("honeycomb_")) {
            ResourceLocation combId = id.withPath("comb_" + id.getPath().substring("honeycomb_".length()));
            if (BuiltInRegistries.ITEM.containsKey(combId)) {
                Item comb = BuiltInRegistries.ITEM.get(combId);
                return new ItemStack(comb, stack.getCount());
            }
        }
        return ItemStack.EMPTY;
    }
}
