/*
 * Bridges the bee designer's machine recipe JSON to three third-party machine hosts, reaching
 * their recipe types, machine registries and capability flags only by reflection and class-name
 * checks. catalog and describe build per-machine descriptor objects through descriptor, which
 * combines version checks, a display name and eight input/output capability flags. validate runs a
 * fixed chain of checks on a recipe and ends in validateRoundTrip, which compares the submitted
 * JSON with what the host's recipe codec encodes back. Reflection failures surface as
 * IllegalArgumentException through unavailable, so callers see one exception type.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes.Entry;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes.Host;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

public final class BeeDesignerMachineRuntime {
    /**
     * Class name used by available to read the private allow flags of a Host.MI recipe type.
     */
    private static final String MI_TYPE = "aztech.modern_industrialization.machines.recipe.MachineRecipeType";
    private static final String MBD_TYPE = "com.lowdragmc.mbd2.api.recipe.MBDRecipeType";
    private static final String MMR_SERIALIZER = "es.degrassi.mmreborn.common.crafting.MachineRecipeSerializer";

    private BeeDesignerMachineRuntime() {}

    /**
     * Cheap pre-filter: any recipe that is not a modern_industrialization MachineRecipe passes,
     * while such a recipe passes only if one of its item outputs is an egg of the given bee;
     * reflection failures become IllegalArgumentException.
     */
    static boolean candidate(Recipe<?> recipe, ResourceLocation bee) {
        if (!isType(recipe, "aztech.modern_industrialization.machines.recipe.MachineRecipe")) return true;
        try {
            // itemOutputs is read as a public field and each element's getStack() is invoked, so
            // this depends on the host exposing both publicly.
            List<?> outputs = (List<?>) recipe.getClass().getField("itemOutputs").get(recipe);
            for (Object output : outputs) {
                ItemStack stack = (ItemStack) output.getClass().getMethod("getStack").invoke(output);
                if (bee.equals(BeeDesignerEggs.bee(stack))) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw unavailable(Host.MI, e);
        }
    }

    /**
     * The bees whose eggs a Modern Industrialization recipe outputs, read from its item outputs;
     * null when the recipe is no MI machine recipe, so the caller falls back to its JSON.
     */
    static @Nullable Set<ResourceLocation> outputBees(Recipe<?> recipe) {
        // Non-matching recipes return null rather than an empty set, so an empty result means a
        // machine recipe with no bee egg outputs.
        if (!isType(recipe, "aztech.modern_industrialization.machines.recipe.MachineRecipe")) return null;
        try {
            Set<ResourceLocation> bees = new HashSet<>();
            for (Object output : (List<?>) recipe.getClass().getField("itemOutputs").get(recipe)) {
                ResourceLocation bee = BeeDesignerEggs.bee((ItemStack) output.getClass().getMethod("getStack").invoke(output));
                if (bee != null) bees.add(bee);
            }
            return bees;
        } catch (ReflectiveOperationException e) {
            throw unavailable(Host.MI, e);
        }
    }

    /**
     * Returns the loaded mod's version string, or an empty string when the mod is not loaded,
     * which problem treats as missing.
     */
    public static String version(Host host) {
        return ModList.get().getModContainerById(host.mod)
            .map(mod -> mod.getModInfo().getVersion().toString()).orElse("");
    }

    /**
     * An empty result means the host is usable; otherwise the text is shown to the user. The
     * supported versions go through a TreeSet so the message lists them sorted and stable, e.g.
     * "Unverified x version 2.1; supported: 1.0, 2.0".
     */
    public static String problem(Host host) {
        String found = version(host);
        if (found.isEmpty()) return "Missing mod: " + host.mod;
        if (!host.versions.contains(found)) {
            return "Unverified " + host.mod + " version " + found + "; supported: "
                + String.join(", ", new TreeSet<>(host.versions));
        }
        return "";
    }

    /**
     * Lists one descriptor per usable machine, skipping every host whose problem is non-empty; the
     * returned list is unmodifiable.
     */
    public static List<JsonObject> catalog() {
        List<JsonObject> out = new ArrayList<>();
        for (Host host : Host.values()) {
            if (!problem(host).isEmpty()) continue;
            try {
                // Host.MMR recipes all share one serializer, so each registered machine becomes
                // its own descriptor with that serializer and the machine id.
                if (host == Host.MMR) for (Object id : mmrMachines().keySet())
                    out.add(descriptor(host, "modular_machinery_reborn:machine_recipe", id.toString()));
                else for (ResourceLocation id : BuiltInRegistries.RECIPE_TYPE.keySet()) {
                    Object type = BuiltInRegistries.RECIPE_TYPE.get(id);
                    // For the other hosts a recipe type qualifies only if it is in the host's
                    // namespace, is not named "dummy", is an instance of the host's recipe type
                    // class and has a serializer registered under the same id.
                    if (!id.getNamespace().equals(host.mod) || id.getPath().equals("dummy")
                        || !isType(type, host == Host.MI
                            ? "aztech.modern_industrialization.machines.recipe.MachineRecipeType"
                            : "com.lowdragmc.mbd2.api.recipe.MBDRecipeType")
                        || !BuiltInRegistries.RECIPE_SERIALIZER.containsKey(id)) continue;
                    out.add(descriptor(host, id.toString(), id.toString()));
                }
            } catch (ReflectiveOperationException e) {
                throw unavailable(host, e);
            }
        }
        return List.copyOf(out);
    }

    private static JsonObject descriptor(Host host, String serializer, String id)
        throws ReflectiveOperationException
    {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        // The display label joins host and id with a middle dot, e.g. "MI · namespace:path".
        json.addProperty("name", host.name() + " \u00b7 " + id);
        json.addProperty("host", host.name());
        json.addProperty("version", version(host));
        json.addProperty("serializer", serializer);
        json.addProperty("machine", id);
        Component machineName = machineName(host, serializer, id);
        // The name is encoded with the component codec so the client can rebuild a translatable or
        // styled name; it is omitted when no name is found.
        if (machineName != null) json.add("display_name", ComponentSerialization.CODEC.encodeStart(
            JsonOps.INSTANCE, machineName).getOrThrow());
        // Writes eight flags, from item_input to energy_output, each computed by available for
        // that kind and direction.
        for (String kind : List.of("item", "fluid", "chemical", "energy")) {
            for (boolean input : List.of(true, false)) {
                String key = kind + (input ? "_input" : "_output");
                json.addProperty(key, available(host, serializer, kind, input));
            }
        }
        return json;
    }

    /**
     * Finds a display name for a machine, trying a host-specific source first and falling back to
     * an item registered under the machine id; may return null.
     */
    @SuppressWarnings("unchecked")
    private static Component machineName(Host host, String serializer, String id)
        throws ReflectiveOperationException
    {
        ResourceLocation machineId = ResourceLocation.parse(id);
        // Host.MMR returns here without the item fallback, so an unknown machine gives null.
        if (host == Host.MMR) {
            Object info = mmrMachines().get(machineId);
            return info == null ? null : (Component) info.getClass().getMethod("getName").invoke(info);
        }
        if (host == Host.MBD2) {
            // Takes the first machine definition whose recipe logic recipeType equals the machine
            // id and uses its item's hover name.
            Iterator<Object> machines = ((Iterable<Object>) staticField(
                "com.lowdragmc.mbd2.api.registry.MBDRegistries", "MACHINE_DEFINITIONS")).iterator();
            while (machines.hasNext()) {
                Object machine = machines.next();
                Object logic = machine.getClass().getMethod("recipeLogicSettings").invoke(machine);
                if (machineId.equals(logic.getClass().getMethod("recipeType").invoke(logic))) {
                    return ((ItemStack) machine.getClass().getMethod("asStack").invoke(machine)).getHoverName();
                }
            }
        } else {
            // For Host.MI the categories map of the REI machine recipes is scanned; a category
            // matches when its recipeType is the same object as the registry entry, and the first
            // registered workstation item supplies the name.
            Map<Object, Object> categories =
                (Map<Object, Object>) staticField("aztech.modern_industrialization.compat.rei.machines.ReiMachineRecipes",
                    "categories");
            Object type = BuiltInRegistries.RECIPE_TYPE.get(ResourceLocation.parse(serializer));
            for (Object category : categories.values()) {
                if (category.getClass().getField("recipeType").get(category) != type) continue;
                for (ResourceLocation workstation : (List<ResourceLocation>) category.getClass()
                    .getField("workstations").get(category))
                    if (BuiltInRegistries.ITEM.containsKey(workstation))
                        return BuiltInRegistries.ITEM.get(workstation).getDefaultInstance().getHoverName();
            }
        }
        ResourceLocation fallback = ResourceLocation.parse(id);
        return BuiltInRegistries.ITEM.containsKey(fallback)
            ? BuiltInRegistries.ITEM.get(fallback).getDefaultInstance().getHoverName() : null;
    }

    /**
     * Gives a full descriptor plus host_version when the recipe's host is known and usable,
     * otherwise a reduced object carrying host, host_version and a problem text.
     */
    public static JsonObject describe(JsonObject recipe) {
        Host host = BeeDesignerMachineRecipes.host(recipe);
        String serializer = recipe.get("type").getAsString();
        try {
            if (host != null && problem(host).isEmpty()) {
                // The machine falls back to the serializer id when the recipe has no "machine"
                // field, matching how catalog names non-MMR machines.
                JsonObject json = descriptor(host, serializer, BeeDesignerDocument.text(recipe, "machine", serializer));
                json.addProperty("host_version", version(host));
                return json;
            }
        } catch (ReflectiveOperationException e) {
            // host is non-null here, since descriptor is only reached after the null check above.
            throw unavailable(host, e);
        }
        JsonObject json = new JsonObject();
        json.addProperty("host", host == null ? "" : host.name());
        json.addProperty("host_version", host == null ? "" : version(host));
        json.addProperty("problem", host == null ? "Unsupported machine type" : problem(host));
        return json;
    }

    /**
     * Rejects a recipe by throwing IllegalArgumentException at the first failing check; the order
     * runs from cheap registry checks to a full codec parse and encode, so later steps can assume
     * the host and type are present.
     */
    public static void validate(JsonObject recipe, MinecraftServer server) {
        Host host = BeeDesignerMachineRecipes.host(recipe);
        if (host == null) throw new IllegalArgumentException("designer.error.machine_type");
        String problem = problem(host);
        if (!problem.isEmpty()) throw new IllegalArgumentException(problem);
        ResourceLocation id = ResourceLocation.parse(recipe.get("type").getAsString());
        Object type = BuiltInRegistries.RECIPE_TYPE.get(id);
        // Each host needs a serializer under the recipe's type id; Host.MI and Host.MBD2 also
        // check the registered recipe type's class, while Host.MMR checks the serializer's class
        // instead.
        if (!BuiltInRegistries.RECIPE_SERIALIZER.containsKey(id) ||
            (host == Host.MI && !isType(type,
                "aztech.modern_industrialization.machines.recipe.MachineRecipeType")) ||
            (host == Host.MBD2 && !isType(type,
                "com.lowdragmc.mbd2.api.recipe.MBDRecipeType")) ||
            (host == Host.MMR && !isType(BuiltInRegistries.RECIPE_SERIALIZER.get(id),
                "es.degrassi.mmreborn.common.crafting.MachineRecipeSerializer")))
            throw new IllegalArgumentException("Missing or incompatible machine recipe type: " + id);
        try {
            if (host == Host.MMR) {
                ResourceLocation machine = ResourceLocation.parse(recipe.get("machine").getAsString());
                if (!mmrMachines().containsKey(machine))
                    throw new IllegalArgumentException("Missing MMR machine: " + recipe.get("machine").getAsString());
            }
            // Every entry must map to a capability the machine offers; for Host.MMR, entries of
            // kinds that supported rejects are exempt from this check.
            for (Entry entry : BeeDesignerMachineRecipes.entries(recipe)) {
                if ((host != Host.MMR || BeeDesignerMachineRecipes.supported(host, entry.kind())) &&
                    !available(host, id.toString(), entry.kind(), entry.input()))
                    throw new IllegalArgumentException("Unsupported " + host.name() + " capability: " + entry.kind());
            }
        } catch (ReflectiveOperationException e) {
            throw unavailable(host, e);
        }
        BeeDesignerMachineRecipes.validateStructure(recipe, server.registryAccess());
        // The recipe is parsed and then encoded again with registry-aware ops, so saved is exactly
        // what the host would store; parse or encode failures throw from getOrThrow.
        RegistryOps<JsonElement> ops = server.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        Recipe<?> parsed = Recipe.CODEC.parse(ops, recipe).getOrThrow();
        JsonObject saved = Recipe.CODEC.encodeStart(ops, parsed).getOrThrow().getAsJsonObject();
        // For Host.MBD2 each capability group under inputs and outputs must survive with the same
        // keys and array sizes, catching capabilities the host codec drops without error.
        if (host == Host.MBD2) for (String side : List.of("inputs", "outputs")) {
            JsonObject before = recipe.has(side) ? recipe.getAsJsonObject(side) : new JsonObject();
            JsonObject after = saved.has(side) ? saved.getAsJsonObject(side) : new JsonObject();
            if (!before.keySet().equals(after.keySet())) throw new IllegalArgumentException(
                side + ": host discarded recipe capabilities");
            for (Map.Entry<String, JsonElement> group : before.entrySet()) {
                if (group.getValue().getAsJsonArray().size()
                    != after.getAsJsonArray(group.getKey()).size())
                    throw new IllegalArgumentException(side + "/" + group.getKey() +
                        ": host discarded contents");
            }
        }
        // The bee is taken from the submitted recipe and must still be found among the saved
        // recipe's outputs.
        String bee = outputBee(recipe);
        if (!BeeDesignerMachineRecipes.belongs(saved, bee))
            throw new IllegalArgumentException("designer.error.machine_egg_roundtrip");
        validateRoundTrip(recipe, saved, server.registryAccess());
    }

    /**
     * Compares the submitted recipe with its re-encoded form field by field and throws on the
     * first difference; missing fields are compared with their defaults so omitted and explicit
     * defaults count as equal.
     */
    static void validateRoundTrip(JsonObject expected, JsonObject saved, HolderLookup.Provider lookup) {
        Host host = BeeDesignerMachineRecipes.host(expected);
        // Host.MMR stores processing time under "time" and the others under "duration", both
        // defaulting to 20; energy ("eu", default 1) is compared only for Host.MI.
        String time = host == Host.MMR ? "time" : "duration";
        if (BeeDesignerMachineRecipes.integer(expected, time, 20) !=
            BeeDesignerMachineRecipes.integer(saved, time, 20) ||
            (host == Host.MI && BeeDesignerMachineRecipes.integer(expected, "eu", 1) !=
                BeeDesignerMachineRecipes.integer(saved, "eu", 1)))
            throw new IllegalArgumentException("Machine codec changed processing time or energy");
        RegistryOps<JsonElement> ops = lookup.createSerializationContext(JsonOps.INSTANCE);
        List<Entry> original = BeeDesignerMachineRecipes.entries(expected);
        List<Entry> parsed = BeeDesignerMachineRecipes.entries(saved);
        if (original.size() != parsed.size())
            throw new IllegalArgumentException("Machine codec discarded recipe entries");
        // Entries are grouped by kind and direction and paired by position within each group, e.g.
        // two item inputs and one item output are compared as two pairs and one pair, so
        // reordering inside a group is reported as a change.
        for (String kind : original.stream().map(Entry::kind).distinct().toList()) for (boolean input : List.of(true, false)) {
            List<Entry> source = original.stream().filter(entry -> entry.kind().equals(kind) && entry.input() == input).toList();
            List<Entry> result = parsed.stream().filter(entry -> entry.kind().equals(kind) && entry.input() == input).toList();
            if (source.size() != result.size())
                throw new IllegalArgumentException("Machine codec changed " + kind + " direction or count");
            for (int index = 0; index < source.size(); index++) {
                Entry before = source.get(index), after = result.get(index);
                // Amount and identity checks run only for kinds the host supports; chance checks
                // below run for every entry.
                if (BeeDesignerMachineRecipes.supported(host, kind)) {
                    if (amount(before) != amount(after))
                        throw new IllegalArgumentException("Machine codec changed " + kind + " amount");
                    // Items are decoded and compared by item and data components, ignoring count,
                    // which was checked just above.
                    if (kind.equals("item") && !ItemStack.isSameItemSameComponents(
                            BeeDesignerMachineRecipes.decodeItem(before, lookup),
                            BeeDesignerMachineRecipes.decodeItem(after, lookup)))
                        throw new IllegalArgumentException("Machine codec changed item components");
                    if (kind.equals("fluid")) {
                        SizedFluidIngredient left = SizedFluidIngredient.FLAT_CODEC.parse(
                            ops, before.value()).getOrThrow();
                        SizedFluidIngredient right = SizedFluidIngredient.FLAT_CODEC.parse(
                            ops, after.value()).getOrThrow();
                        // Both sides are normalised by parsing and re-encoding with the same
                        // codec, so different spellings of the same fluid ingredient compare
                        // equal.
                        if (!SizedFluidIngredient.FLAT_CODEC.encodeStart(ops, left).getOrThrow().equals(
                                SizedFluidIngredient.FLAT_CODEC.encodeStart(ops, right).getOrThrow()))
                            throw new IllegalArgumentException("Machine codec changed fluid identity");
                    }
                    if (kind.equals("chemical")) {
                        ChemicalStackIngredient left = ChemicalStackIngredient.CODEC.parse(
                            ops, before.value()).getOrThrow();
                        ChemicalStackIngredient right = ChemicalStackIngredient.CODEC.parse(
                            ops, after.value()).getOrThrow();
                        if (!ChemicalStackIngredient.CODEC.encodeStart(ops, left).getOrThrow().equals(
                                ChemicalStackIngredient.CODEC.encodeStart(ops, right).getOrThrow()))
                            throw new IllegalArgumentException("Machine codec changed chemical identity");
                    }
                }
                // Chance values compare numerically through compareTo, so 0.5 and 0.50 match; a
                // missing chance counts as 1 and a missing tierChanceBoost as 0.
                for (String key : List.of(before.chanceKey(), "tierChanceBoost")) {
                    BigDecimal fallback = key.equals("tierChanceBoost")
                        ? BigDecimal.ZERO : BigDecimal.ONE;
                    BigDecimal left = before.node().has(key)
                        ? before.node().get(key).getAsBigDecimal() : fallback;
                    BigDecimal right = after.node().has(key)
                        ? after.node().get(key).getAsBigDecimal() : fallback;
                    if (left.compareTo(right) != 0)
                        throw new IllegalArgumentException("Machine codec changed " + key);
                }
                // For Host.MBD2, perTick (default "false"), slotName and uiName (default "") are
                // compared as text.
                if (host == Host.MBD2) for (String key : List.of("perTick", "slotName", "uiName")) {
                    String fallback = key.equals("perTick") ? "false" : "";
                    if (!BeeDesignerDocument.text(before.node(), key, fallback).equals(
                            BeeDesignerDocument.text(after.node(), key, fallback)))
                        throw new IllegalArgumentException("Machine codec changed " + key);
                }
            }
        }
    }

    /**
     * A missing amount counts as 1; longValueExact throws ArithmeticException for fractional or
     * out-of-range amounts such as 1.5.
     */
    private static long amount(Entry entry) {
        return entry.value().has(entry.amountKey())
            ? entry.value().get(entry.amountKey()).getAsBigDecimal().longValueExact() : 1;
    }

    /**
     * Returns the first item output that resolves to a bee egg, as a string id, and throws when no
     * output does.
     */
    private static String outputBee(JsonObject recipe) {
        for (Entry entry : BeeDesignerMachineRecipes.entries(recipe))
            if (!entry.input() && entry.kind().equals("item")) {
                ResourceLocation bee = BeeDesignerEggs.bee(BeeDesignerMachineRecipes.itemIdentity(entry));
                if (bee != null) return bee.toString();
            }
        throw new IllegalArgumentException("designer.error.invalid_bee_egg");
    }

    /**
     * Reports whether a machine can take the given kind in the given direction; for Host.MBD2 the
     * supported check is skipped because the host's capability registry decides.
     */
    private static boolean available(Host host, String serializer, String kind, boolean input)
        throws ReflectiveOperationException
    {
        if (host != Host.MBD2 && !BeeDesignerMachineRecipes.supported(host, kind)) return false;
        if (host == Host.MI) {
            // Reads the private allowItemInput/allowFluidOutput-style flags of the recipe type
            Object type = BuiltInRegistries.RECIPE_TYPE.get(ResourceLocation.parse(serializer));
            // Any kind other than "item" maps to the Fluid flags, e.g. kind "fluid" with input
            // false reads allowFluidOutput.
            String field = "allow" + (kind.equals("item") ? "Item" : "Fluid") +
                (input ? "Input" : "Output");
            Class<?> type_class = Class.forName(MI_TYPE, false, BeeDesignerMachineRuntime.class.getClassLoader());
            Field value = type_class.getDeclaredField(field);
            // trySetAccessible returns false rather than throwing when module access is denied, so
            // it is turned into a reflective exception that unavailable reports.
            if (!value.trySetAccessible()) throw new IllegalAccessException("Cannot inspect " + field);
            return value.getBoolean(type);
        }
        if (host == Host.MBD2) {
            // True when any registered capability's name equals the name
            // BeeDesignerMachineRecipes.capability gives for this kind.
            Object values = staticField("com.lowdragmc.mbd2.api.registry.MBDRegistries", "RECIPE_CAPABILITIES");
            for (Object capability : (Set<?>) values.getClass().getMethod("values").invoke(values))
                if (capability.getClass().getField("name").get(capability).toString()
                    .equals(BeeDesignerMachineRecipes.capability(kind))) return true;
            return false;
        }
        // Host.MMR offers every kind that passed the supported check.
        return true;
    }

    /**
     * The registry of Host.MMR machines, keyed by machine id; catalog, machineName and validate
     * all read it.
     */
    private static Map<?, ?> mmrMachines() throws ReflectiveOperationException {
        return (Map<?, ?>) staticField("es.degrassi.mmreborn.ModularMachineryReborn", "MACHINES");
    }

    /**
     * Loads the class without initializing it and reads a public static field; reading the field
     * still initializes the class if it is not yet initialized.
     */
    private static Object staticField(String className, String name)
        throws ReflectiveOperationException
    {
        return Class.forName(className, false, BeeDesignerMachineRuntime.class.getClassLoader())
            .getField(name).get(null);
    }

    /**
     * Matches by fully qualified name up the superclass chain, so no compile-time reference to
     * host classes is needed; interfaces are not checked, and null never matches.
     */
    private static boolean isType(Object value, String className) {
        if (value == null) return false;
        for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass())
            if (type.getName().equals(className)) return true;
        return false;
    }

    /**
     * An InvocationTargetException is unwrapped so the message and cause are the host's own
     * exception, not the reflection wrapper.
     */
    private static IllegalArgumentException unavailable(Host host, ReflectiveOperationException error) {
        Throwable cause = error instanceof InvocationTargetException invocation
            ? invocation.getCause() : error;
        return new IllegalArgumentException(host.mod + ": incompatible machine registry: " +
            cause.getMessage(), cause);
    }
}
