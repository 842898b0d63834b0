// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.crafting.ingredient.ComponentIngredient ("productivebees:component"): items carrying given data components, only the members this mod calls.
package cy.jdkdigital.productivebees.common.crafting.ingredient;

import java.util.List;
import java.util.stream.Stream;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;
import net.neoforged.neoforge.common.crafting.IngredientType;

/**
 * JSON: {"type": "productivebees:component", "items": "<item id or list>", "components": {...}}; a
 * stack matches when its item is listed and it carries each given component value (other
 * components may differ).
 */
public class ComponentIngredient implements ICustomIngredient {
    public static final MapCodec<ComponentIngredient> CODEC = DataComponentIngredient.CODEC.xmap(ComponentIngredient::new, ingredient -> ingredient.match);
    public static final IngredientType<ComponentIngredient> TYPE = new IngredientType<>(CODEC);

    private final DataComponentIngredient match;

    private ComponentIngredient(DataComponentIngredient match) {
        this.match = match;
    }

    /** Matches the stack's item carrying the stack's component changes. */
    public static Ingredient of(ItemStack stack) {
        return new ComponentIngredient(new DataComponentIngredient(List.of(stack.getItem()), stack.getComponentsPatch(), false)).toVanilla();
    }

    @Override
    public boolean test(ItemStack stack) {
        return match.test(stack);
    }

    @Override
    public Stream<ItemStack> getItems() {
        return match.getItems();
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public IngredientType<?> getType() {
        return TYPE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComponentIngredient that && that.match.equals(match);
    }

    @Override
    public int hashCode() {
        return match.hashCode();
    }
}
