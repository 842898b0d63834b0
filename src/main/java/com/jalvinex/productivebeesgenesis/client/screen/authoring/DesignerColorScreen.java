/*
 * Edits one colour property of a JSON object through a colour wheel canvas, a text box in HEX, RGB
 * or HSV form, a palette of swatches and a screen eyedropper. Every control that picks a colour
 * goes through setColor, which keeps color, colorText and the text box in step, while typing in
 * the box parses the text back into color. Nothing is written to the object until Done, or Save in
 * the close prompt, parses colorText and stores it as hex. Confirmed colours go into a static
 * recent list shared by every instance, so later palettes show them.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerColorScreen extends DesignerFormScreen {
   /**
    * Added to the palette last, after the object's own colours and the recent ones.
    */
   private static final int[] PRESETS = {15252537, 3685699, 16777215, 0, 15684432, 16747109, 16766287, 6732650, 2541274, 4367861, 8280002, 15483002};
   /**
    * Most recent first, with no repeats and at most 12 entries, kept that way by the Done handler;
    * static, so it outlives this screen.
    */
   private static final List<Integer> RECENT = new ArrayList<>();
   private final Screen parent;
   private final JsonObject object;
   private final String key;
   /**
    * Colour at open time: the reset target, the canvas reference, and the test for unsaved edits.
    */
   private final int original;
   private int color;
   private String format = "HEX";
   private String colorText;
   private EditBox input;
   /**
    * Set while setColor writes the text box, so the box's responder neither reparses the text nor
    * clears status.
    */
   private boolean updating;
   private boolean sampling;

   DesignerColorScreen(Screen parent, JsonObject object, String key) {
      super(tr(key));
      this.parent = parent;
      this.editorParent = parent;
      this.object = object;
      this.key = key;
      // A missing key falls back to a default string; only "#" plus exactly six hex digits is
      // accepted here, although parse takes more forms.
      String value = object.has(key) ? object.get(key).getAsString() : "#E8BC39";
      if (value.matches("#[0-9a-fA-F]{6}")) {
         this.color = DesignerColorValue.parse(value);
      } else {
         // Any other stored value is shown as a fixed colour with the colour error, and is
         // replaced only if the user confirms.
         this.color = 15252537;
         this.status = "designer.error.color";
      }

      this.original = this.color;
      this.colorText = DesignerColorValue.format(this.color, this.format);
   }

   protected void init() {
      this.begin();
      // Cleared so setColor leaves the text box alone until the row builder below creates a new
      // one.
      this.input = null;
      // The wheel takes 55% of the space between contentTop and editorBottom, clamped to 44..180;
      // e.g. 200 pixels of space gives 110.
      int wheelHeight = Math.max(44, Math.min(180, (this.editorBottom() - this.contentTop) * 55 / 100));
      this.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> this.addRenderableWidget(
         new DesignerColorCanvas(x, y, w, wheelHeight - 2, this.original, () -> this.color, this::setColor)
      ), wheelHeight));
      this.rows
         .add(new DesignerFormScreen.Row("", (x, y, w) -> {
            // Changing the format only re-renders the current colour as text; color itself is
            // untouched.
            this.dropdown(x, y, 60, this.format, new String[]{"HEX", "RGB", "HSV"}, value -> {
               this.format = value;
               this.colorText = DesignerColorValue.format(this.color, this.format);
            });
            this.input = this.addRenderableWidget(new DesignerTheme.Input(this.font, x + 70, y + 5, w - 190, 20, tr("color_value")));
            this.input.setMaxLength(80);
            this.input.setValue(this.colorText);
            this.input.setResponder(text -> {
               // Invalid text keeps color at its last valid value but still becomes colorText, so
               // Done keeps failing until the text is fixed.
               if (!this.updating) {
                  this.colorText = text;

                  try {
                     this.color = DesignerColorValue.parse(text);
                     this.input.setTextColor(FOREGROUND);
                     this.status = "";
                  } catch (IllegalArgumentException e) {
                     this.input.setTextColor(-29821);
                     this.status = "designer.error.color";
                  }
               }
            });
            this.button(x + w - 114, y, 54, tr("copy_color"), () -> this.minecraft.keyboardHandler.setClipboard(DesignerColorValue.format(this.color, this.format)))
               .setTooltip(Tooltip.create(tr("copy_color")));
            this.button(x + w - 56, y, 56, tr("paste_color"), () -> {
               try {
                  // Clipboard text uses the same parser as typed text; on failure the current
                  // colour stays.
                  this.setColor(DesignerColorValue.parse(this.minecraft.keyboardHandler.getClipboard()));
               } catch (IllegalArgumentException e) {
                  this.status = "designer.error.color";
               }
            }).setTooltip(Tooltip.create(tr("paste_color")));
         }));
      // Palette order is the colours in the object's fields ending in "Color", then recent
      // colours, then presets; the LinkedHashSet keeps each colour at its first position.
      LinkedHashSet<Integer> palette = new LinkedHashSet<>();
      this.object
         .entrySet()
         .stream()
         .filter(entry -> entry.getKey().endsWith("Color") && entry.getValue().isJsonPrimitive())
         .map(entry -> entry.getValue().getAsString())
         .filter(value -> value.matches("#[0-9a-fA-F]{6}"))
         .map(DesignerColorValue::parse)
         .forEach(palette::add);
      palette.addAll(RECENT);
      for (int preset : PRESETS) {
         palette.add(preset);
      }

      this.section("color_palette");
      List<Integer> colors = List.copyOf(palette);
      // Swatches are 26 wide on a 28 step; e.g. a 300-wide content area gives 10 per row, and a
      // very narrow one still gets 1.
      int perRow = Math.max(1, this.contentWidth / 28);

      for (int start = 0; start < colors.size(); start += perRow) {
         // Needed because the row lambda runs after the loop has moved start on.
         int first = start;
         this.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> {
            for (int i = first; i < Math.min(first + perRow, colors.size()); i++) {
               int value = colors.get(i);
               this.addRenderableWidget(
                     new DesignerTheme.Swatch(x + (i - first) * 28, y, 26, () -> DesignerColorValue.format(value, "HEX"), () -> this.setColor(value))
                  )
                  .setTooltip(Tooltip.create(Component.literal(DesignerColorValue.format(value, "HEX"))));
            }
         }));
      }

      this.rows
         .add(
            new DesignerFormScreen.Row(
               "",
               (x, y, w) -> {
                  this.button(x, y, Math.min(140, w / 2 - 2), tr("eyedropper"), () -> {
                     // The next click in the content area samples a pixel instead of acting on the
                     // form.
                     this.sampling = true;
                     this.status = "designer.color_sample_help";
                  });
                  this.button(x + Math.min(144, w / 2 + 2), y, Math.min(100, w / 2 - 2), tr("reset_color"), () -> this.setColor(this.original));
               }
            )
         );
      this.finishRows();
      // Parses colorText rather than using color, so text that does not parse keeps the screen
      // open with an error instead of saving an older colour.
      this.primaryButton(this.left, this.footerY(), 90, Component.translatable("gui.done"), () -> {
         try {
            this.color = DesignerColorValue.parse(this.colorText);
            this.object.addProperty(this.key, DesignerColorValue.format(this.color, "HEX"));
            // Moves the confirmed colour to the front, dropping its older entry, and trims the
            // list to 12.
            RECENT.remove(Integer.valueOf(this.color));
            RECENT.addFirst(this.color);
            if (RECENT.size() > 12) {
               RECENT.removeLast();
            }

            this.minecraft.setScreen(this.parent);
         } catch (IllegalArgumentException e) {
            this.status = "designer.error.color";
         }
      });
      this.button(this.left + this.contentWidth - 80, this.footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
   }

   private void setColor(int value) {
      // Keeps only the low 24 bits, so any higher bits in the incoming value are dropped.
      this.color = value & 16777215;
      this.colorText = DesignerColorValue.format(this.color, this.format);
      this.status = "";
      if (this.input != null) {
         this.updating = true;
         this.input.setValue(this.colorText);
         this.input.setTextColor(FOREGROUND);
         this.updating = false;
      }
   }

   @Override
   protected boolean clickContent(double mouseX, double mouseY, int button) {
      // Sampling is one-shot: any click ends it and is consumed, but only a left click (button 0)
      // reads a pixel.
      if (this.sampling) {
         this.sampling = false;
         if (button == 0) {
            try (NativeImage shot = Screenshot.takeScreenshot(this.minecraft.getMainRenderTarget())) {
               // Scales the mouse position from layout units to screenshot pixels and clamps it
               // inside the image; e.g. x 100 on a 400-wide layout with an 800-pixel shot reads
               // column 200.
               int sx = Math.max(0, Math.min(shot.getWidth() - 1, (int)(mouseX * shot.getWidth() / this.layoutWidth)));
               int sy = Math.max(0, Math.min(shot.getHeight() - 1, (int)(mouseY * shot.getHeight() / this.layoutHeight)));
               int rgba = shot.getPixelRGBA(sx, sy);
               // The pixel is stored as ABGR; swap red and blue to get RGB.
               this.setColor((rgba & 0xFF) << 16 | rgba & 0xFF00 | rgba >>> 16 & 0xFF);
            }
         }

         return true;
      } else {
         return super.clickContent(mouseX, mouseY, button);
      }
   }

   @Override
   public boolean keyPressed(int key, int scan, int modifiers) {
      // Key 256 ends sampling without picking a colour and consumes the key; other keys pass
      // through.
      if (this.sampling && key == 256) {
         this.sampling = false;
         this.status = "";
         return true;
      } else {
         return super.keyPressed(key, scan, modifiers);
      }
   }

   public void onClose() {
      this.minecraft.setScreen(this.parent);
   }

   @Override
   protected boolean prepareWindowClose() {
      // The prompt depends on color alone, so text that does not parse while color still equals
      // the original closes without asking.
      if (this.color == this.original) {
         return true;
      } else {
         // The three callbacks are save, discard, and return to this page.
         this.minecraft
            .setScreen(
               new DesignerConfirmationScreen(
                  tr("close_page_edits"),
                  tr("close_page_edits_help"),
                  () -> this.resumePage(() -> {
                     // If the text does not parse, the close does not continue and the error shows
                     // here.
                     try {
                        this.color = DesignerColorValue.parse(this.colorText);
                        this.object.addProperty(this.key, DesignerColorValue.format(this.color, "HEX"));
                        this.continueWindowClose();
                     } catch (IllegalArgumentException e) {
                        this.status = "designer.error.color";
                     }
                  }),
                  this::continueWindowClose,
                  () -> this.resumePage(() -> {})
               )
            );
         // False holds the close until a callback of the prompt decides.
         return false;
      }
   }

   @Override
   protected String pendingDraftState() {
      // Empty means no pending edit; otherwise the draft is the text as typed.
      return this.color == this.original ? "" : this.colorText;
   }

   @Override
   protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
      JsonObject target = snapshot.target(this.object);
      // Written only when the snapshot maps this object and the colour differs from the one it
      // opened with.
      if (target != null && this.color != this.original) {
         target.addProperty(this.key, DesignerColorValue.format(this.color, "HEX"));
      }
   }
}
