/*
 * Defines a pollination flower requirement that an item meets by holding a fluid, a Mekanism
 * chemical, FE energy or an AE2 key. `attach` stores the JSON definition as text in the recipe's
 * NBT under `NBT_KEY` and switches `flowerType` to the container type. `fromData` and `parse`
 * rebuild an instance from that text, and `legacyFluid` builds one from a bare fluid id. `matches`
 * tests a one-item copy of a stack through capability handlers and falls back to AE2 helpers.
 * `problem` and `description` report registry validity and tooltip text, and a definition that
 * fails to parse becomes kind "invalid" rather than throwing.
 */
package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ContainerFlower;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.energy.IEnergyConversionHelper;
import mekanism.api.energy.IStrictEnergyHandler;
import mekanism.common.registries.MekanismFluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class ContainerFlower {
    public static final String JSON_KEY = "flowerResource";
    public static final String NBT_KEY = "productivebeesgenesis:flower_resource";
    /**
     * Limit on the stored definition's length; `attach` checks both chars and UTF-8 bytes, `parse`
     * only chars.
     */
    private static final int MAX_DEFINITION_BYTES = 4096;
    /**
     * Bound on tanks or energy containers scanned; a handler reporting a negative count or more
     * than this is treated as not matching.
     */
    private static final int MAX_TANKS = 64;
    private final String kind;
    private final ResourceLocation id;
    private final boolean tagged;
    /**
     * Minimum quantity one tank or container must hold: mB for fluids and chemicals, FE for
     * energy, and 1 when the JSON omits it.
     */
    private final long amount;
    private final ResourceKey aeKey;
    /**
     * True for every result of `parse`, invalid ones included; false only for `legacyFluid`
     * results.
     */
    private final boolean custom;

    private ContainerFlower(String kind, ResourceLocation id, boolean tagged, long amount, ResourceKey aeKey, boolean custom) {
        this.kind = kind;
        this.id = id;
        this.tagged = tagged;
        this.amount = amount;
        this.aeKey = aeKey;
        this.custom = custom;
    }

    /**
     * The "invalid" kind is the only thing `syntaxValid` checks for.
     */
    private static ContainerFlower invalid(boolean custom) {
        return new ContainerFlower("invalid", null, false, 0L, null, custom);
    }

    public boolean custom() {
        return this.custom;
    }

    public long minimumAmount() {
        return this.amount;
    }

    public ResourceKey displayResource() {
        // Tags name no single resource, so they show nothing; fluids fall to default here and are
        // shown through `displayFluid` instead.
        return this.syntaxValid() && !this.tagged ? switch (this.kind) {
            case "chemical" -> ResourceKey.chemical(this.id);
            case "energy" -> ResourceTypes.FE;
            case "ae_key" -> this.aeKey;
            default -> null;
        } : null;
    }

    public ResourceLocation displayFluid() {
        // Needs no `syntaxValid` check, since the invalid kind never equals "fluid".
        return this.kind.equals("fluid") && !this.tagged ? this.id : null;
    }

    public static void attach(ResourceLocation pollination, JsonObject json, CompoundTag data) {
        if (!json.has(JSON_KEY)) return;
        // `toString` serializes the element to JSON text, so an object definition is stored as its
        // source and reparsed later by `parse`.
        String value = json.get(JSON_KEY).toString();
        // Using any stock flower key, or a `flowerType` other than "blocks", marks the definition
        // as conflicting, and its stored text is blanked.
        boolean custom = Set.of("flowerTag", "flowerItem", "flowerBlock", "flowerFluid", "inverseFlower", "postPollination")
                .stream().anyMatch(json::has);
        if (json.has("flowerType") && (!json.get("flowerType").isJsonPrimitive()
                || !"blocks".equals(json.get("flowerType").getAsString()))) custom = true;
        // Char length is checked first because it is cheap; the byte check catches text under 4096
        // chars whose multi-byte characters push it past 4096 bytes.
        if (custom || value.length() > MAX_DEFINITION_BYTES
                || value.getBytes(StandardCharsets.UTF_8).length > MAX_DEFINITION_BYTES) value = "";
        data.putString(NBT_KEY, value);
        // Clears the stock flower keys from the NBT so that only the container flower type
        // remains.
        for (String key : Set.of("flowerTag", "flowerItem", "flowerBlock", "flowerFluid")) data.remove(key);
        data.putString("flowerType", "productivebeesgenesis:container");
        // Reparses what was actually stored, so the warning reflects what later loads will see;
        // only syntax is checked, so unregistered ids pass.
        if (!fromData(data).syntaxValid()) {
            ProductiveBeesGenesis.LOGGER.warn("Invalid container flower for {}", pollination);
        }
    }

    public static ContainerFlower fromData(CompoundTag data) {
        // Null means the recipe has no container flower, which differs from an invalid one.
        if (!data.contains(NBT_KEY)) return null;
        return parse(data.getString(NBT_KEY));
    }

    public static ContainerFlower parse(String raw) {
        try {
            if (raw.length() > MAX_DEFINITION_BYTES) return invalid(true);
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            String kind = string(json, "kind");
            // `getOrThrow` turns a codec error into an exception that the catch below maps to
            // invalid.
            long amount = json.has("amount")
                    ? ResourceProductionRecipe.AMOUNT_CODEC.parse(JsonOps.INSTANCE, json.get("amount")).getOrThrow()
                    : 1L;
            // Each kind has a key whitelist: an unknown kind gives an empty set, and any extra
            // key, such as "extra" beside kind, id and amount, invalidates the whole definition.
            Set<String> allowed = switch (kind) {
                case "fluid", "chemical" -> Set.of("kind", "id", "amount");
                case "energy" -> Set.of("kind", "energy_type", "amount");
                case "ae_key" -> Set.of("kind", "type", "id", "data", "amount");
                default -> Set.of();
            };
            if (allowed.isEmpty() || !allowed.containsAll(json.keySet())) return invalid(true);

            if (kind.equals("energy")) {
                // Only the energy_type "FE" is accepted.
                if (!"FE".equals(string(json, "energy_type"))) return invalid(true);
                return new ContainerFlower(kind, null, false, amount, null, true);
            }

            if (kind.equals("ae_key")) {
                // A deep copy keeps `json` unchanged while the amount is rewritten as a decimal
                // string, for example 250 as "250", before decoding it as an output.
                JsonObject keyJson = json.deepCopy();
                keyJson.addProperty("amount", Long.toString(amount));
                ResourceProductionRecipe.Output output = ResourceProductionRecipe.Output.CODEC
                        .parse(JsonOps.INSTANCE, keyJson).getOrThrow();
                return new ContainerFlower(kind, ResourceLocation.parse(string(json, "id")), false, amount, output.key(), true);
            }

            String rawId = string(json, "id");
            // A leading "#" marks a tag: "#c:water" gives tag id c:water with tagged true.
            boolean tagged = rawId.startsWith("#");
            return new ContainerFlower(kind, ResourceLocation.parse(tagged ? rawId.substring(1) : rawId),
                    tagged, amount, null, true);
        } catch (RuntimeException ex) {
            return invalid(true);
        }
    }

    /**
     * A bare fluid id or "#" tag with a fixed amount of 1 and custom false.
     */
    public static ContainerFlower legacyFluid(String raw) {
        try {
            boolean tagged = raw.startsWith("#");
            return new ContainerFlower("fluid", ResourceLocation.parse(tagged ? raw.substring(1) : raw),
                    tagged, 1L, null, false);
        } catch (RuntimeException ex) {
            return invalid(false);
        }
    }

    /**
     * Only JSON string primitives are accepted; numbers, booleans and missing keys throw with the
     * key as the message, which `parse` catches.
     */
    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        throw new IllegalArgumentException(key);
    }

    private boolean syntaxValid() {
        return !this.kind.equals("invalid");
    }

    /**
     * Returns "" when the resource is known, else "invalid_flower". Energy is always known and an
     * AE2 key needs only the mod loaded. Tags need at least one member other than the empty fluid
     * or mekanism:empty, and an invalid kind is never known.
     */
    public String problem() {
        boolean known = switch (this.kind) {
            case "fluid" -> this.tagged ? BuiltInRegistries.FLUID.getTag(TagKey.create(BuiltInRegistries.FLUID.key(), this.id))
                    .map(tag -> tag.stream().anyMatch(fluid -> fluid.value() != Fluids.EMPTY)).orElse(false)
                    : BuiltInRegistries.FLUID.containsKey(this.id) && BuiltInRegistries.FLUID.get(this.id) != Fluids.EMPTY;
            case "chemical" -> this.tagged ? MekanismAPI.CHEMICAL_REGISTRY.getTag(
                    TagKey.create(MekanismAPI.CHEMICAL_REGISTRY.key(), this.id))
                    .map(tag -> tag.stream().anyMatch(chemical -> !ResourceLocation.parse("mekanism:empty")
                            .equals(MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical.value()))))
                    .orElse(false)
                    : MekanismAPI.CHEMICAL_REGISTRY.containsKey(this.id)
                    && !this.id.equals(ResourceLocation.parse("mekanism:empty"));
            case "energy" -> true;
            case "ae_key" -> ModList.get().isLoaded("ae2");
            default -> false;
        };
        return known ? "" : "invalid_flower";
    }

    public boolean matches(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty() || !this.syntaxValid()) return false;
        try {
            // Capability lookups run on a one-item copy rather than on the caller's stack.
            ItemStack single = stack.copyWithCount(1);
            boolean direct = switch (this.kind) {
                case "fluid" -> this.fluid(single);
                case "chemical" -> this.chemical(single);
                case "energy" -> this.energy(single);
                // An AE2 key can match directly only when AE2 is loaded and registries are
                // supplied.
                case "ae_key" -> ModList.get().isLoaded("ae2") && registries != null
                        && Ae2ContainerFlower.matches(single, registries, this.aeKey, this.amount);
                default -> false;
            };
            // The AE2 fallback runs only after a direct miss, for untagged requirements, with
            // registries and AE2 present, and it receives this whole requirement.
            if (direct || this.tagged || registries == null || !ModList.get().isLoaded("ae2")) return direct;
            return Ae2ContainerFlower.matchesRequirement(single, registries, this);
        } catch (RuntimeException | LinkageError ex) {
            LogThrottle.warnWithCooldown("container_flower", 10_000L,
                    "Container flower query failed for {}", stack.getItem(), ex);
            return false;
        }
    }

    private boolean fluid(ItemStack stack) {
        // If the item has a fluid handler its answer is final; the bucket check applies only to
        // items without one.
        IFluidHandlerItem handler = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler != null) {
            int tanks = handler.getTanks();
            if (tanks < 0 || tanks > MAX_TANKS) return false;
            for (int tank = 0; tank < tanks; tank++) {
                FluidStack fluid = handler.getFluidInTank(tank);
                // Tanks are not summed: with an amount of 1000, two tanks of 600 each fail.
                if (!fluid.isEmpty() && fluid.getAmount() >= this.amount && this.matchesFluid(fluid.getFluid())) return true;
            }
            return false;
        }
        // A bucket without a handler counts as 1000 mB, so it only meets amounts up to 1000.
        return this.amount <= 1000L && stack.getItem() instanceof BucketItem bucket
                && this.matchesFluid(bucket.content);
    }

    private boolean matchesFluid(Fluid fluid) {
        if (fluid == Fluids.EMPTY) return false;
        // Tags are tested through the fluid's registry holder, and an untagged id must be
        // registered before `isSame` is compared.
        return this.tagged ? BuiltInRegistries.FLUID.wrapAsHolder(fluid)
                .is(TagKey.create(BuiltInRegistries.FLUID.key(), this.id))
                : BuiltInRegistries.FLUID.containsKey(this.id) && fluid.isSame(BuiltInRegistries.FLUID.get(this.id));
    }

    private boolean chemical(ItemStack stack) {
        // Unlike `fluid`, a chemical handler that holds nothing matching falls through to the
        // fluid handler checks below.
        IChemicalHandler chemicals = stack.getCapability(mekanism.common.capabilities.Capabilities.CHEMICAL.item());
        if (chemicals != null) {
            int tanks = chemicals.getChemicalTanks();
            if (tanks < 0 || tanks > MAX_TANKS) return false;
            for (int tank = 0; tank < tanks; tank++) {
                ChemicalStack chemical = chemicals.getChemicalInTank(tank);
                if (!chemical.isEmpty() && chemical.getAmount() >= this.amount && this.matchesChemical(chemical.getChemical())) return true;
            }
        }
        IFluidHandlerItem fluids = stack.getCapability(Capabilities.FluidHandler.ITEM);
        if (fluids != null) {
            int tanks = fluids.getTanks();
            if (tanks < 0 || tanks > MAX_TANKS) return false;
            for (int tank = 0; tank < tanks; tank++) {
                FluidStack fluid = fluids.getFluidInTank(tank);
                // No `isEmpty` check is needed here, because `matchesChemicalFluid` rejects
                // `Fluids.EMPTY`.
                if (fluid.getAmount() >= this.amount && this.matchesChemicalFluid(fluid.getFluid())) return true;
            }
            return false;
        }
        // The bucket fallback is reached only when the item has no fluid handler.
        if (this.amount <= 1000L && stack.getItem() instanceof BucketItem bucket) {
            return this.matchesChemicalFluid(bucket.content);
        }
        return false;
    }

    private boolean matchesChemical(Chemical chemical) {
        // An unregistered chemical, with a null key, and mekanism:empty never match.
        ResourceLocation itemId = MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical);
        return itemId != null && !itemId.equals(ResourceLocation.parse("mekanism:empty")) && (this.tagged
                ? MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(chemical)
                .is(TagKey.create(MekanismAPI.CHEMICAL_REGISTRY.key(), this.id))
                : this.id.equals(itemId));
    }

    private boolean matchesChemicalFluid(Fluid fluid) {
        if (fluid == Fluids.EMPTY) return false;
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        // A fluid counts only if it is in the mekanism namespace, is one of `MekanismFluids`
        // entries, and shares its id with a registered chemical that itself matches.
        if (id == null || !id.getNamespace().equals("mekanism")) return false;
        return MekanismFluids.FLUIDS.getFluidEntries().stream().anyMatch(entry -> entry.get() == fluid)
                && MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)
                && this.matchesChemical(MekanismAPI.CHEMICAL_REGISTRY.get(id));
    }

    private boolean energy(ItemStack stack) {
        // A Mekanism energy handler takes priority: if FE conversion is disabled the result is
        // false, without trying the FE capability.
        IStrictEnergyHandler mek = stack.getCapability(mekanism.common.capabilities.Capabilities.STRICT_ENERGY.item());
        if (mek != null) {
            var conversion = IEnergyConversionHelper.INSTANCE.feConversion();
            if (!conversion.isEnabled()) return false;
            int containers = mek.getEnergyContainerCount();
            if (containers < 0 || containers > MAX_TANKS) return false;
            for (int index = 0; index < containers; index++) {
                // Each container is converted to FE separately and must reach the amount alone.
                if (conversion.convertTo(mek.getEnergy(index)) >= this.amount) return true;
            }
            return false;
        }
        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // Otherwise the stored FE is compared with the amount; a missing capability means no
        // match.
        return energy != null && energy.getEnergyStored() >= this.amount;
    }

    public Component description() {
        if (!this.syntaxValid()) {
            return Component.translatable("gui.productivebeesgenesis.container_flower.invalid");
        }
        // AE2 keys get no unit.
        String unit = this.kind.equals("energy") ? "FE"
                : this.kind.equals("fluid") || this.kind.equals("chemical") ? "mB" : "";
        // Defaults to the raw id, prefixed "#" for tags, or "FE"; the branches below swap in
        // registry display names for untagged, registered ids.
        Component resource = Component.literal(this.kind.equals("energy") ? "FE"
                : (this.tagged ? "#" : "") + this.id);
        if (this.kind.equals("chemical") && !this.tagged && MekanismAPI.CHEMICAL_REGISTRY.containsKey(this.id)) {
            resource = MekanismAPI.CHEMICAL_REGISTRY.get(this.id).getTextComponent();
        } else if (this.kind.equals("fluid") && !this.tagged && BuiltInRegistries.FLUID.containsKey(this.id)) {
            // A one-mB stack is built only to read the fluid's hover name.
            resource = new FluidStack(BuiltInRegistries.FLUID.get(this.id), 1).getHoverName();
        }
        // The translation receives the resource, the amount as a decimal string and the unit.
        return Component.translatable("gui.productivebeesgenesis.container_flower",
                resource, Long.toString(this.amount), unit);
    }
}
