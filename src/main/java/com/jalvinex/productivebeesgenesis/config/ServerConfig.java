/*
 * Declares every gameplay and machines entry on two builders handed in by ModConfig, which builds
 * both specs only after this constructor returns. Every field is therefore assigned during
 * construction. Bee-related entries are also recorded by name through bee() into beeValues,
 * together with the attribute section's values and traits, and myriadBeeValues exposes that map.
 * Machine entries are plain fields. Push and pop calls must balance on each builder, or later
 * entries land in the wrong section.
 */
package com.jalvinex.productivebeesgenesis.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Values of the gameplay and machines server specs. Myriad Creations settings and the values
 * behind the configurable Myriad bee live in the gameplay spec; machine, AE2 and logistics
 * switches and the factory tier capacities live in the machines spec.
 */
public final class ServerConfig {
    /** Factory tiers in Mekanism order; one apiary bee-slot count each. */
    public static final List<String> FACTORY_TIERS = List.of("basic", "advanced", "elite", "ultimate");

    // ---- gameplay: Myriad Creations ----
    public final ModConfigSpec.BooleanValue myriadCreationsEnabled;
    public final ModConfigSpec.IntValue myriadProduceThrottlePerTick;
    public final ModConfigSpec.EnumValue<ModConfig.FilterMode> myriadCreationsFilterMode;
    /**
     * Each entry must be a String accepted by ModConfig.isValidBeeTypeEntry: "productivebees:iron"
     * passes, while "iron" fails because indexOf(':') returns -1, and ":iron" fails because the
     * colon sits at index 0.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> myriadCreationsFilteredBeeTypes;

    // ---- gameplay: the Myriad bee ----
    public final ModConfigSpec.ConfigValue<String> primaryColor, secondaryColor, particleColor, glowColor, flowerItem;
    public final ModConfigSpec.ConfigValue<String> weatherTolerance, temper, behavior, endurance, productivity;
    public final ModConfigSpec.BooleanValue createComb, selfbreed, waterproof, fireproof;
    public final ModConfigSpec.DoubleValue size, speed, attack;
    public final ModConfigSpec.ConfigValue<String> breedingItem;
    public final ModConfigSpec.IntValue breedingItemCount;
    private final BeeAttributeConfigSection beeAttributes;

    // ---- gameplay: the Myriad bee's recipes ----
    public final ModConfigSpec.BooleanValue fishingEnabled, breedingEnabled, spawningEnabled, conversionEnabled, produceEnabled;
    public final ModConfigSpec.DoubleValue fishingChance, conversionChance, produceOutputChance;
    public final ModConfigSpec.ConfigValue<List<? extends String>> fishingBiomes;
    public final ModConfigSpec.ConfigValue<String> breedingParent1, breedingParent2, spawningNest, spawningBiomes;
    public final ModConfigSpec.ConfigValue<String> conversionSource, conversionResult, conversionItem, produceOutputItem;
    /**
     * Each bound is checked alone against 1 to 64. Their order is mended by
     * ModConfig.validateAndFixCrossFields, which turns min 10, max 3 into min 3, max 10.
     */
    public final ModConfigSpec.IntValue produceOutputMin, produceOutputMax;

    // ---- machines ----
    public final ModConfigSpec.BooleanValue mekCentrifugeSmeltingCompatEnabled;
    public final ModConfigSpec.IntValue mekCentrifugeMaxOpsPerTick;
    public final ModConfigSpec.BooleanValue mekCentrifugeAeInputEnabled;
    public final ModConfigSpec.IntValue mekCentrifugeAeInputMinPages;
    public final ModConfigSpec.BooleanValue mekCentrifugeAeOutputEnabled, mekCentrifugeAeFluidOutputEnabled;
    public final ModConfigSpec.BooleanValue apiaryAeOutputEnabled, apiaryAeFluidOutputEnabled;
    public final ModConfigSpec.BooleanValue directContainerOutputEnabled;
    /** Bee slots of the factory apiary, one per entry of FACTORY_TIERS. */
    public final List<ModConfigSpec.IntValue> factoryApiaryBeeSlots;

    /**
     * Insertion order is definition order: the plain bee() entries first, then the attribute
     * values, then the traits, then the recipe entries.
     */
    private final Map<String, ModConfigSpec.ConfigValue<?>> beeValues = new LinkedHashMap<>();

