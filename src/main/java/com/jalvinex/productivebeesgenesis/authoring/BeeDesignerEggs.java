/*
 * Converts between bee identities and spawn-egg stacks or their JSON item form, covering the
 * vanilla bee egg, dedicated mod eggs and the configurable egg whose entity data names the bee
 * type. egg and output build a stack or JSON for an identity, retarget rewrites an existing egg
 * JSON to a new bee, and validate parses JSON into a stack. The two bee overloads resolve the bee
 * back from a stack or from JSON, returning null for data holding "types" or a mismatched id;
 * validate requires both to agree. normalize turns SNBT entity data into JSON before any of this
 * inspection.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.apiary.BeeSpawnEggHelper;
import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.common.item.SpawnEgg;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/** Context-free helpers for vanilla and configurable bee spawn eggs. */
public final class BeeDesignerEggs {
    private BeeDesignerEggs() {}
    public static List<String> bees() {
        // A TreeSet gives a sorted, duplicate-free list combining data-driven bees, the vanilla
        // bee and bees with dedicated eggs, before alias identities are dropped.
        TreeSet<String> result = new TreeSet<>();
        BeeReloadListener.INSTANCE.getData().keySet().forEach(bee -> result.add(bee.toString()));
        result.add("minecraft:bee");
        for (DeferredHolder<Item, ? extends Item> egg : ModItems.SPAWN_EGGS) {
            ResourceLocation bee = bee(egg.get().getDefaultInstance());
            if (bee != null) result.add(bee.toString());
        }
        result.removeIf(identity -> BeeDesignerIdentity.isAlias(ResourceLocation.parse(identity)));
        return List.copyOf(result);
    }
    /**
     * Prefers the vanilla egg, then the first dedicated mod egg that resolves to this bee;
     * otherwise it builds a configurable egg whose entity data holds the configurable entity id
     * and the raw bee text as "type", for example type "mymod:ruby".
     */
    public static ItemStack egg(String raw) {
        ResourceLocation bee = ResourceLocation.parse(raw);
        if (bee.equals(ResourceLocation.parse("minecraft:bee"))) return new ItemStack(Items.BEE_SPAWN_EGG);
        for (DeferredHolder<Item, ? extends Item> egg : ModItems.SPAWN_EGGS) {
            ItemStack stack = egg.get().getDefaultInstance();
            if (bee.equals(bee(stack))) return stack;
        }
        ItemStack configurable = ModItems.CONFIGURABLE_SPAWN_EGG.get().getDefaultInstance();
        CompoundTag tag = new CompoundTag();
        tag.putString("id", "productivebees:configurable_bee");
        tag.putString("type", raw);
        configurable.set(DataComponents.ENTITY_DATA, CustomData.of(tag));
        return configurable;
    }
    public static JsonObject output(String raw) {
        ItemStack egg = egg(raw);
        JsonObject result = new JsonObject();
        result.addProperty("id", BuiltInRegistries.ITEM.getKey(egg.getItem()).toString());
        CustomData data = egg.get(DataComponents.ENTITY_DATA);
        // Entity data appears in the JSON only when the stack carries it, which the configurable
        // egg always does.
        if (data != null) {
            JsonObject components = new JsonObject();
            components.add("minecraft:entity_data", CompoundTag.CODEC.encodeStart(JsonOps.INSTANCE, data.copyTag()).getOrThrow());
            result.add("components", components);
        }
        return result;
    }
    /** Preserves other components while replacing only the generated egg fields. */
    public static JsonObject retarget(JsonObject previous, String rawBee) {
        // normalize works on a deep copy, so the caller's object is not modified.
        JsonObject result = normalize(previous);
        JsonObject generated = output(rawBee);
        result.add("id", generated.get("id"));
        // The legacy "item" key is dropped because bee(JsonObject) reads "id" first and falls back
        // to "item".
        result.remove("item");
        JsonObject components = BeeDesignerDocument.object(result, "components");
        JsonObject entityData = components.has("minecraft:entity_data") && components.get("minecraft:entity_data").isJsonObject()
                ? components.getAsJsonObject("minecraft:entity_data") : new JsonObject();
        // "types" is removed because both bee resolvers return null when it is present.
        entityData.remove("types");
        if (generated.has("components")) {
            JsonObject generatedData = generated.getAsJsonObject("components").getAsJsonObject("minecraft:entity_data");
            // For a configurable target the generated id and type entries overwrite the old ones
            // while other entity-data keys survive.
            generatedData.entrySet().forEach(entry -> entityData.add(entry.getKey(), entry.getValue().deepCopy()));
        } else {
            // When the generated egg has no entity data, the id is set to the bee and any leftover
            // configurable "type" is removed.
            entityData.addProperty("id", ResourceLocation.parse(rawBee).toString());
            entityData.remove("type");
        }
        components.add("minecraft:entity_data", entityData);
        return result;
    }
    public static ItemStack validate(JsonObject raw, HolderLookup.Provider provider) {
        JsonObject normalized = normalize(raw);
        if (normalized.has("count")) {
            try {
                // The count must be a JSON number that converts exactly to an int, so 1.5 or a
                // value beyond int range fails, and it must lie in 1..64; every failure becomes
                // designer.error.egg_count.
                if (!normalized.get("count").isJsonPrimitive() || !normalized.getAsJsonPrimitive("count").isNumber()) {
                    throw new ArithmeticException("Expected numeric count");
                }
                int count = normalized.get("count").getAsBigDecimal().intValueExact();
                if (count < 1 || count > 64) throw new ArithmeticException("Count outside 1..64");
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("designer.error.egg_count", exception);
            }
        }
        // getOrThrow raises when the codec rejects the item or its components.
        ItemStack stack = ItemStack.CODEC.parse(provider.createSerializationContext(JsonOps.INSTANCE), normalized).getOrThrow();
        // The bee resolved from the parsed stack must match the one read from the JSON, and the
        // count must fit the item's stack size, so count 64 is rejected for an item that stacks to
        // 16.
        if (bee(stack) == null || !bee(stack).equals(bee(normalized)) || stack.getCount() > stack.getMaxStackSize())
            throw new IllegalArgumentException("designer.error.invalid_bee_egg");
        return stack;
    }
    @Nullable
    public static ResourceLocation bee(ItemStack stack) {
        // A vanilla bee egg counts as minecraft:bee unless its entity data names a different id.
        if (stack.is(Items.BEE_SPAWN_EGG)) {
            CustomData data = stack.get(DataComponents.ENTITY_DATA);
            if (data != null && data.copyTag().contains("id") && !data.copyTag().getString("id").equals("minecraft:bee")) return null;
            return ResourceLocation.parse("minecraft:bee");
        }
        CustomData data = stack.get(DataComponents.ENTITY_DATA);
        // Entity data containing "types" yields no single bee.
        if (data != null && data.copyTag().contains("types")) return null;
        return BeeSpawnEggHelper.getBeeType(stack);
    }

