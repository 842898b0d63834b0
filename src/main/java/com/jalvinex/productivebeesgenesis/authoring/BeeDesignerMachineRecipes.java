/*
 * Builds, inspects, converts and checks machine recipe JSON for three machine hosts, each recipe
 * ending in a spawn-egg item output. host() finds the host from the recipe's type. entries()
 * flattens each host's layout into Entry records that point back into the live JSON arrays, so
 * callers can edit, remove or reorder in place. append and replaceMaterial write materials in the
 * host's own layout, and migrate rebuilds a recipe for another host by clearing create()'s default
 * entries and re-appending each old one. Entries hold array indices, so a list taken before a
 * removal or append can point at the wrong element; validateStructure is the final check after
 * edits.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import cy.jdkdigital.productivebees.common.item.SpawnEgg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.creator.IngredientCreatorAccess;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class BeeDesignerMachineRecipes {
    private BeeDesignerMachineRecipes() {
    }

    /**
     * mod is the namespace that host() matches against a recipe's type, and host() tests the
     * constants in declaration order.
     */
    public enum Host {
        MI("modern_industrialization",
                Set.of("2.5.8", "2.5.10")),
        MBD2("mbd2", Set.of("21.1.1.a", "21.1.2")),
        MMR("modular_machinery_reborn", Set.of("3.0.20", "3.0.22"));

        public final String mod;
        public final Set<String> versions;

        Host(String mod, Set<String> versions) {
            this.mod = mod;
            this.versions = versions;
        }
    }

    /**
     * An unparsable type gives null. Any path under the MI or MBD2 namespace matches, but MMR also
     * needs the path machine_recipe, so modular_machinery_reborn:other is not recognised and the
     * method returns null.
     */
    public static @Nullable Host host(JsonObject recipe) {
        ResourceLocation type = ResourceLocation.tryParse(BeeDesignerDocument.text(recipe, "type", ""));
        if (type == null) {
            return null;
        }
        for (Host host : Host.values()) {
            if (type.getNamespace().equals(host.mod) && (host != Host.MMR || type.getPath().equals("machine_recipe"))) {
                return host;
            }
        }
        return null;
    }

    /**
     * Builds the smallest valid recipe for a host: duration 20, plus the host's required fields,
     * then a honey bottle item input and the egg's output item. The 180 by 70 MMR canvas fits
     * append's grid, whose first output lands at x 130, y 10. append resolves the host again from
     * type, so type must belong to host or it throws designer.error.machine_resource.
     */
    public static JsonObject create(Host host, String type, String machine, String egg) {
        JsonObject recipe = BeeDesignerDocument.recipe(type);
        recipe.addProperty(host == Host.MMR ? "time" : "duration", 20);
        if (host == Host.MI) {
            recipe.addProperty("eu", 1);
        }
        if (host == Host.MBD2) {
            recipe.addProperty("priority", 0);
            // MBD2 keeps entries in inputs and outputs objects keyed by capability name; append
            // fills these.
            recipe.add("inputs", new JsonObject());
            recipe.add("outputs", new JsonObject());
        }
        if (host == Host.MMR) {
            recipe.addProperty("machine", machine);
            recipe.addProperty("width", 180);
            recipe.addProperty("height", 70);
            recipe.add("requirements", new JsonArray());
        }
        JsonObject trigger = new JsonObject();
        trigger.addProperty("item", "minecraft:honey_bottle");
        // The trigger is added first so it becomes input 0, ahead of the egg output.
        append(recipe, "item", true, trigger);
        append(recipe, "item", false, itemMaterial(BeeDesignerEggs.output(egg)));
        return recipe;
    }

    // MBD2 recipes carry an internal ID, which must match the stable file ID.
    public static void recipeIdentity(JsonObject recipe, String fileId) {
        // Only MBD2 recipes are touched. An existing id must already equal fileId, otherwise this
        // throws; a missing id is filled in.
        if (host(recipe) == Host.MBD2) {
            if (recipe.has("id") && !fileId.equals(BeeDesignerDocument.text(recipe, "id", ""))) {
                throw new IllegalArgumentException(
                        "MBD2 internal recipe ID differs from stable ID: " + fileId);
            }
            recipe.addProperty("id", fileId);
        }
    }

    /**
     * Convert a recipe to another machine host. Unknown fields, per-tick
     * entries and non-zero tier chance boosts are refused.
     */
    public static JsonObject migrate(JsonObject source, Host target, String type, String machine, String egg,
            HolderLookup.Provider registries) {
        // A recipe with no recognisable host cannot be migrated at all.
        Host sourceHost = host(source);
        if (sourceHost == null) {
            throw new IllegalArgumentException("designer.error.machine_type");
        }
        // Same-host migration only swaps the type, plus the machine for MMR, and skips every field
        // check below except final validation.
        if (sourceHost == target) {
            JsonObject selectedType = source.deepCopy();
            selectedType.addProperty("type", type);
            if (target == Host.MMR) {
                selectedType.addProperty("machine", machine);
            }
            validateStructure(selectedType, registries);
            return selectedType;
        }
        Set<String> known = Set.of("type", "duration", "time", "inputs", "outputs", "requirements", "item_inputs",
                "item_outputs", "fluid_inputs", "fluid_outputs", "machine", "id", "priority", "eu", "neoforge:conditions", "conditions");
        // Unknown top-level keys are refused. eu and priority are kept only when they are the
        // number zero, so any other value, including the eu 1 that create writes, is refused with
        // the key appended to the message.
        for (String key : source.keySet()) {
            if (!known.contains(key) || ((key.equals("eu") || key.equals("priority")) && (!source.get(key).isJsonPrimitive()
                    || !source.getAsJsonPrimitive(key).isNumber() || source.get(key).getAsBigDecimal().signum() != 0))) {
                throw new IllegalArgumentException("designer.error.machine_migration_field|" + key);
            }
        }
        JsonObject converted = create(target, type, machine, egg);
        // Clears the trigger and egg that create appended, keeping only the host scaffolding.
        // Removing from the last entry backwards keeps the indices of the earlier snapshot entries
        // valid while each one is removed.
        for (Entry generated : new ArrayList<>(entries(converted)).reversed()) {
            generated.remove();
        }
        // The duration moves between the time and duration keys; integer() also rejects values
        // below 1, and a missing value becomes 20.
        converted.addProperty(target == Host.MMR ? "time" : "duration",
                integer(source, sourceHost == Host.MMR ? "time" : "duration", 20));
        for (String key : List.of("neoforge:conditions", "conditions")) {
            if (source.has(key)) {
                converted.add(key, source.get(key).deepCopy());
            }
        }
        // Only item and fluid entries that the target supports can move, so energy and chemical
        // entries are refused.
        for (Entry old : entries(source)) {
            if (!supported(target, old.kind()) || !List.of("item", "fluid").contains(old.kind())) {
                throw new IllegalArgumentException("designer.error.machine_migration_field|" + old.kind());
            }
            if (old.node().has("perTick") && old.node().get("perTick").getAsBoolean()) {
                throw new IllegalArgumentException("designer.error.machine_migration_field|perTick");
            }
            // Each source host allows its own set of entry keys; any other key, such as MBD2
            // per-tick settings with unexpected fields, stops the migration.
            Set<String> node = sourceHost == Host.MBD2
                    ? Set.of("content", "chance", "perTick", "tierChanceBoost")
                    : sourceHost == Host.MMR
                            ? Set.of("type", "mode", "position", "sizedIngredient", "sized_ingredient", "fluid", "chance")
                            : Set.of("item", "items", "type", "components", "strict", "tag", "fluid", "fluids", "amount", "probability");
            for (String key : old.node().keySet()) {
                if (!node.contains(key) || (key.equals("tierChanceBoost") && old.node().get(key).getAsDouble() != 0.0D)) {
                    throw new IllegalArgumentException("designer.error.machine_migration_field|" + key);
                }
            }
            // Strips wrapper and amount keys, then re-adds the amount as count for items or amount
            // for fluids. For example, an MMR sizedIngredient {count 3, ingredient {item x}}
            // unwraps to {item x}, gains count 3, and append turns it into an MI item input with
            // amount 3.
            JsonObject material = unwrapItem(old.value()).deepCopy();
            material.remove("probability");
            material.remove("chance");
            material.remove("amount");
            material.remove("count");
            material.add(old.kind().equals("item") ? "count" : "amount", old.value().has(old.amountKey())
                    ? old.value().get(old.amountKey()).deepCopy() : new JsonPrimitive(1));
            append(converted, old.kind(), old.input(), material);
            // The entry just appended is always the last one entries() returns for its kind and
            // side, because append adds at the end of the last-collected array for the kind and
            // side; chance is then copied under the target host's key.
            Entry created = entries(converted).stream()
                    .filter(entry -> entry.kind().equals(old.kind()) && entry.input() == old.input())
                    .toList().getLast();
            // The chance moves from the source key to the target key, for example MI probability
            // becomes chance on an MBD2 node.
            if (old.node().has(old.chanceKey())) {
                created.node().add(created.chanceKey(), old.node().get(old.chanceKey()).deepCopy());
            }
        }
        validateStructure(converted, registries);
        return converted;
    }

    /**
     * MI entries come in the order item_inputs, fluid_inputs, item_outputs, fluid_outputs. MBD2
     * lists inputs then outputs, in capability key order. MMR keeps requirement array order. A
     * recipe with no known host yields an empty unmodifiable list.
     */
    public static List<Entry> entries(JsonObject recipe) {
        Host host = host(recipe);
        List<Entry> entries = new ArrayList<>();
        if (host == Host.MI) {
            for (String side : List.of("inputs", "outputs")) {
                for (String key : List.of("item", "fluid")) {
                    collect(entries, recipe, key + "_" + side, host, key, side.equals("inputs"));
                }
            }
        } else if (host == Host.MBD2) {
            for (String side : List.of("inputs", "outputs")) {
                if (!recipe.has(side)) {
                    continue;
                }
                JsonObject group = recipe.getAsJsonObject(side);
                for (String capability : group.keySet()) {
                    // Maps MBD2 capability names back to the kinds used everywhere else; this is
                    // the inverse of capability().
                    collect(entries, group, capability, host, switch (capability) {
                        case "forge_energy" -> "energy";
                        case "mek_chemical" -> "chemical";
                        default -> capability;
                    }, side.equals("inputs"));
                }
            }
        } else if (host == Host.MMR && recipe.has("requirements")) {
            JsonArray requirements = recipe.getAsJsonArray("requirements");
            for (int index = 0; index < requirements.size(); index++) {
                JsonObject requirement = requirements.get(index).getAsJsonObject();
                // The kind is the type's path, so modular_machinery_reborn:item becomes item. Any
                // mode other than input, ignoring case, counts as an output.
                String kind = ResourceLocation.parse(requirement.get("type").getAsString()).getPath();
                entries.add(new Entry(recipe, "requirements", requirements, index, host, kind,
                        BeeDesignerDocument.text(requirement, "mode", "").equalsIgnoreCase("input")));
            }
        }
        return List.copyOf(entries);
    }

    /**
     * A missing key adds nothing. A single object stored without an array is wrapped by list(), so
     * that entry's siblings array is detached from parent until remove, move or append writes it
     * back; node() still edits the shared object.
     */
    private static void collect(List<Entry> entries, JsonObject parent, String key, Host host, String kind,
            boolean input) {
        if (!parent.has(key)) {
            return;
        }
        JsonArray array = list(parent.get(key));
        for (int index = 0; index < array.size(); index++) {
            entries.add(new Entry(parent, key, array, index, host, kind, input));
        }
    }

    private static JsonArray list(com.google.gson.JsonElement element) {
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    /**
     * Limits count entries of every kind on one side: the 33rd input or the 17th output is refused
     * before any change. MI item entries store their amount as amount instead of count, and MI
     * item outputs become plain item stacks via outputFromMaterial.
     */
    public static void append(JsonObject recipe, String kind, boolean input, JsonObject material) {
        Host host = host(recipe);
        if (host == null || !supported(host, kind)) {
            throw new IllegalArgumentException("designer.error.machine_resource");
        }
        long count = entries(recipe).stream().filter(entry -> entry.input() == input).count();
        if (count >= (input ? 32 : 16)) {
            throw new IllegalArgumentException("designer.error.machine_entries");
        }
        JsonObject node = material.deepCopy();
        JsonObject parent = recipe;
        String key = kind + (input ? "_inputs" : "_outputs");
        if (host == Host.MI) {
            if (kind.equals("item") && !input) {
                node = outputFromMaterial(material);
            }
            if (kind.equals("item")) {
                node.addProperty("amount", integer(material, "count", 1));
                node.remove("count");
            }
        } else if (host == Host.MBD2) {
            // For MBD2, energy content is a bare integer taken from the material's amount, while
            // items, fluids and chemicals are wrapped whole under content.
            parent = BeeDesignerDocument.object(recipe, input ? "inputs" : "outputs");
            key = capability(kind);
            node = new JsonObject();
            if (kind.equals("energy")) {
                node.addProperty("content", integer(material, "amount", 1));
            } else {
                node.add("content", material.deepCopy());
            }
        } else {
            key = "requirements";
            node = new JsonObject();
            node.addProperty("type", "modular_machinery_reborn:" + kind);
            node.addProperty("mode", input ? "input" : "output");
            // MMR slots are laid out in a grid of 20-pixel cells: inputs fill four columns from x
            // 10, so the fifth input (count 4) lands at x 10, y 30; outputs fill two columns from
            // x 130 over the three rows a 70-pixel recipe holds, then start again at the top.
            node.add("position", position(input ? 10 + (int) count % 4 * 20 : 130 + (int) count % 2 * 20,
                    10 + (int) (input ? count / 4 : count / 2 % 3) * 20));
            // MMR items nest the count beside the ingredient: {item a, count 2} becomes
            // sizedIngredient {count 2, ingredient {item a}}. Energy copies only the amount.
            if (kind.equals("item")) {
                JsonObject sized = new JsonObject();
                JsonObject single = material.deepCopy();
                sized.addProperty("count", integer(single, "count", 1));
                single.remove("count");
                sized.add("ingredient", single);
                node.add("sizedIngredient", sized);
            } else if (kind.equals("fluid")) {
                node.add("fluid", material.deepCopy());
            } else {
                node.add("amount", material.get("amount").deepCopy());
            }
        }
        // A field holding one object is turned into an array holding that object and the new node,
        // so the field is always rewritten as an array.
        JsonArray array = parent.has(key) ? list(parent.get(key)) : new JsonArray();
        array.add(node);
        parent.add(key, array);
    }

    /**
     * Maps designer kinds to MBD2 capability keys; unmapped kinds such as item and fluid keep
     * their name.
     */
    public static String capability(String kind) {
        return switch (kind) {
            case "energy" -> "forge_energy";
            case "chemical" -> "mek_chemical";
            default -> kind;
        };
    }

    /**
     * Picks whichever spelling the object uses: sizedIngredient becomes sized_ingredient, and that
     * is returned only if present, otherwise the camelCase name.
     */
    public static String fieldName(JsonObject object, String camelCase) {
        String snakeCase = camelCase.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return object.has(snakeCase) ? snakeCase : camelCase;
    }

    /**
     * Swaps the material but keeps the entry's amount, reading it before any change and defaulting
     * to 1. The last line calls entry.value() again because the MMR fluid branch replaces the
     * object that value() returns.
     */
    public static void replaceMaterial(Entry entry, JsonObject material) {
        JsonObject value = entry.value();
        JsonElement amount = value.has(entry.amountKey()) ? value.get(entry.amountKey()).deepCopy()
                : new JsonPrimitive(1);
        // MI stores the material directly on the node, so old identity keys are removed first to
        // avoid mixing an old tag or components with the new item.
        if (entry.host() == Host.MI) {
            JsonObject replacement = !entry.input() && entry.kind().equals("item") ? outputFromMaterial(material)
                    : material.deepCopy();
            for (String key : List.of("item", "items", "tag", "type", "components", "strict",
                    "fluid", "fluids", "count")) {
                entry.node().remove(key);
            }
            replacement.entrySet().forEach(field -> entry.node().add(field.getKey(), field.getValue()));
            entry.node().remove("count");
        } else if (entry.host() == Host.MBD2) {
            entry.node().add("content", material.deepCopy());
        } else if (entry.kind().equals("item")) {
            // MMR items replace only the inner ingredient, leaving the sized wrapper and its count
            // in place.
            JsonObject sized = material.deepCopy();
            sized.remove("count");
            entry.value().add("ingredient", sized);
        } else {
            entry.node().add("fluid", material.deepCopy());
        }
        entry.value().add(entry.amountKey(), amount);
    }

    /**
     * Only item outputs that resolve to a bee egg are rewritten; a null sourceId retargets every
     * egg output. Amounts survive through replaceMaterial, and indices stay valid because nothing
     * is added or removed.
     */
    public static void retargetOutputs(JsonObject recipe, @Nullable String sourceId, String targetId) {
        for (Entry entry : entries(recipe)) {
            if (entry.input() || !entry.kind().equals("item")) {
                continue;
            }
            JsonObject identity = itemIdentity(entry);
            @Nullable
            ResourceLocation egg = BeeDesignerEggs.bee(identity);
            if (egg != null && (sourceId == null || sourceId.equals(egg.toString()))) {
                replaceMaterial(entry, itemMaterial(BeeDesignerEggs.retarget(identity, targetId)));
            }
        }
    }

    /**
     * Items and fluids work on every host, chemicals only on MBD2, and energy on MBD2 and MMR.
     */
    public static boolean supported(Host host, String kind) {
        return kind.equals("item") || kind.equals("fluid") || host == Host.MBD2 && kind.equals("chemical")
                || host != Host.MI && kind.equals("energy");
    }

    /**
     * Turns a designer selection into flat ingredient JSON with amount 1; append or
     * replaceMaterial set the real amount later. Fluids with a component patch and unknown
     * chemicals are refused, and any other kind, energy included, throws.
     */
    public static JsonObject material(JsonObject selection, HolderLookup.Provider registries) {
        String kind = selection.get("kind").getAsString();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        if (kind.equals("item")) {
            Ingredient ingredient = Ingredient.CODEC
                    .parse(ops, BeeDesignerSelections.ingredient(selection, registries, true)).getOrThrow();
            return SizedIngredient.FLAT_CODEC.encodeStart(ops, new SizedIngredient(ingredient, 1)).getOrThrow()
                    .getAsJsonObject();
        }
        if (kind.equals("fluid")) {
            FluidStack fluid = BeeDesignerSelections.fluid(selection, registries);
            if (!fluid.getComponentsPatch().isEmpty()) {
                throw new IllegalArgumentException("designer.error.machine_fluid_components");
            }
            return SizedFluidIngredient.FLAT_CODEC.encodeStart(ops, SizedFluidIngredient.of(fluid)).getOrThrow()
                    .getAsJsonObject();
        }
        if (kind.equals("chemical")) {
            ResourceLocation chemicalId = ResourceLocation.parse(selection.get("id").getAsString());
            if (
                    !MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemicalId)) {
                throw new IllegalArgumentException("Unknown chemical: " + chemicalId);
            }
            Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.get(chemicalId);
            ChemicalStackIngredient chemicalIngredient = new ChemicalStackIngredient(
                    IngredientCreatorAccess.chemical().of(chemical.getAsHolder()), 1L);
            return ChemicalStackIngredient.CODEC.encodeStart(ops, chemicalIngredient).getOrThrow().getAsJsonObject();
        }
        throw new IllegalArgumentException("designer.error.machine_resource");
    }

    /**
     * The id comes from id, then item. A non-empty components map yields a strict NeoForge
     * components ingredient; the count must be at least 1 and defaults to 1.
     */
    public static JsonObject itemMaterial(JsonObject selection) {
        JsonObject item = new JsonObject();
        String id = BeeDesignerDocument.text(selection, "id", BeeDesignerDocument.text(selection, "item", ""));
        if (selection.has("components") && !selection.getAsJsonObject("components").isEmpty()) {
            item.addProperty("type", "neoforge:components");
            item.addProperty("items", id);
            item.add("components", selection.get("components").deepCopy());
            item.addProperty("strict", true);
        } else {
            item.addProperty("item", id);
        }
        item.addProperty("count", integer(selection, "count", 1));
        return item;
    }

    /**
     * An output must name one concrete item, so a blank id or any tag is refused. count becomes
     * amount as the MI output layout expects.
     */
    public static JsonObject outputFromMaterial(JsonObject material) {
        JsonObject forge = new JsonObject();
        String item = BeeDesignerDocument.text(material, "item", BeeDesignerDocument.text(material, "items", ""));
        if (item.isBlank() || material.has("tag")) {
            throw new IllegalArgumentException("designer.error.machine_output_item");
        }
        forge.addProperty("item", item);
        forge.addProperty("amount", integer(material, "count", 1));
        if (material.has("components")) {
            forge.add("components", material.get("components").deepCopy());
        }
        return forge;
    }

    public static JsonObject position(int x, int y) {
        JsonObject position = new JsonObject();
        position.addProperty("x", x);
        position.addProperty("y", y);
        return position;
    }

    /**
     * Used for display, so any decoding failure shows as an empty stack instead of an exception.
     */
    public static ItemStack preview(Entry entry, HolderLookup.Provider registries) {
        try {
            return decodeItem(entry, registries);
        } catch (RuntimeException exception) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Outputs decode as item stacks from their identity. Inputs decode as ingredients and show the
     * first matching item with count 1; an ingredient matching nothing gives an empty stack.
     */
    public static ItemStack decodeItem(Entry entry, HolderLookup.Provider registries) {
        if (!entry.kind().equals("item")) {
            return ItemStack.EMPTY;
        }
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        if (!entry.input()) {
            return ItemStack.CODEC.parse(ops, itemIdentity(entry)).getOrThrow();
        }
        JsonObject value = entry.value();
        if (value == null) {
            return ItemStack.EMPTY;
        }
        // MMR inputs may hold an ingredient object or a full item stack object, and the stack form
        // is decoded directly.
        JsonElement ingredient = entry.host() == Host.MMR && value.has("ingredient") ? value.get("ingredient") : value;
        if (entry.host() == Host.MMR && value.has("item") && value.get("item").isJsonObject()) {
            return ItemStack.CODEC.parse(ops, value.get("item")).getOrThrow().copyWithCount(1);
        }
        if (entry.host() == Host.MMR && ingredient.isJsonObject() && ingredient.getAsJsonObject().has("item")
                && ingredient.getAsJsonObject().get("item").isJsonObject()) {
            return ItemStack.CODEC.parse(ops, ingredient.getAsJsonObject().get("item")).getOrThrow().copyWithCount(1);
        }
        ItemStack[] options = Ingredient.CODEC.parse(ops, ingredient).getOrThrow().getItems();
        return options.length == 0 ? ItemStack.EMPTY : options[0].copyWithCount(1);
    }

    /**
     * True when any item output resolves to the bee eggId. The eggId must be a valid resource
     * location, since parse throws otherwise.
     */
    public static boolean belongs(JsonObject recipe, String eggId) {
        if (host(recipe) == null) {
            return false;
        }
        for (Entry entry : entries(recipe)) {
            if (!entry.input() && entry.kind().equals("item")) {
                JsonObject identity = itemIdentity(entry);
                if (ResourceLocation.parse(eggId).equals(BeeDesignerEggs.bee(identity))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reduces an entry to {id, components}, adding a tag only when no id exists. No count is
     * included, so callers add one when needed.
     */
    public static JsonObject itemIdentity(Entry entry) {
        JsonObject material = entry.value();
        if (material == null) {
            return new JsonObject();
        }
        material = unwrapItem(material);
        JsonObject item = new JsonObject();
        String itemId = BeeDesignerDocument.text(material, "id",
                BeeDesignerDocument.text(material, "item", BeeDesignerDocument.text(material, "items", "")));
        if (itemId.isEmpty() && material.has("tag")) {
            item.addProperty("tag", BeeDesignerDocument.text(material, "tag", ""));
        }
        item.addProperty("id", itemId);
        if (material.has("components")) {
            item.add("components", material.get("components").deepCopy());
        }
        return item;
    }

    /**
     * Descends through wrapper objects until it reaches an object with a primitive id, or one with
     * no wrapper key holding an object. For example, {sizedIngredient {ingredient {item a}}} ends
     * at {item a}, because item there is a string.
     */
    private static JsonObject unwrapItem(JsonObject item) {
        if (item.has("id") && item.get("id").isJsonPrimitive()) {
            return item;
        }
        for (String key : List.of("sized_ingredient", "sizedIngredient", "ingredient", "item", "stack")) {
            if (item.has(key) && item.get(key).isJsonObject()) {
                return unwrapItem(item.getAsJsonObject(key));
            }
        }
        return item;
    }

    /**
     * The integer() calls here are made only for their range checks. The entry limits mirror
     * append: at most 32 inputs and 16 outputs.
     */
    public static void validateStructure(JsonObject recipe, HolderLookup.Provider registries) {
        Host host = host(recipe);
        if (host == null) {
            throw new IllegalArgumentException("designer.error.machine_type");
        }
        integer(recipe, host == Host.MMR ? "time" : "duration", 20);
        if (host == Host.MI) {
            integer(recipe, "eu", 1);
        }
        List<Entry> entries = entries(recipe);
        if (entries.stream().filter(Entry::input).count() > 32
                || entries.stream().filter(entry -> !entry.input()).count() > 16) {
            throw new IllegalArgumentException("designer.error.machine_entries");
        }
        for (Entry entry : entries) {
            if (supported(host, entry.kind())) {
                positiveAmount(entry);
            }
            // Chance and tierChanceBoost must be numbers from 0 to 1 inclusive; 1.2 or a string is
            // refused.
            for (String field : List.of(entry.chanceKey(), "tierChanceBoost")) {
                if (entry.node().has(field)) {
                    JsonElement value = entry.node().get(field);
                    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                            || value.getAsBigDecimal().signum() < 0
                            || value.getAsBigDecimal().compareTo(BigDecimal.ONE) > 0) {
                        throw new IllegalArgumentException(field + ": probability outside [0,1]");
                    }
                }
            }
            // Every item entry, inputs included, must decode to a non-empty stack. Egg items are
            // also checked with their count.
            if (entry.kind().equals("item")) {
                ItemStack output = decodeItem(entry, registries);
                if (output.isEmpty()) {
                    throw new IllegalArgumentException("designer.error.machine_output_item");
                }
                if (output.getItem() instanceof SpawnEgg || output.is(Items.BEE_SPAWN_EGG)) {
                    JsonObject egg = itemIdentity(entry);
                    egg.addProperty("count", integer(entry.value(), entry.amountKey(), 1));
                    BeeDesignerEggs.validate(egg, registries);
                }
            }
            if (host == Host.MMR && entry.node().has("position")) {
                validatePosition(entry.node().getAsJsonObject("position"), recipe);
            }
        }
        // The MMR progress bar position is read from progress_data if present, otherwise
        // progressData, and must also fit the canvas.
        String progressField = fieldName(recipe, "progressData");
        if (host == Host.MMR && recipe.has(progressField) && recipe.getAsJsonObject(progressField).has("position")) {
            validatePosition(recipe.getAsJsonObject(progressField).getAsJsonObject("position"), recipe);
        }
    }

    /**
     * A missing amount passes. longValueExact rejects fractions and values beyond long range, so
     * 1.5 fails. The ArithmeticException is turned into one IllegalArgumentException naming the
     * key.
     */
    private static void positiveAmount(Entry entry) {
        if (!entry.value().has(entry.amountKey())) {
            return;
        }
        JsonElement element = entry.value().get(entry.amountKey());
        try {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()
                    || element.getAsBigDecimal().longValueExact() < 1
                    || element.getAsBigDecimal().longValueExact() > entry.maximumAmount()) {
                throw new ArithmeticException("Expected positive integer");
            }
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(entry.amountKey() + ": positive integer required", exception);
        }
    }

    /**
     * Width and height default to 256 when absent. With width 180, x 179 is accepted but x 180 is
     * refused; a missing axis also fails.
     */
    private static void validatePosition(JsonObject position, JsonObject recipe) {
        int width = integer(recipe, "width", 256);
        int height = integer(recipe, "height", 256);
        for (String axis : List.of("x", "y")) {
            range(position.get(axis), axis, 0, (axis.equals("x") ? width : height) - 1);
        }
    }

    /**
     * Values must be whole numbers from 1 to Integer.MAX_VALUE, except eu, which may be 0. For
     * example, duration 0 throws while eu 0 returns 0.
     */
    public static int integer(JsonObject object, String field, int fallback) {
        if (!object.has(field)) {
            return fallback;
        }
        range(object.get(field), field, field.equals("eu") ? 0 : 1, Integer.MAX_VALUE);
        return object.get(field).getAsBigDecimal().intValueExact();
    }

    /**
     * Null, non-numeric and fractional values, and values outside int range, all end up as the
     * same IllegalArgumentException naming field and bounds.
     */
    private static void range(JsonElement element, String field, int minimum, int maximum) {
        try {
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                throw new ArithmeticException("Expected numeric integer");
            }
            int value = element.getAsBigDecimal().intValueExact();
            if (value < minimum || value > maximum) {
                throw new ArithmeticException("Integer outside allowed range");
            }
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(field + ": integer outside " + minimum + ".." + maximum, exception);
        }
    }

    /**
     * Points at one element of a host's JSON: parent and field tell where siblings is stored, and
     * index tells which element it is. The index is fixed at collection time.
     */
    public record Entry(JsonObject parent, String field, JsonArray siblings, int index, Host host,
                        String kind, boolean input) {
        public JsonObject node() {
            return siblings.get(index).getAsJsonObject();
        }

        /**
         * Finds where the material lives: MBD2 wraps items, fluids and chemicals in content; MMR
         * items use either spelling of the sized ingredient key; MMR fluids sit under fluid;
         * everything else is the node itself.
         */
        public JsonObject value() {
            if (host == Host.MBD2 && List.of("item", "fluid", "chemical").contains(kind)) {
                return node().getAsJsonObject("content");
            }
            if (host == Host.MMR && kind.equals("item")) {
                return node().getAsJsonObject(fieldName(node(), "sizedIngredient"));
            }
            if (host == Host.MMR && kind.equals("fluid")) {
                return node().getAsJsonObject("fluid");
            }
            return node();
        }

        /**
         * MBD2 energy keeps its number directly in content. Items use count except on MI, and all
         * other kinds use amount.
         */
        public String amountKey() {
            if (host == Host.MBD2 && kind.equals("energy")) {
                return "content";
            }
            return kind.equals("item") && host != Host.MI ? "count" : "amount";
        }

        public String chanceKey() {
            return host == Host.MI ? "probability" : "chance";
        }

        /**
         * Spawn-egg items are capped at 64; the cap is looked up from the item id in the entry's
         * identity.
         */
        public long maximumAmount() {
            if (kind.equals("item")) {
                ResourceLocation id = ResourceLocation.tryParse(BeeDesignerDocument.text(itemIdentity(this), "id", ""));
                if (id != null && (BuiltInRegistries.ITEM.get(id) instanceof SpawnEgg || BuiltInRegistries.ITEM.get(id) == Items.BEE_SPAWN_EGG)) {
                    return 64;
                }
            }
            // MI fluids and MBD2 chemicals accept long amounts; everything else is capped at int range.
            if ((host == Host.MI && kind.equals("fluid")) || (host == Host.MBD2 && kind.equals("chemical"))) {
                return Long.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Writes siblings back to the parent, so a single-object field becomes an array, possibly
         * empty. Entries collected alongside this one with a higher index now point one element
         * too far.
         */
        public void remove() {
            siblings.remove(index);
            parent.add(field, siblings);
        }

        /**
         * Swaps this element with the one at index plus step; step is not limited to one.
         * Out-of-range targets do nothing, and this record's index now refers to the element that
         * moved in.
         */
        public void move(int step) {
            int target = index + step;
            if (target < 0 || target >= siblings.size()) {
                return;
            }
            JsonElement moved = siblings.get(target);
            siblings.set(target, siblings.get(index));
            siblings.set(index, moved);
            parent.add(field, siblings);
        }
    }
}
