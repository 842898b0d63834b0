/*
 * Builds the myriad bee page of the designer form. A tab strip picks one of four field groups, and
 * each layout pass adds rows only for the definition keys in the chosen group, followed by the
 * footer buttons. The values object holds the editable definition under "values" and optional
 * numeric bounds under "ranges". The callbacks here write choices straight into that definition
 * object. The group string is the only state kept across rebuilds, and changing it resets the
 * screen's page before rebuilding; preview works on a cleaned deep copy.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

final class DesignerMyriadPage {
    /**
     * Field group currently shown; it survives rebuilds of the same page instance and starts on
     * appearance.
     */
    private String group = "appearance";

    /**
     * Rows are added in a fixed order: tabs, warning notes, group-specific extras, one row per
     * matching definition key, then the footer. Values is null while the definition is still
     * loading, and only the loading note and footer are shown then.
     */
    void add(DesignerFormScreen screen, JsonObject values, boolean valid, boolean verified, Runnable save, Runnable done) {
        Minecraft minecraft = Minecraft.getInstance();
        screen.tabs(screen.left, screen.contentTop, screen.contentWidth, group, new String[] {"appearance", "attributes",
                "acquisition", "production"}, key -> true, selected -> {
            // The page index is reset so the new group starts at its first page, then rebuild lays
            // the screen out again with the new group.
            group = selected;
            screen.page = 0;
            screen.rebuild();
        });
        // Save button width shrinks on narrow screens to leave room for the filter and done
        // buttons: contentWidth 400 gives 110, while 250 gives 70.
        int tabWidth = Math.min(110, screen.contentWidth - 180);
        screen.button(screen.left + tabWidth + 4, screen.footerY(), 88, DesignerFormScreen.tr("random_filter"),
                () -> minecraft.setScreen(new DesignerFilterScreen(screen)));
        // Moves the content start below the tab strip so the rows that follow don't overlap it.
        screen.contentTop += 24;
        screen.note("", DesignerFormScreen.tr("reload_warning"));
        if (values == null) {
            screen.note("", DesignerFormScreen.tr("status.loading"));
        } else {
            // Editable definition; the loop, selectors and pickers below change this object in
            // place.
            JsonObject definition = values.getAsJsonObject("values");
            // Field rows are built under the myriad scope, which is cleared after the loop so the
            // footer buttons fall outside it.
            screen.scope("myriad");
            if (group.equals("appearance")) {
                DesignerBeeModels.add(screen, definition, true);
                // preview() runs inside the button action, so the preview reflects the definition
                // at click time rather than at layout time.
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(x, y, width,
                        DesignerFormScreen.tr("preview"), () -> minecraft.setScreen(new DesignerPreviewScreen(screen, preview(definition))))));
            }
            if (group.equals("attributes")) flower(screen, definition);
            if (group.equals("production")) screen.note("", DesignerFormScreen.tr("myriad_random_production"));
            // Recipe editing is offered only when the host screen is a BeeDesignerScreen, because
            // openMyriadRecipes is called on that type.
            if (group.equals("acquisition") && screen instanceof BeeDesignerScreen designer) {
                screen.section("myriad_additional_recipes");
                screen.note("", DesignerFormScreen.tr("myriad_additional_recipes_help"));
                screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen
                        .primaryButton(x, y, width, DesignerFormScreen.tr("myriad_edit_recipes"), designer::openMyriadRecipes)));
                screen.section("myriad_builtin_recipes");
            }
            // In verified mode this error note appears on every tab, above the field rows.
            if (verified) screen.note("", DesignerFormScreen.tr("error.myriad_unknown"));
            for (Map.Entry<String, ?> entry : definition.entrySet()) {
                // Skips keys of other groups, plus the renderer and flower keys, which get no
                // generic row; the flower keys are laid out by flower() on the attributes tab.
                if (!group.equals(group(entry.getKey())) || Set.of("renderer", "flowerItem", "flowerBlock", "flowerTag",
                        "flowerFluid").contains(entry.getKey())) continue;
                field(screen, definition, entry.getKey(), values.getAsJsonObject("ranges"));
            }
            screen.scope("");
        }
        // Save stays disabled while loading or while the form is invalid; in verified mode the
        // same action is labelled as verification.
        screen.primaryButton(screen.left, screen.footerY(), tabWidth,
                DesignerFormScreen.tr(verified ? "verify_myriad" : "save_myriad"), save).active = valid && values != null;
        screen.button(screen.left + screen.contentWidth - 80, screen.footerY(), 80, Component
                .translatable("gui.done"), done);
    }

    /**
     * Derives the active flower kind from whichever alternative field is non-empty, then adds a
     * kind selector and the editor for that kind. flowerBlock, flowerTag and flowerFluid must each
     * be present as strings.
     */
    private void flower(DesignerFormScreen screen, JsonObject definition) {
        String type = "flowerItem";
        // Later keys win: if flowerBlock and flowerTag are both set the type is flowerTag, and if
        // none is set it stays flowerItem.
        for (String key : new String[] {"flowerFluid", "flowerBlock", "flowerTag"}) {
            if (!definition.get(key).getAsString().isEmpty()) type = key;
        }
        // Effectively final copy of type so the lambdas below can capture it.
        String selected = type;
        screen.section("flower_section");
        screen.rows.add(new DesignerFormScreen.Row("flower_type", (x, y, width) -> screen.selection(
                x, y, width, selected, new String[] {"flowerItem", "flowerBlock", "flowerTag", "flowerFluid"}, choice -> {
                    // Switching kind clears all three alternatives so at most one is non-empty,
                    // then seeds the chosen one with a default. flowerItem is never cleared, and
                    // choosing it leaves every alternative empty, so the detection above falls
                    // back to it.
                    for (String field : new String[] {"flowerBlock", "flowerTag", "flowerFluid"}) {
                        definition.addProperty(field, "");
                    }
                    if (!choice.equals("flowerItem")) {
                        definition.addProperty(choice, switch (choice) { case "flowerBlock" -> "minecraft:gold_block";
                                case "flowerTag" -> "minecraft:flowers"; default -> "minecraft:water"; });
                    }
                }), 20, true));
        if (selected.equals("flowerItem")) {
            screen.item("flower", definition, selected, "productivebees:honey_treat");
        } else if (selected.equals("flowerBlock")) {
            screen.blockFlower(definition);
        } else {
            screen.field("flower", definition, selected, "");
            // Picker kind is fluid for flowerFluid; otherwise it is an entity tag when flowerType
            // is entity_types, and a block tag in every other case.
            String kind = selected.equals("flowerFluid") ? "fluid" : definition.get("flowerType").getAsString()
                    .equals("entity_types") ? "entity_tag" : "block_tag";
            screen.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> screen.button(x, y, width,
                    DesignerFormScreen.tr("pick_item"), () -> Minecraft.getInstance().setScreen(
                            DesignerResourcePicker.open(screen, kind, choice -> {
                                // A fluid is stored as a plain id resolved against the client
                                // level's registries, and any other choice as its id element. An
                                // IllegalArgumentException leaves the definition unchanged and
                                // shows its message in the screen status.
                                try { if (kind.equals("fluid")) definition.addProperty(selected, BeeDesignerSelections
                                        .plainFluidId(choice, Minecraft.getInstance().level.registryAccess())); else definition
                                        .add(selected, choice.get("id")); } catch (IllegalArgumentException exception) {
                                            screen.status = exception.getMessage(); } })))));
        }
    }

    /**
     * Picks one editor per definition key by testing the key name and the value shape in turn; the
     * first matching branch wins. This is why breedingItem gets its own editor ahead of the
     * generic Item-suffix branch.
     */
    private void field(DesignerFormScreen screen, JsonObject definition, String key, JsonObject ranges) {
        screen.anchor(key);
        JsonElement value = definition.get(key);
        // A boolean value always becomes a toggle, even for a key a later branch names. The attack
        // dropdown works with translation keys and strips the attack. prefix when storing, so
        // picking attack.lava saves lava. Keys ending in Item, or spawningNest, get an item
        // picker; keys containing Parent, or conversionSource and conversionResult, get a bee
        // picker.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) screen.toggle(key, definition, key, false);
        else if (key.equals("invulnerability")) screen.rows.add(new DesignerFormScreen.Row(key, (x, y, width) -> screen
                .button(x, y, width, DesignerFormScreen.tr("edit_invulnerability"), () -> Minecraft.getInstance()
                        .setScreen(new DesignerImmunityScreen(screen, definition, true)))));
        else if (key.equals("attackResponse")) screen.rows.add(new DesignerFormScreen.Row(key, (x, y, width) -> screen
                .dropdown(x, y, width, "attack." + value.getAsString(), new String[] {"attack.none", "attack.fire", "attack.lava"},
                        translated -> definition.addProperty(key, translated.substring("attack.".length())))));
        else if (key.equals("flowerType")) screen.choice(key, definition, key, "blocks", "blocks", "entity_types");
        else if (key.equals("renderTransform")) DesignerBeeFields.renderTransform(screen, definition);
        else if (key.equals("breedingItem")) DesignerBeeFields.breedingFood(screen, definition);
        else if (key.endsWith("Item") || key.equals("spawningNest")) screen.item(key, definition, key, "");
        else if (key.contains("Parent") || key.equals("conversionSource") || key.equals("conversionResult"))
            screen.bee(key, definition, key, "");
        else if (key.equals("fishingBiomes") || key.equals("spawningBiomes")) {
            // The biome screen receives the current value element, and its result replaces the
            // same key; the spawning flag flips the three booleans between spawning and fishing
            // biomes.
            boolean spawning = key.equals("spawningBiomes");
            screen.rows.add(new DesignerFormScreen.Row(key, (x, y, width) -> screen.button(x, y, width,
                    DesignerFormScreen.tr("choose_biomes"), () -> Minecraft.getInstance().setScreen(new DesignerBiomeScreen(
                            screen, value, spawning, spawning, !spawning, biomes -> definition.add(key, biomes))))));
        } else if (key.equals("temper")) screen.choice(key, definition, key, "temper.normal", "temper.passive",
                "temper.normal", "temper.hostile", "temper.aggressive");
        else if (key.equals("behavior")) screen.choice(key, definition, key, "behavior.diurnal", "behavior.diurnal",
                "behavior.nocturnal", "behavior.metaturnal");
        else if (key.equals("weatherTolerance")) screen.choice(key, definition, key, "weather_tolerance.none",
                "weather_tolerance.none", "weather_tolerance.rain", "weather_tolerance.any");
        else if (key.equals("endurance")) screen.choice(key, definition, key, "endurance.normal", "endurance.weak",
                "endurance.normal", "endurance.medium", "endurance.strong");
        else if (key.equals("productivity")) screen.choice(key, definition, key, "productivity.normal",
                "productivity.normal", "productivity.medium", "productivity.high", "productivity.very_high");
        else if (key.equals("particleType")) screen.choice(key, definition, key, "drip", "drip", "pop", "lava",
                "portal", "rising");
        else if (key.equals("postPollination")) screen.choice(key, definition, key, "none", "none", "amber_encase",
                "bonemeal", "force_grow_crop", "sus");
        else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            // Bounds come from the ranges entry for this key when one exists, else from the
            // built-in table. For example, an entry with min 0, max 10 and integer true gives
            // integers 0 to 10, while with no entry the size key gets above 0 up to 100.
            JsonObject boundary = ranges == null ? null : ranges.getAsJsonObject(key);
            DesignerNumberRange range = boundary == null ? DesignerNumberRange.forField(key, key) : DesignerNumberRange
                    .of(boundary.get("min").getAsDouble(), boundary.get("max").getAsDouble(),
                            boundary.get("integer").getAsBoolean());
            screen.number(key, definition, key, value.getAsString(), range);
        } else screen.field(key, definition, key, "");
    }

    /**
     * Maps a definition key to its tab, testing the production prefix first, then acquisition,
     * then the appearance list, and defaulting to attributes. So produceHoney goes to production,
     * breedingParent1 to acquisition, primaryColor to appearance, and flowerType and breedingItem
     * to attributes.
     */
    private String group(String key) {
        if (key.startsWith("produce")) return "production";
        if (key.startsWith("fishing") || key.startsWith("spawning") || key.startsWith("conversion")
                || key.startsWith("breedingParent") || key.equals("breedingEnabled")) return "acquisition";
        if (key.endsWith("Color") || key.equals("size") || key.equals("pollinatedSize") || key.equals("useGlowLayer")
                || key.equals("renderTransform") || key.equals("createComb") || key.equals("renderer")
                || key.equals("model") || key.equals("animation") || key.equals("beeTexture")
                || key.equals("particleType") || key.equals("translucent") || key.equals("colorCycle"))
            return "appearance";
        return "attributes";
    }

    /**
     * Works on a deep copy, so the removals here never touch the definition being edited.
     */
    private static JsonObject preview(JsonObject values) {
        JsonObject preview = BeeDesignerDocument.create("productivebees:myriadcreations");
        JsonObject definition = values.deepCopy();
        // Blank optional strings and a non-positive pollinatedSize are removed, so they are absent
        // from the preview definition rather than present but empty; each listed key must hold a
        // string when present.
        for (String key : new String[] {"model", "animation", "beeTexture", "nestingPreference", "postPollination",
                "tertiaryColor"}) if (definition.has(key) && definition.get(key).getAsString().isBlank()) definition.remove(key);
        if (definition.has("pollinatedSize") && definition.get("pollinatedSize").getAsDouble() <= 0) definition.remove("pollinatedSize");
        preview.add("definition", definition);
        return preview;
    }
}