    /**
     * Package-private; ModConfig calls it once with fresh builders and builds the specs
     * afterwards.
     */
    ServerConfig(ModConfigSpec.Builder gameplay, ModConfigSpec.Builder machines) {
        // A comment placed before push attaches to the section, not to the first entry.
        gameplay.comment("Myriad Creations: the configurable bee that yields random honeycombs").push("myriadCreations");
        myriadCreationsEnabled = gameplay.define("enabled", true);
        myriadProduceThrottlePerTick = gameplay.comment("Random honeycomb passes per bee and tick; 0 turns throttling off")
                .defineInRange("produceThrottlePerTick", 0, 0, 1024);
        myriadCreationsFilterMode = gameplay.comment("DISABLED, BLACKLIST or WHITELIST over filteredBeeTypes")
                .defineEnum("filterMode", ModConfig.FilterMode.DISABLED);
        myriadCreationsFilteredBeeTypes = gameplay.comment("Bee type ids, e.g. productivebees:iron")
                .defineListAllowEmpty("filteredBeeTypes", List.of(), entry -> entry instanceof String id && ModConfig.isValidBeeTypeEntry(id));

        // Pushed without popping myriadCreations, so the bee entries live under
        // myriadCreations.bee.
        gameplay.comment("The Myriad Creations bee; edited by the bee designer").push("bee");
        primaryColor = bee("primaryColor", gameplay.define("primaryColor", "#c49bf2"));
        secondaryColor = bee("secondaryColor", gameplay.define("secondaryColor", "#6d4aa8"));
        particleColor = bee("particleColor", gameplay.define("particleColor", "#c49bf2"));
        glowColor = bee("glowColor", gameplay.define("glowColor", "#ffffff"));
        flowerItem = bee("flowerItem", gameplay.define("flowerItem", "productivebees:honey_treat"));
        weatherTolerance = bee("weatherTolerance", gameplay.defineInList("weatherTolerance", "weather_tolerance.none",
                List.of("weather_tolerance.none", "weather_tolerance.rain", "weather_tolerance.any")));
        temper = bee("temper", gameplay.defineInList("temper", "temper.normal",
                List.of("temper.passive", "temper.normal", "temper.hostile", "temper.aggressive")));
        behavior = bee("behavior", gameplay.defineInList("behavior", "behavior.diurnal",
                List.of("behavior.diurnal", "behavior.nocturnal", "behavior.metaturnal")));
        endurance = bee("endurance", gameplay.defineInList("endurance", "endurance.normal",
                List.of("endurance.weak", "endurance.normal", "endurance.medium", "endurance.strong")));
        productivity = bee("productivity", gameplay.defineInList("productivity", "productivity.normal",
                List.of("productivity.normal", "productivity.medium", "productivity.high", "productivity.very_high")));
        createComb = bee("createComb", gameplay.define("createComb", true));
        size = bee("size", gameplay.defineInRange("size", 1.0, 0.1, 100.0));
        speed = bee("speed", gameplay.defineInRange("speed", 1.0, 0.1, 100.0));
        attack = bee("attack", gameplay.defineInRange("attack", 2.0, 0.0, 1024.0));
        breedingItem = bee("breedingItem", gameplay.define("breedingItem", ""));
        breedingItemCount = bee("breedingItemCount", gameplay.defineInRange("breedingItemCount", 1, 1, 64));
        selfbreed = bee("selfbreed", gameplay.define("selfbreed", false));
        waterproof = bee("waterproof", gameplay.define("waterproof", false));
        fireproof = bee("fireproof", gameplay.define("fireproof", false));
        // The section is built while the builder is inside bee, so its entries land under
        // myriadCreations.bee.attributes, and its constructor returns the builder to bee.
        beeAttributes = new BeeAttributeConfigSection(gameplay);
        // Values are merged before traits, so trait names follow the attribute names in the map.
        beeValues.putAll(beeAttributes.values);
        beeValues.putAll(beeAttributes.traits);

        // Pushed while still inside bee, so the recipe entries sit at myriadCreations.bee.recipes
        // and count as bee values.
        gameplay.comment("Recipes of the Myriad Creations bee").push("recipes");
        fishingEnabled = bee("fishingEnabled", gameplay.define("fishingEnabled", false));
        fishingChance = bee("fishingChance", gameplay.defineInRange("fishingChance", 0.1, 0.0, 1.0));
        fishingBiomes = bee("fishingBiomes", gameplay.defineListAllowEmpty("fishingBiomes", List.of(), String.class::isInstance));
        breedingEnabled = bee("breedingEnabled", gameplay.define("breedingEnabled", false));
        breedingParent1 = bee("breedingParent1", gameplay.define("breedingParent1", ""));
        breedingParent2 = bee("breedingParent2", gameplay.define("breedingParent2", ""));
        spawningEnabled = bee("spawningEnabled", gameplay.define("spawningEnabled", false));
        spawningNest = bee("spawningNest", gameplay.define("spawningNest", ""));
        // A single string, unlike fishingBiomes, which is a list.
        spawningBiomes = bee("spawningBiomes", gameplay.comment("One biome id or a #tag").define("spawningBiomes", ""));
        conversionEnabled = bee("conversionEnabled", gameplay.define("conversionEnabled", false));
        conversionSource = bee("conversionSource", gameplay.define("conversionSource", ""));
        conversionResult = bee("conversionResult", gameplay.define("conversionResult", ""));
        conversionItem = bee("conversionItem", gameplay.define("conversionItem", ""));
        conversionChance = bee("conversionChance", gameplay.defineInRange("conversionChance", 1.0, 0.0, 1.0));
        produceEnabled = bee("produceEnabled", gameplay.define("produceEnabled", false));
        produceOutputItem = bee("produceOutputItem", gameplay.define("produceOutputItem", ""));
        produceOutputMin = bee("produceOutputMin", gameplay.comment("Must not exceed produceOutputMax")
                .defineInRange("produceOutputMin", 1, 1, 64));
        produceOutputMax = bee("produceOutputMax", gameplay.defineInRange("produceOutputMax", 1, 1, 64));
        produceOutputChance = bee("produceOutputChance", gameplay.defineInRange("produceOutputChance", 1.0, 0.0, 1.0));
        // Three pops close recipes, bee and myriadCreations in that order.
        gameplay.pop().pop().pop();

        // The machines sections are siblings at the top level: centrifuge, apiary, logistics and
        // factoryTiers, each reached with pop().push(). None of their values go into beeValues.
        machines.push("centrifuge");
        mekCentrifugeSmeltingCompatEnabled = machines.comment("Let centrifuges and factories smelt outputs that have a smelting recipe")
                .define("smeltingCompatEnabled", true);
        // Allowed range is 1 to 4096 operations per tick.
        mekCentrifugeMaxOpsPerTick = machines.comment("Upper limit of parallel operations per tick")
                .defineInRange("maxOpsPerTick", 64, 1, 4096);
        mekCentrifugeAeInputEnabled = machines.define("aeInputEnabled", true);
        mekCentrifugeAeInputMinPages = machines.comment("Pages the AE input window shows at least")
                .defineInRange("aeInputMinPages", 1, 1, 64);
        mekCentrifugeAeOutputEnabled = machines.define("aeOutputEnabled", true);
        mekCentrifugeAeFluidOutputEnabled = machines.define("aeFluidOutputEnabled", true);
        machines.pop().push("apiary");
        apiaryAeOutputEnabled = machines.define("aeOutputEnabled", true);
        apiaryAeFluidOutputEnabled = machines.define("aeFluidOutputEnabled", true);
        machines.pop().push("logistics");
        directContainerOutputEnabled = machines.comment("Allow machines to output straight into adjacent containers")
                .define("directContainerOutput", true);
        // After the pop, comment attaches to the factoryTiers section being pushed.
        machines.pop().comment("Capacity per factory tier; read once per server session").push("factoryTiers");
        List<ModConfigSpec.IntValue> slots = new ArrayList<>();
        // The key is the tier name plus "ApiaryBeeSlots", with default 3 + 2 * tier. basic gets 3,
        // advanced 5, elite 7 and ultimate 9; elite is index 2, so 3 + 2 * 2 = 7. Each value is
        // limited to 1 to 64.
        for (int tier = 0; tier < FACTORY_TIERS.size(); tier++)
            slots.add(machines.defineInRange(FACTORY_TIERS.get(tier) + "ApiaryBeeSlots", 3 + 2 * tier, 1, 64));
        // An immutable list whose index matches FACTORY_TIERS; FactoryTierConfigSnapshot reads it
        // in this order.
        factoryApiaryBeeSlots = List.copyOf(slots);
        machines.pop();
    }

    /**
     * Gives access to the attribute section's own fields and its traits map.
     */
    public BeeAttributeConfigSection beeAttributes() {
        return beeAttributes;
    }

    /** The Myriad bee's values keyed by their bee definition names, in definition order. */
    public Map<String, ModConfigSpec.ConfigValue<?>> myriadBeeValues() {
        // The caller gets a read-only view of the live map. beeValues is filled only during
        // construction, so its contents do not change afterwards.
        return Collections.unmodifiableMap(beeValues);
    }

    /**
     * Same pattern as BeeAttributeConfigSection.put: it records the entry under its bee definition
     * name and hands the value back typed for inline field assignment.
     */
    private <V extends ModConfigSpec.ConfigValue<?>> V bee(String key, V value) {
        beeValues.put(key, value);
        return value;
    }
}
