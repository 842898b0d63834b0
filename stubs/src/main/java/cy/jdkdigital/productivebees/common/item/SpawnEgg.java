// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.item.SpawnEgg: a spawn egg of one of the bee mod's bees, only the members this mod calls.
package cy.jdkdigital.productivebees.common.item;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class SpawnEgg extends Item {
    private final Supplier<? extends EntityType<?>> type;

    public SpawnEgg(Supplier<? extends EntityType<?>> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    /** The entity the egg spawns: the stack's entity data "id" when it names a known type, else the egg's own. */
    public EntityType<?> getType(ItemStack stack) {
        CustomData data = stack.isEmpty() ? null : stack.get(DataComponents.ENTITY_DATA);
        if (data != null) {
            String id = data.copyTag().getString("id");
            if (!id.isEmpty()) {
                EntityType<?> named = EntityType.byString(id).orElse(null);
                if (named != null) return named;
            }
        }
        return type.get();
    }
}
