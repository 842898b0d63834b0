// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.common.recipe.TagOutputRecipe: a recipe base with chanced item outputs, only the members this mod calls.
package cy.jdkdigital.productivelib.common.recipe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public abstract class TagOutputRecipe {
    public final List<ChancedOutput> itemOutput;

    protected TagOutputRecipe(List<ChancedOutput> itemOutput) {
        this.itemOutput = List.copyOf(itemOutput);
    }

    /**
     * Resolves each output's ingredient to its first matching stack (so tag outputs follow the
     * current tags), keyed by that stack in output order. Outputs whose ingredient matches nothing
     * are left out. A new map is built on every call.
     */
    public Map<ItemStack, ChancedOutput> getRecipeOutputs() {
        Map<ItemStack, ChancedOutput> outputs = new LinkedHashMap<>();
        for (ChancedOutput output : itemOutput) {
            ItemStack[] stacks = output.ingredient().getItems();
            if (stacks.length > 0 && !stacks[0].isEmpty()) {
                outputs.put(stacks[0].copy(), output);
            }
        }
        return outputs;
    }

    /** One output: an item (or tag) ingredient, a count range and a drop chance. */
    public record ChancedOutput(Ingredient ingredient, int min, int max, float chance) {
        public static final Codec<ChancedOutput> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Ingredient.CODEC.fieldOf("item").forGetter(ChancedOutput::ingredient),
                Codec.INT.optionalFieldOf("min", 1).forGetter(ChancedOutput::min),
                Codec.INT.optionalFieldOf("max", 1).forGetter(ChancedOutput::max),
                Codec.FLOAT.optionalFieldOf("chance", 1F).forGetter(ChancedOutput::chance)
        ).apply(instance, ChancedOutput::new));
        public static final Codec<List<ChancedOutput>> LIST_CODEC = CODEC.listOf();
    }
}
