// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.item.BeeCage: a cage item that can hold one bee, only the members this mod calls.
package cy.jdkdigital.productivebees.common.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class BeeCage extends Item {
    public BeeCage(Properties properties) {
        super(properties);
    }

    /** True when the stack is a cage holding a bee (its saved entity data). */
    public static boolean isFilled(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BeeCage)) return false;
        CustomData data = stack.get(DataComponents.ENTITY_DATA);
        return data != null && !data.isEmpty();
    }
}
