// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory: looks up bee ingredients by bee type id, only the members this mod calls.
package cy.jdkdigital.productivebees.common.crafting.ingredient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;

import org.jetbrains.annotations.Nullable;

public final class BeeIngredientFactory {
    private BeeIngredientFactory() {}

    /**
     * Every known bee by type id: loaded configurable bee types, then registered entity types that
     * live in beehives. Rebuilt on each call, so it follows reloads.
     */
    public static Map<String, BeeIngredient> getOrCreateList() {
        return getOrCreateList(false);
    }

    /** As {@link #getOrCreateList()}; with removeDeprecated, bee data marked "deprecated" is left out. */
    public static Map<String, BeeIngredient> getOrCreateList(boolean removeDeprecated) {
        Map<String, BeeIngredient> list = new TreeMap<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type.is(EntityTypeTags.BEEHIVE_INHABITORS) && type != ModEntities.CONFIGURABLE_BEE.get()) {
                BeeIngredient ingredient = entity(type);
                if (ingredient != null) list.put(ingredient.getBeeType().toString(), ingredient);
            }
        }
        BeeReloadListener.INSTANCE.getData().forEach((id, data) -> {
            if (!removeDeprecated || !data.getBoolean("deprecated")) {
                list.put(id.toString(), new BeeIngredient(ModEntities.CONFIGURABLE_BEE.get(), id));
            }
        });
        return new LinkedHashMap<>(list);
    }

    /**
     * A lazy ingredient for a bee type id: resolved on each get() against the current bee data
     * (configurable bees) or the entity registry; get() returns null for an unknown bee.
     */
    public static Supplier<BeeIngredient> getIngredient(String name) {
        return new Lookup(ResourceLocation.parse(name));
    }

    /** The bee type id a supplier stands for: the id it was made from, else its ingredient's type. */
    public static String name(Supplier<BeeIngredient> supplier) {
        if (supplier instanceof Lookup lookup) return lookup.id().toString();
        BeeIngredient ingredient = supplier.get();
        if (ingredient == null) throw new IllegalArgumentException("Unknown bee ingredient");
        return ingredient.getBeeType().toString();
    }

    private record Lookup(ResourceLocation id) implements Supplier<BeeIngredient> {
        @Override
        public @Nullable BeeIngredient get() {
            if (BeeReloadListener.INSTANCE.getData(id) != null) {
                return new BeeIngredient(ModEntities.CONFIGURABLE_BEE.get(), id);
            }
            return BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? entity(BuiltInRegistries.ENTITY_TYPE.get(id)) : null;
        }
    }

    /** Entity types named as bees (hive inhabitors or registered ones) are taken to be bees. */
    @SuppressWarnings("unchecked")
    private static @Nullable BeeIngredient entity(EntityType<?> type) {
        return type == null ? null : new BeeIngredient((EntityType<? extends Bee>) type);
    }
}
