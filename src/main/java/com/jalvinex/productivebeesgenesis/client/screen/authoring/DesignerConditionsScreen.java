/*
 * Edits a JSON array of load conditions held under one field of an owner object. Each entry gets a
 * section: the mod-loaded and bee-exists types get form fields, any other type gets a raw JSON
 * editor, and every entry gets a remove button. Add buttons append entries of those two types with
 * default values, and closing drops the field when the array ends up empty.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerConditionsScreen extends DesignerFormScreen {
   private final Screen parent;
   private final JsonObject owner;
   private final String field;

   DesignerConditionsScreen(Screen parent, JsonObject owner, String field) {
      super(tr("conditions"));
      this.parent = parent;
      this.editorParent = parent;
      this.owner = owner;
      this.field = field;
   }

   protected void init() {
      this.begin();
      this.note("", tr("conditions_help"));
      JsonArray conditions = BeeDesignerDocument.array(this.owner, this.field);
      int index = 0;

      while (index < conditions.size()) {
         // The remove button captures current, so it has to hold this entry's index rather than
         // the advancing counter.
         int current = index++;
         JsonObject condition = conditions.get(current).getAsJsonObject();
         String type = BeeDesignerDocument.text(condition, "type", "");
         this.section("condition_entry");
         this.note("kind", this.option(type));
         if (type.equals("neoforge:mod_loaded")) {
            this.field("mod_id", condition, "modid", "");
         } else if (type.equals("productivebees:bee_exists")) {
            this.bee("bee", condition, "bee", "minecraft:bee");
         } else {
            this.rows.add(new DesignerFormScreen.Row("advanced", (x, y, w) -> this.button(x, y, w, tr("edit_json"), () -> this.minecraft.setScreen(new DesignerJsonScreen(this, condition, type)))));
         }

         this.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> this.button(x, y, w, tr("remove_condition"), () -> {
            // Removal shifts later entries down, so the rows are rebuilt straight away to
            // recapture their indices.
            conditions.remove(current);
            this.rebuild();
         })));
      }

      String[] supported = new String[]{"neoforge:mod_loaded", "productivebees:bee_exists"};

      for (String type : supported) {
         this.rows
            .add(
               new DesignerFormScreen.Row(
                  "",
                  (x, y, w) -> this.button(
                     x,
                     y,
                     w,
                     tr("add_condition").copy().append(" \u00b7 ").append(this.option(type)),
                     () -> {
                        // At most 32 conditions; an add at the limit only shows an error.
                        if (conditions.size() >= 32) {
                           this.status = "designer.error.conditions";
                        } else {
                           JsonObject condition = new JsonObject();
                           condition.addProperty("type", type);
                           // A new mod-loaded entry defaults to modid "productivebees", a new
                           // bee-exists entry to bee "minecraft:bee".
                           condition.addProperty(type.equals("neoforge:mod_loaded") ? "modid" : "bee", type.equals("neoforge:mod_loaded") ? "productivebees" : "minecraft:bee");
                           conditions.add(condition);
                           this.rebuild();
                        }
                     }
                  )
               )
            );
      }

      this.finishRows();
      this.button(this.left, this.footerY(), 90, Component.translatable("gui.done"), this::onClose);
   }

   public void onClose() {
      // Avoids leaving an empty array behind once every condition is removed.
      if (BeeDesignerDocument.array(this.owner, this.field).isEmpty()) {
         this.owner.remove(this.field);
      }

      this.minecraft.setScreen(this.parent);
   }
}
