/*
 * Builds the bee-model picker rows of a designer form and keeps a bee definition's "model",
 * "renderer" and "beeTexture" JSON fields in step with the chosen option. Special geckolib models
 * appear as "model.<name>" and are stored as a geo.json path in "model" with the renderer reset to
 * "default"; every other option is stored as the renderer name. selected reads the current choice
 * back from the JSON, select writes a new one, and texture decides whether the texture still
 * follows the model.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.Tooltip;
import net.neoforged.fml.ModList;

final class DesignerBeeModels {
  private static final List<String> STANDARD =
      List.of(
          "default",
          "thicc",
          "default_crystal",
          "default_shell",
          "default_foliage",
          "elvis",
          "tiny",
          "translucent_with_center");
  private static final List<String> SPECIAL =
      List.of("beebee", "butcher", "fbi", "royal", "villager");
  /**
   * Maps a renderer name to its texture folder; names missing here, such as "default", have no
   * texture, so matchingTexture removes beeTexture for them.
   */
  private static final Map<String, String> TEXTURES =
      Map.of(
          "elvis", "phil",
          "tiny", "sugarbag",
          "small", "base/default",
          "slim", "base/default",
          "translucent_with_center", "slimy");

  private DesignerBeeModels() {}

  static void add(DesignerFormScreen form, JsonObject definition) {
    add(form, definition, false);
  }

  static void add(DesignerFormScreen form, JsonObject definition, boolean followTexture) {
    form.anchor("renderer");
    form.anchor("model");
    // Options are rebuilt on each layout: geckolib present adds the special models, otherwise
    // "small" and "slim".
    form.rows.add(new DesignerFormScreen.Row("bee_model", (left, y, width) -> {
      String selected = selected(definition);
      List<String> options = new ArrayList<>(STANDARD);
      if (ModList.get().isLoaded("geckolib")) {
        for (String model : SPECIAL) {
          options.add("model." + model);
        }
      } else {
        options.add("small");
        options.add("slim");
      }
      // An unrecognised current value is still offered, so the dropdown can show it.
      if (!options.contains(selected)) {
        options.add(selected);
      }
      form.dropdown(left, y, width, selected, options.toArray(String[]::new), value -> {
        select(definition, value);
        if (followTexture) {
          definition.addProperty("model", BeeDesignerDocument.text(definition, "model", ""));
          definition.addProperty("beeTexture", BeeDesignerDocument.text(definition, "beeTexture", ""));
        }
      }).setTooltip(Tooltip.create(DesignerFormScreen.tr("model_help")));
    }));
    form.note("", DesignerFormScreen.tr("model_help"));
    form.rows.add(new DesignerFormScreen.Row(
        "",
        (left, y, width) ->
            form.button(
                    left,
                    y,
                    width,
                    DesignerFormScreen.tr("model_texture"),
                    () -> {
                      String model = selected(definition);
                      // substring(6) drops the six-character "model." prefix, so "model.royal"
                      // gives productivebees:textures/entity/bee/royal/bee.
                      if (model.startsWith("model.") && SPECIAL.contains(model.substring(6))) {
                        definition.addProperty("beeTexture",
                            "productivebees:textures/entity/bee/" + model.substring(6) + "/bee");
                      } else if (STANDARD.contains(model)
                          || model.equals("small")
                          || model.equals("slim")) {
                        // Any other value leaves beeTexture untouched.
                        matchingTexture(definition, model);
                      }
                      if (followTexture) {
                        definition.addProperty("beeTexture", BeeDesignerDocument.text(definition, "beeTexture", ""));
                      }
                      // Rebuilding the rows makes the form show the updated texture.
                      form.rebuild();
                    })
                .setTooltip(Tooltip.create(DesignerFormScreen.tr("model_texture_help")))));
  }

  static String selected(JsonObject definition) {
    String model = BeeDesignerDocument.text(definition, "model", "");
    for (String custom : SPECIAL) {
      if (model.equals("productivebees:geo/entity/" + custom + ".geo.json")) {
        return "model." + custom;
      }
    }
    // With no model set, the renderer is the choice, falling back to "default".
    return model.isEmpty() ? BeeDesignerDocument.text(definition, "renderer", "default") : model;
  }

  static void select(JsonObject definition, String value) {
    String old = selected(definition);
    String oldTexture = BeeDesignerDocument.text(definition, "beeTexture", "");
    // The texture follows the model only if it is unset or still the old model's default, so a
    // custom texture survives; from "elvis" with .../phil/bee, choosing "tiny" sets
    // .../sugarbag/bee.
    boolean sync = oldTexture.isEmpty() || oldTexture.equals(texture(old));
    if (value.startsWith("model.") && SPECIAL.contains(value.substring(6))) {
      definition.addProperty("model", "productivebees:geo/entity/" + value.substring(6) + ".geo.json");
      definition.addProperty("renderer", "default");
    } else if (STANDARD.contains(value) || value.equals("small") || value.equals("slim")) {
      // Removing "model" lets selected fall back to the renderer name.
      definition.remove("model");
      definition.addProperty("renderer", value);
    }
    // An unrecognised value leaves model and renderer as they were, but when syncing its empty
    // default texture still clears beeTexture.
    if (sync) {
      matchingTexture(definition, value);
    }
  }

  private static String texture(String model) {
    if (model.startsWith("model.") && SPECIAL.contains(model.substring(6))) {
      return "productivebees:textures/entity/bee/" + model.substring(6) + "/bee";
    }
    return TEXTURES.containsKey(model)
        ? "productivebees:textures/entity/bee/" + TEXTURES.get(model) + "/bee"
        : "";
  }

  private static void matchingTexture(JsonObject definition, String model) {
    String texture = texture(model);
    // An empty texture removes the key instead of storing an empty string.
    if (texture.isEmpty()) {
      definition.remove("beeTexture");
    } else {
      definition.addProperty("beeTexture", texture);
    }
  }
}
