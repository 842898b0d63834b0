// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.entity.bee.ProductiveBee: the base of the bee mod's bees, only the members this mod calls.
package cy.jdkdigital.productivebees.common.entity.bee;

import cy.jdkdigital.productivebees.common.item.SpawnEgg;
import cy.jdkdigital.productivebees.init.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.registries.DeferredHolder;

public class ProductiveBee extends Bee {
    private boolean converted;

    public ProductiveBee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    /** The bee type id; for the bee mod's own bees their entity type's id. */
    public ResourceLocation getBeeType() {
        return EntityType.getKey(getType());
    }

    /** The bee's name part of its type id, e.g. "diamond" for "productivebees:diamond". */
    public String getBeeName() {
        return getBeeType().getPath();
    }

    /** The item picking the bee gives: its dedicated spawn egg, or nothing. */
    public ItemStack getPickedResult(HitResult target) {
        for (DeferredHolder<Item, ? extends Item> egg : ModItems.SPAWN_EGGS) {
            if (egg.get() instanceof SpawnEgg spawnEgg && spawnEgg.getType(ItemStack.EMPTY) == getType()) return new ItemStack(egg.get());
        }
        return ItemStack.EMPTY;
    }

    /** The model name the bee is drawn with ("" for the default model). */
    public String getRenderer() {
        return "";
    }

    /** True once the bee has turned a block or item during its last trip. */
    public boolean hasConverted() {
        return converted;
    }

    public void setHasConverted(boolean converted) {
        this.converted = converted;
    }
}
