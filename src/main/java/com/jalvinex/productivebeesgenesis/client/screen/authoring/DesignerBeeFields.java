/*
 * Builds the Bee Designer form rows for one bee JSON document. appearance() covers identity, names
 * and the model, color and geometry values inside the nested "definition" object, while
 * attributes() covers flower, breeding, gene, environment and special-trait values stored on the
 * bee object itself. Both append rows through the form's section, scope, group and field helpers,
 * so the call order here is the on-screen order. Edits write straight into the shared JsonObject,
 * and handlers that change which rows should exist call form.rebuild(). Each builder sets a scope
 * first and resets it to "" at the end.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;

/** Productive Bees field map for the visual Bee Designer, grouped into sections. */
final class DesignerBeeFields {
  private DesignerBeeFields() {}

  static void appearance(DesignerFormScreen form, JsonObject bee, boolean advanced) {
    var minecraft = Minecraft.getInstance();
    form.section("identity");
    // The designer screen supplies its own identity widget; any other form just shows the id as a
    // note, which expects "id" to be present.
    if (form instanceof BeeDesignerScreen designer) designer.identityField();
    else form.note("id", Component.literal(bee.get("id").getAsString()));
    var names = BeeDesignerDocument.object(bee, "names");
    form.scope("names");
    form.field("name_zh", names, "zh_cn", "");
    form.field("name_en", names, "en_us", "");
    // Iterates a copy of the key set, so edits to names made while rows are built cannot disturb
    // the loop; zh_cn and en_us are skipped because they already have fixed fields above.
    for (var language : List.copyOf(names.keySet())) {
      if (language.equals("zh_cn") || language.equals("en_us")) continue;
      // Each extra language gets a header row: a button labelled with the language code that opens
      // the names screen, and a "×" button that deletes that language and rebuilds the form.
      form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
        form.button(x, y, 72, Component.literal(language), () -> minecraft.setScreen(new DesignerNamesScreen(form, names)));
        form.button(x + width - 24, y, 22, Component.literal("×"), () -> {
          names.remove(language);
          form.rebuild();
        });
      }));
      form.field("localized_name", names, language, "");
    }
    form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> form.button(
      x, y, width, DesignerFormScreen.tr("add_language"),
      () -> minecraft.setScreen(new DesignerNamesScreen(form, names)))));

    var definition = bee.getAsJsonObject("definition");
    form.scope("definition");
    form.section("appearance");
    DesignerBeeModels.add(form, definition);
    form.group("appearance_colors", () -> {
      form.field("primaryColor", definition, "primaryColor", "#E8BC39");
      // Secondary and tertiary colors default to the current primaryColor, read when the form is
      // built; a bee with primaryColor "#FF0000" and no secondaryColor shows "#FF0000" as its
      // default.
      form.field("secondaryColor", definition, "secondaryColor", BeeDesignerDocument.text(definition, "primaryColor", "#E8BC39"));
      form.field("particleColor", definition, "particleColor", "#000000");
      form.field("tertiaryColor", definition, "tertiaryColor", BeeDesignerDocument.text(definition, "primaryColor", "#E8BC39"));
      form.toggle("colorCycle", definition, "colorCycle", false);
    });
    form.group("appearance_geometry", () -> {
      form.number("size", definition, "size", "1");
      // pollinatedSize defaults to the bee's size, so a size of "0.5" also gives a default
      // pollinatedSize of "0.5".
      form.number("pollinatedSize", definition, "pollinatedSize", BeeDesignerDocument.text(definition, "size", "1"));
      renderTransform(form, definition);
      // The two toggle defaults follow the renderer value: renderer "translucent_with_center"
      // makes translucent default to true, and "default_crystal" does the same for useGlowLayer.
      form.toggle("translucent", definition, "translucent",
        BeeDesignerDocument.text(definition, "renderer", "default").equals("translucent_with_center"));
      form.toggle("useGlowLayer", definition, "useGlowLayer",
        BeeDesignerDocument.text(definition, "renderer", "default").equals("default_crystal"));
    });
    form.toggle("createComb", definition, "createComb", true);
    form.note("comb_help", DesignerFormScreen.tr("create_comb_help"));

    // Advanced mode adds raw text fields plus buttons that open the full JSON editor and the
    // conditions editor on the definition object.
    if (advanced) {
      form.group("advanced_appearance", () -> {
        form.field("description", definition, "description", "");
        form.field("beeTexture", definition, "beeTexture", "");
        form.field("renderer", definition, "renderer", "default");
        form.field("model", definition, "model", "");
        form.field("animation", definition, "animation", "");
        form.anchor("advanced");
        form.rows.add(new DesignerFormScreen.Row("advanced", (x, y, width) -> form.button(
          x, y, width, DesignerFormScreen.tr("edit_definition"),
          () -> minecraft.setScreen(new DesignerJsonScreen(form, definition, bee.get("id").getAsString())))));
        form.rows.add(new DesignerFormScreen.Row("conditions", (x, y, width) -> form.button(
          x, y, width, DesignerFormScreen.tr("edit_conditions"),
          () -> minecraft.setScreen(new DesignerConditionsScreen(form, definition, "conditions")))));
      });
    }
    form.scope("");
  }

  /**
   * Flower and trait keys are read from and written to the bee object itself, even though the row
   * scope is "definition".
   */
  static void attributes(DesignerFormScreen form, JsonObject bee, boolean advanced) {
    var minecraft = Minecraft.getInstance();
    form.scope("definition");
    form.section("flower_section");
    // The last flower key present wins; items are the fallback.
    String found = "flowerItem";
    for (var key : new String[] { "flowerBlock", "flowerTag", "flowerFluid", "flowerResource" })
      if (bee.has(key)) found = key;
    // Copied into a final variable so the lambdas below can capture it.
    final String type = found;
    form.anchor(type);
    form.rows.add(new DesignerFormScreen.Row("flower_type", (x, y, width) -> form.selection(
      x, y, width, type,
      new String[] { "flowerItem", "flowerBlock", "flowerTag", "flowerFluid", "flowerResource" },
      next -> {
        // Switching flower type clears every flower key, along with flowerType, inverseFlower and
        // postPollination, so settings from the old type do not linger; it then seeds one default
        // value for the new type.
        for (var key : new String[] {
          "flowerItem", "flowerBlock", "flowerTag", "flowerFluid", "flowerResource",
          "flowerType", "inverseFlower", "postPollination"}) bee.remove(key);
        if (next.equals("flowerResource")) {
          // A resource flower starts as an energy object of kind "energy", type "FE", with amount
          // "1000" stored as a string.
          var resource = new JsonObject();
          resource.addProperty("kind", "energy");
          resource.addProperty("energy_type", "FE");
          resource.addProperty("amount", "1000");
          bee.add(next, resource);
        } else {
          bee.addProperty(next, switch (next) {
            case "flowerBlock" -> "minecraft:gold_block";
            case "flowerTag" -> "minecraft:flowers";
            case "flowerFluid" -> "minecraft:water";
            default -> "minecraft:poppy";
          });
        }
      }), 20, true));
    form.anchor("flower_value");
    // Only the editor that matches the detected type is added.
    if (type.equals("flowerItem")) form.item("flower", bee, type, "minecraft:poppy");
    else if (type.equals("flowerBlock")) form.blockFlower(bee);
    else if (type.equals("flowerFluid")) form.rows.add(new DesignerFormScreen.Row("flower", (x, y, width) -> {
      // The fluid button shows the current fluid id. Choosing a fluid in the picker and dropping a
      // FluidStack onto the row both go through BeeDesignerSelections.flower.
      form.button(x, y, width, Component.literal(BeeDesignerDocument.text(bee, "flowerFluid", "")),
        () -> minecraft.setScreen(DesignerResourcePicker.open(form, "fluid",
          next -> BeeDesignerSelections.flower(bee, next, false, minecraft.level.registryAccess()))));
      form.ghost(x, y, width, value -> value instanceof FluidStack,
        value -> BeeDesignerSelections.flower(bee, DesignerFormScreen.selection(value), false,
        minecraft.level.registryAccess()));
    }));
    else if (type.equals("flowerTag")) flowerTag(form, bee);
    else if (!form.invalidField("flower", bee, "flowerResource", "object")) {
      form.note("", DesignerFormScreen.tr("compat.container_help"));
      DesignerResourceFields.add(form, bee.getAsJsonObject("flowerResource"), true);
    }

    form.section("breeding_section");
    breedingFood(form, bee);
    // breedingItemCount and selfbreed are written on the bee object.
    form.number("breedingItemCount", bee, "breedingItemCount", "1");
    form.toggle("selfbreed", bee, "selfbreed", true);
    // Each gene call lists its stored key followed by the option keys offered for it.
    form.group("genes_section", () -> {
      form.gene("weatherTolerance", bee, "weather_tolerance",
        "weather_tolerance.none", "weather_tolerance.rain", "weather_tolerance.any");
      form.gene("temper", bee, "temper", "temper.passive", "temper.normal",
        "temper.hostile", "temper.aggressive");
      form.gene("behavior", bee, "behavior", "behavior.diurnal", "behavior.nocturnal",
        "behavior.metaturnal");
      form.gene("endurance", bee, "endurance", "endurance.weak", "endurance.normal",
        "endurance.medium", "endurance.strong");
      form.gene("productivity", bee, "productivity", "productivity.normal",
        "productivity.medium", "productivity.high", "productivity.very_high");
    });

    form.group("environment_section", () -> {
      form.toggle("waterproof", bee, "waterproof", false);
      form.toggle("fireproof", bee, "fireproof", false);
      form.toggle("coldResistant", bee, "coldResistant", false);
      form.number("speed", bee, "speed", "1");
      form.number("attack", bee, "attack", "2");
    });

    // Advanced mode adds boolean trait toggles, each defaulting to false and stored under the same
    // key as its label.
    if (advanced) {
      form.group("special_traits", () -> {
        for (var hidden : new String[] { "selfheal", "irradiated", "withered", "blinding", "draconic",
          "slimy", "teleporting", "munchies", "redstoned", "stringy", "stingless" })
          form.toggle(hidden, bee, hidden, false);
        specialBehavior(form, bee);
        form.anchor("advanced");
        form.rows.add(new DesignerFormScreen.Row("advanced", (x, y, width) -> form.button(
          x, y, width, DesignerFormScreen.tr("edit_definition"),
          () -> minecraft.setScreen(new DesignerJsonScreen(form, bee, "PB definition")))));
      });
    }
    form.scope("");
  }

  /**
   * The picker kind depends on flowerType: "entity_types" opens entity tags and anything else
   * opens block tags. The chosen entry's "id" element is stored as flowerTag unchanged.
   */
  static void flowerTag(DesignerFormScreen form, JsonObject bee) {
    form.anchor("flowerTag");
    form.rows.add(new DesignerFormScreen.Row("flower", (x, y, width) -> form.button(
      x, y, width, Component.literal(BeeDesignerDocument.text(bee, "flowerTag", "")),
      () -> Minecraft.getInstance().setScreen(DesignerResourcePicker.open(form,
        BeeDesignerDocument.text(bee, "flowerType", "blocks").equals("entity_types") ? "entity_tag" : "block_tag",
        next -> bee.add("flowerTag", next.get("id")))))));
    form.field("tag_id", bee, "flowerTag", "minecraft:flowers");
    // Only block flower tags get the inverse switch. It adds or removes a leading "!", so
    // "minecraft:flowers" becomes "!minecraft:flowers" and back again, then the form is rebuilt.
    if (!BeeDesignerDocument.text(bee, "flowerType", "blocks").equals("entity_types"))
      form.rows.add(new DesignerFormScreen.Row("inverse_flower_tag", (x, y, width) -> form.addRenderableWidget(
        new DesignerTheme.Switch(x, y, Math.min(width, 100),
          BeeDesignerDocument.text(bee, "flowerTag", "").startsWith("!"), () -> {
          var tag = BeeDesignerDocument.text(bee, "flowerTag", "minecraft:flowers");
          bee.addProperty("flowerTag", tag.startsWith("!") ? tag.substring(1) : "!" + tag);
          form.rebuild();
        }))));
  }

  /**
   * A blank value or a "#"-prefixed tag value gets a plain text field, and any other value gets
   * the item field. The row below offers three ways to set the value.
   */
  static void breedingFood(DesignerFormScreen form, JsonObject bee) {
    var value = BeeDesignerDocument.text(bee, "breedingItem", "");
    if (value.isBlank() || value.startsWith("#")) form.field("breedingItem", bee, "breedingItem", "");
    else form.item("breedingItem", bee, "breedingItem", "minecraft:poppy");
    form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> {
      var keys = new String[] { "pick_item", "breeding_tag", "breeding_default" };
      // Each button is as wide as its label plus 20, with a minimum of 40. If the buttons plus
      // gaps overflow width - 12, all three shrink to max(20, (width - 20) / 3); for example, a
      // width of 200 gives 60 each.
      var widths = java.util.Arrays.stream(keys)
        .mapToInt(key -> Math.max(40, DesignerFonts.body().width(DesignerFormScreen.tr(key)) + 20)).toArray();
      if (java.util.Arrays.stream(widths).sum() + 8 > width - 12)
        java.util.Arrays.fill(widths, Math.max(20, (width - 20) / 3));
      var help = DesignerFormScreen.tr("breeding_food_help");
      // The buttons start at x + 6 with a 4-pixel gap after each one, which is why the offsets
      // grow by widths[0] and then by widths[1].
      form.button(x + 6, y, widths[0], DesignerFormScreen.tr(keys[0]), () -> Minecraft.getInstance()
        .setScreen(new BeeDesignerItemPicker(form, stack -> {
          // plainItemId can throw IllegalArgumentException; its message goes to the form status,
          // and the stored value is left unchanged.
          try {
            bee.addProperty("breedingItem", BeeDesignerSelections.plainItemId(stack));
          } catch (IllegalArgumentException exception) {
            form.status = exception.getMessage();
          }
        }))).setTooltip(Tooltip.create(DesignerFormScreen.tr(keys[0]).copy().append("\n").append(help)));
      // A picked tag is stored with a "#" prefix, which sends the next rebuild down the text-field
      // branch above.
      form.button(x + 10 + widths[0], y, widths[1], DesignerFormScreen.tr(keys[1]), () -> Minecraft
        .getInstance().setScreen(DesignerResourcePicker.open(form, "item_tag",
          next -> bee.addProperty("breedingItem", "#" + next.get("id").getAsString()))))
        .setTooltip(Tooltip.create(DesignerFormScreen.tr(keys[1]).copy().append("\n").append(help)));
      form.button(x + 14 + widths[0] + widths[1], y, widths[2],
        DesignerFormScreen.tr(keys[2]), () -> {
          // The default button removes the key entirely rather than writing an empty string.
          bee.remove("breedingItem");
          form.rebuild();
        }).setTooltip(Tooltip.create(DesignerFormScreen.tr(keys[2]).copy().append("\n").append(help)));
    }));
  }

  static void specialBehavior(DesignerFormScreen form, JsonObject bee) {
    form.anchor("attackResponse");
    // Stored values such as "fire" are shown as option keys such as "attack.fire", and the prefix
    // is stripped again when a choice is written back.
    form.rows.add(new DesignerFormScreen.Row("attackResponse", (x, y, width) -> form.dropdown(
      x, y, width, "attack." + BeeDesignerDocument.text(bee, "attackResponse", "none"),
      new String[] { "attack.none", "attack.fire", "attack.lava" },
      value -> bee.addProperty("attackResponse", value.substring("attack.".length())))));
    form.note("", DesignerFormScreen.tr("attack_response_help"));
    form.anchor("invulnerability");
    form.rows.add(new DesignerFormScreen.Row("invulnerability", (x, y, width) -> form.button(
      x, y, width, DesignerFormScreen.tr("edit_invulnerability"),
      () -> Minecraft.getInstance().setScreen(new DesignerImmunityScreen(form, bee)))));
    form.field("nestingPreference", bee, "nestingPreference", "");
    form.rows.add(new DesignerFormScreen.Row("", (x, y, width) -> form.button(x, y, width,
      DesignerFormScreen.tr("pick_nesting_tag"), () -> Minecraft.getInstance().setScreen(
        DesignerResourcePicker.open(form, "block_tag",
          next -> bee.add("nestingPreference", next.get("id")))))));
    form.anchor("flowerType");
    form.rows.add(new DesignerFormScreen.Row("flowerType", (x, y, width) -> form.selection(
      x, y, width, BeeDesignerDocument.text(bee, "flowerType", "blocks"),
      new String[] { "blocks", "entity_types" },
      value -> {
        // The form is rebuilt because the flowerTag row's picker and inverse switch depend on
        // flowerType.
        bee.addProperty("flowerType", value);
        form.rebuild();
      })));
    // Arguments are the label, object, key, default and then the allowed options.
    form.choice("postPollination", bee, "postPollination", "none", "none", "amber_encase", "bonemeal", "force_grow_crop", "sus");
    form.choice("particleType", bee, "particleType", "drip", "drip", "pop", "lava", "portal", "rising");
    form.note("", DesignerFormScreen.tr("special_behavior_help"));
  }

  static void renderTransform(DesignerFormScreen form, JsonObject bee) {
    form.anchor("renderTransform");
    form.rows.add(new DesignerFormScreen.Row("renderTransform", (x, y, width) -> {
      // renderOption maps the stored value to an option key. A value other than none or flipped,
      // such as "custom", is appended as a third option so the dropdown can still show it.
      var current = renderOption(BeeDesignerDocument.text(bee, "renderTransform", "none"));
      var options = new ArrayList<>(List.of("render.normal", "render.flipped"));
      if (!options.contains(current)) options.add(current);
      form.dropdown(x, y, width, current, options.toArray(String[]::new), value -> {
        // Writes only on a real change, so re-selecting the shown option never adds a "none" key
        // to a document that lacked one. An unknown value chosen again is written back as-is.
        if (!value.equals(current))
          bee.addProperty("renderTransform", switch (value) {
            case "render.normal" -> "none";
            case "render.flipped" -> "flipped";
            default -> value;
          });
      }).setTooltip(Tooltip.create(DesignerFormScreen.tr("render_transform_help")));
    }));
  }

  /**
   * Blank or "none" maps to render.normal and "flipped" maps to render.flipped; the switch above
   * reverses this mapping.
   */
  private static String renderOption(String value) {
    if (value.isBlank() || value.equals("none")) return "render.normal";
    if (value.equals("flipped")) return "render.flipped";
    return value;
  }
}
