/*
 * Declares the attributes subsection on a builder the caller has already pushed into the bee
 * section. Each entry is also recorded under its bee definition name in values, so ServerConfig
 * can merge it into the Myriad bee map. Traits go into a nested traits section and are kept only
 * in the traits map, not in values. The constructor leaves the builder where it found it by
 * popping both sections it pushes.
 */
package com.jalvinex.productivebeesgenesis.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Appearance, flower and trait values of the Myriad Creations bee, in the gameplay server spec
 * under myriadCreations.bee.attributes. Blank strings mean "not set".
 */
public final class BeeAttributeConfigSection {
    /** Boolean traits of a bee definition that have no field of their own. */
    public static final List<String> TRAIT_NAMES = List.of("coldResistant", "selfheal", "irradiated", "withered",
            "blinding", "draconic", "slimy", "teleporting", "munchies", "redstoned", "stringy", "stingless",
            "translucent", "colorCycle");

    public final ModConfigSpec.ConfigValue<String> renderer, model, animation, beeTexture, particleType;
    public final ModConfigSpec.ConfigValue<String> nestingPreference, postPollination, tertiaryColor;
    public final ModConfigSpec.DoubleValue pollinatedSize;
    public final ModConfigSpec.BooleanValue useGlowLayer;
    public final ModConfigSpec.ConfigValue<String> attackResponse;
    /**
     * The validator only checks that each entry is a String; nothing here enforces the count.
     */
    public final ModConfigSpec.ConfigValue<List<? extends String>> invulnerability;
    public final ModConfigSpec.ConfigValue<String> renderTransform, flowerBlock, flowerTag, flowerFluid, flowerType;
    /** Trait name to its value, in TRAIT_NAMES order. */
    public final Map<String, ModConfigSpec.BooleanValue> traits;

    /** The values above keyed by their bee definition names. */
    final Map<String, ModConfigSpec.ConfigValue<?>> values = new LinkedHashMap<>();

    /**
     * Package-private: only code in this package, here ServerConfig, builds a section, and it must
     * do so before the spec is built.
     */
    BeeAttributeConfigSection(ModConfigSpec.Builder builder) {
        builder.push("attributes");
        renderer = put("renderer", builder.define("renderer", "default"));
        model = put("model", builder.define("model", ""));
        animation = put("animation", builder.define("animation", ""));
        beeTexture = put("beeTexture", builder.define("beeTexture", ""));
        // A value outside the listed options fails validation, so only these five particle names
        // pass.
        particleType = put("particleType", builder.defineInList("particleType", "drip", List.of("drip", "pop", "lava", "portal", "rising")));
        nestingPreference = put("nestingPreference", builder.define("nestingPreference", ""));
        postPollination = put("postPollination", builder.defineInList("postPollination", "none",
                List.of("none", "amber_encase", "bonemeal", "force_grow_crop", "sus")));
        tertiaryColor = put("tertiaryColor", builder.define("tertiaryColor", ""));
        // The range is 0 to 100, so negative sizes fail validation.
        pollinatedSize = put("pollinatedSize", builder.comment("0 keeps the normal size after pollinating")
                .defineInRange("pollinatedSize", 0.0, 0.0, 100.0));
        useGlowLayer = put("useGlowLayer", builder.define("useGlowLayer", false));
        // The empty string is one of the allowed options, so the "not set" blank passes validation
        // alongside none, fire and lava.
        attackResponse = put("attackResponse", builder.defineInList("attackResponse", "", List.of("", "none", "fire", "lava")));
        invulnerability = put("invulnerability", builder.comment("Damage type ids the bee ignores (at most 128)")
                .defineListAllowEmpty("invulnerability", List.of(), String.class::isInstance));
        renderTransform = put("renderTransform", builder.define("renderTransform", ""));
        // A builder comment attaches to the next entry defined, so this note lands on flowerBlock
        // in the file.
        builder.comment("Only one flower source is used: flowerTag, then flowerBlock, then flowerFluid, else the flowerItem");
        flowerBlock = put("flowerBlock", builder.define("flowerBlock", ""));
        flowerTag = put("flowerTag", builder.define("flowerTag", ""));
        flowerFluid = put("flowerFluid", builder.define("flowerFluid", ""));
        flowerType = put("flowerType", builder.defineInList("flowerType", "blocks", List.of("blocks", "entity_types")));
        builder.push("traits");
        // A LinkedHashMap keeps the traits in TRAIT_NAMES order; each trait defaults to false.
        Map<String, ModConfigSpec.BooleanValue> defined = new LinkedHashMap<>();
        for (String trait : TRAIT_NAMES) defined.put(trait, builder.define(trait, false));
        traits = Collections.unmodifiableMap(defined);
        // The first pop leaves traits and the second leaves attributes, returning the builder to
        // the caller's bee section.
        builder.pop().pop();
    }

    /**
     * Records the value under key and returns it with its exact type, so each field can be
     * assigned in the same expression; a repeated key would replace the earlier map entry.
     */
    private <V extends ModConfigSpec.ConfigValue<?>> V put(String key, V value) {
        values.put(key, value);
        return value;
    }
}
