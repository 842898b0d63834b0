// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient: a bee used as a recipe ingredient, only the members this mod calls.
package cy.jdkdigital.productivebees.common.crafting.ingredient;

import java.util.Objects;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class BeeIngredient {
    private final EntityType<? extends Bee> bee;
    private final ResourceLocation beeType;
    private final boolean configurable;
    private @Nullable Entity cachedEntity;

    /** A configurable bee of the given type. */
    public BeeIngredient(EntityType<? extends Bee> bee, ResourceLocation beeType) {
        this(bee, beeType, true);
    }

    /** A bee with its own entity type; its type id is the entity type's id. */
    public BeeIngredient(EntityType<? extends Bee> bee) {
        this(bee, EntityType.getKey(bee), false);
    }

    private BeeIngredient(EntityType<? extends Bee> bee, ResourceLocation beeType, boolean configurable) {
        this.bee = bee;
        this.beeType = beeType;
        this.configurable = configurable;
    }

    public EntityType<? extends Bee> getBeeEntity() {
        return bee;
    }

    /** The bee type id, e.g. "productivebees:diamond" or "minecraft:bee". */
    public ResourceLocation getBeeType() {
        return beeType;
    }

    public boolean isConfigurable() {
        return configurable;
    }

    /** A bee of this kind made once in the given level (for display), or null when none can be made. */
    public @Nullable Entity getCachedEntity(Level level) {
        if (cachedEntity == null && level != null) {
            Entity entity = bee.create(level);
            if (entity instanceof ConfigurableBee configurableBee) configurableBee.setBeeType(beeType);
            cachedEntity = entity;
        }
        return cachedEntity;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BeeIngredient that && that.beeType.equals(beeType) && that.bee == bee;
    }

    @Override
    public int hashCode() {
        return Objects.hash(beeType);
    }

    @Override
    public String toString() {
        return "BeeIngredient{" + beeType + "}";
    }
}
