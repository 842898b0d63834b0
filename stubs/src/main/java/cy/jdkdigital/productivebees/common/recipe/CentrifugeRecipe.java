// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe: a centrifuge recipe (input item -> chanced items and a fluid), only the members this mod calls.
package cy.jdkdigital.productivebees.common.recipe;

import java.util.List;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import cy.jdkdigital.productivebees.ProductiveBeesConfig;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivelib.common.block.entity.InventoryHandlerHelper;
import cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

public class CentrifugeRecipe extends TagOutputRecipe implements Recipe<RecipeInput> {
    /** JSON: "ingredient", "outputs" (chanced outputs), optional "fluid" ({"fluid", "amount"}) and "processingTime". */
    public static final MapCodec<CentrifugeRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(recipe -> recipe.ingredient),
            ChancedOutput.LIST_CODEC.optionalFieldOf("outputs", List.of()).forGetter(recipe -> recipe.itemOutput),
            SizedFluidIngredient.FLAT_CODEC.optionalFieldOf("fluid").forGetter(recipe -> recipe.fluidOutput),
            Codec.INT.optionalFieldOf("processingTime", 0).forGetter(recipe -> recipe.processingTime)
    ).apply(instance, (ingredient, outputs, fluid, time) -> new CentrifugeRecipe(ingredient, outputs, fluid.orElse(null), time)));

    public final Ingredient ingredient;
    public final Optional<SizedFluidIngredient> fluidOutput;
    public final int processingTime;

    public CentrifugeRecipe(Ingredient ingredient, List<ChancedOutput> itemOutput, @Nullable SizedFluidIngredient fluidOutput, int processingTime) {
        super(itemOutput);
        this.ingredient = ingredient;
        this.fluidOutput = Optional.ofNullable(fluidOutput);
        this.processingTime = processingTime;
    }

    /** The fluid output as a stack (its first fluid with the ingredient's amount), or empty. */
    public FluidStack getFluidOutputs() {
        if (fluidOutput.isEmpty()) return FluidStack.EMPTY;
        FluidStack[] fluids = fluidOutput.get().getFluids();
        return fluids.length == 0 ? FluidStack.EMPTY : fluids[0].copy();
    }

    /** The recipe's "processingTime" when positive, else the configured default. */
    public int getProcessingTime() {
        return processingTime > 0 ? processingTime : ProductiveBeesConfig.GENERAL.centrifugeProcessingTime.get();
    }

    /**
     * Matches when the input item fits the ingredient: the item in the machine's input slot
     * ({@link InventoryHandlerHelper#INPUT_SLOT}), or the only item of a one-item input.
     */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        int slot = input.size() > InventoryHandlerHelper.INPUT_SLOT ? InventoryHandlerHelper.INPUT_SLOT : 0;
        return input.size() > 0 && ingredient.test(input.getItem(slot));
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipeTypes.CENTRIFUGE.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipeTypes.CENTRIFUGE_TYPE.get();
    }
}