    /** Converts SNBT entity data into its typed JSON form. */
    public static JsonObject normalize(JsonObject raw) {
        // Only string-valued entity data is rewritten: for example the SNBT text
        // {type:"mymod:ruby"} becomes the JSON object {"type":"mymod:ruby"}, and every other shape
        // is kept as given.
        JsonObject normalized = raw.deepCopy();
        JsonObject components = normalized.has("components") && normalized.get("components").isJsonObject()
                ? normalized.getAsJsonObject("components") : null;
        if (components != null && components.has("minecraft:entity_data") && components.get("minecraft:entity_data").isJsonPrimitive()) {
            try {
                CompoundTag tag = TagParser.parseTag(components.get("minecraft:entity_data").getAsString());
                components.add("minecraft:entity_data", CompoundTag.CODEC.encodeStart(JsonOps.INSTANCE, tag).getOrThrow());
            } catch (CommandSyntaxException exception) {
                // An SNBT parse failure is reported with the same key as other invalid eggs.
                throw new IllegalArgumentException("designer.error.invalid_bee_egg", exception);
            }
        }
        return normalized;
    }

    @Nullable public static ResourceLocation bee(JsonObject raw) {
        JsonObject normalized = normalize(raw);
        // The item comes from "id", falling back to "item"; an unparseable or unregistered item
        // gives null.
        ResourceLocation item = ResourceLocation.tryParse(BeeDesignerDocument.text(normalized, "id", BeeDesignerDocument.text(normalized, "item", "")));
        if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) return null;
        Item stackItem = BuiltInRegistries.ITEM.get(item);
        if (!(stackItem instanceof SpawnEgg) && stackItem != Items.BEE_SPAWN_EGG) return null;
        // For mod eggs the bee is the entity type the egg item reports for an empty stack.
        ResourceLocation egg = stackItem == Items.BEE_SPAWN_EGG ? ResourceLocation.parse("minecraft:bee")
                : EntityType.getKey(((SpawnEgg) stackItem).getType(ItemStack.EMPTY));
        JsonObject components = normalized.has("components") && normalized.get("components").isJsonObject()
                ? normalized.getAsJsonObject("components") : null;
        JsonObject data = components != null && components.has("minecraft:entity_data")
                && components.get("minecraft:entity_data").isJsonObject()
                ? components.getAsJsonObject("minecraft:entity_data") : null;
        // Entity data with "types", or with an id differing from the egg's entity type, gives
        // null.
        if (data != null && (data.has("types") || (data.has("id") && !egg.toString().equals(BeeDesignerDocument.text(data, "id", "")))))
            return null;
        // The configurable egg takes its bee from the entity-data "type", for example
        // "mymod:ruby"; without entity data there is no bee.
        if (egg.toString().equals("productivebees:configurable_bee")) {
            return data == null ? null : ResourceLocation.tryParse(BeeDesignerDocument.text(data, "type", ""));
        }
        return egg;
    }
}
