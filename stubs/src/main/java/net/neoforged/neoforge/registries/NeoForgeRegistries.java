// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: NeoForge's own registries
// (attachment types, condition codecs, custom ingredient types) and their keys; they sit in BuiltInRegistries.REGISTRY.
package net.neoforged.neoforge.registries;

import java.util.List;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.common.crafting.IngredientType;

/**
 * Declares only three of NeoForge's registries; the real class has many more, such as fluid types
 * and entity data serializers.
 */
public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES = key("attachment_types");
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS = key("condition_codecs");
        public static final ResourceKey<Registry<IngredientType<?>>> INGREDIENT_TYPES = key("ingredient_serializer");

        private Keys() {}

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", name));
        }
    }

    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = BuiltInRegistries.registerSimple(Keys.ATTACHMENT_TYPES);
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = BuiltInRegistries.registerSimple(Keys.CONDITION_CODECS);
    public static final Registry<IngredientType<?>> INGREDIENT_TYPES = BuiltInRegistries.registerSimple(Keys.INGREDIENT_TYPES);

    static {
        // NeoForge's own entries: the built-in loading conditions and custom ingredient types.
        condition("true", net.neoforged.neoforge.common.conditions.TrueCondition.CODEC);
        condition("false", net.neoforged.neoforge.common.conditions.FalseCondition.CODEC);
        condition("not", net.neoforged.neoforge.common.conditions.NotCondition.CODEC);
        condition("and", net.neoforged.neoforge.common.conditions.AndCondition.CODEC);
        condition("or", net.neoforged.neoforge.common.conditions.OrCondition.CODEC);
        condition("mod_loaded", net.neoforged.neoforge.common.conditions.ModLoadedCondition.CODEC);
        condition("tag_empty", net.neoforged.neoforge.common.conditions.TagEmptyCondition.CODEC);
        // Only seven conditions and one ingredient type are filled here, at class load; NeoForge
        // registers more of both, such as item_exists and compound ingredients.
        Registry.register(INGREDIENT_TYPES, ResourceLocation.fromNamespaceAndPath("neoforge", "components"),
                net.neoforged.neoforge.common.crafting.DataComponentIngredient.TYPE);
    }

    private static void condition(String name, MapCodec<? extends ICondition> codec) {
        Registry.register(CONDITION_SERIALIZERS, ResourceLocation.fromNamespaceAndPath("neoforge", name), codec);
    }

    /** NeoForge's registries, in the order their RegisterEvents are posted (after the game's own). */
    public static List<Registry<?>> all() {
        return List.of(ATTACHMENT_TYPES, CONDITION_SERIALIZERS, INGREDIENT_TYPES);
    }
}
