/*
 * Shows a modal prompt in two modes. Built with a Boolean consumer it offers Cancel and Confirm;
 * built with save, discard and cancel runnables it offers return, discard and save. The answered
 * flag lets at most one callback run, however the screen is clicked or closed.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class DesignerConfirmationScreen extends DesignerFormScreen {
   private final Consumer<Boolean> result;
   private final Component message;
   private boolean answered;
   private Runnable save;
   private Runnable discard;
   private Runnable cancel;

   DesignerConfirmationScreen(Consumer<Boolean> result, Component title, Component message) {
      super(title);
      this.result = result;
      this.message = message;
      // Takes whichever screen is open when the prompt is built.
      this.editorParent = Minecraft.getInstance().screen;
   }

   DesignerConfirmationScreen(Component title, Component message, Runnable save, Runnable discard, Runnable cancel) {
      this(answer -> {}, title, message);
      this.save = save;
      this.discard = discard;
      this.cancel = cancel;
   }

   protected void init() {
      this.begin();
      this.contentTop = this.frameTop + 32;

      // Wraps the message to the content width and re-adds each line as plain text, keeping its
      // code points but not its styling.
      for (FormattedCharSequence line : this.font.split(this.message, this.contentWidth - 8)) {
         StringBuilder text = new StringBuilder();
         line.accept((index, style, code) -> {
            text.appendCodePoint(code);
            return true;
         });
         this.note("", Component.literal(text.toString()));
      }

      this.finishRows();
      if (this.save != null) {
         // Three right-aligned buttons with two 6-pixel gaps; e.g. contentWidth 300 gives width 96
         // starting at left.
         int width = Math.min(120, (this.contentWidth - 12) / 3);
         int start = this.left + this.contentWidth - width * 3 - 12;
         this.button(start, this.footerY(), width, tr("return_editing"), this::onClose);
         this.button(start + width + 6, this.footerY(), width, tr("discard_edit_close"), () -> {
            this.answered = true;
            this.discard.run();
         });
         this.primaryButton(start + (width + 6) * 2, this.footerY(), width, tr("save_edit_close"), () -> {
            this.answered = true;
            this.save.run();
         });
      } else {
         int width = Math.min(100, (this.contentWidth - 8) / 2);
         int dangerous = this.left + this.contentWidth - width * 2 - 6;
         this.button(dangerous, this.footerY(), width, Component.translatable("gui.cancel"), () -> this.answer(false));
         // The label is confirm_remove only when the title text matches the translated
         // remove_recipe title.
         this.primaryButton(dangerous + width + 6, this.footerY(), width, tr(this.title.getString().equals(tr("remove_recipe").getString()) ? "confirm_remove" : "confirm_action"), () -> this.answer(true));
      }
   }

   private void answer(boolean value) {
      if (!this.answered) {
         this.answered = true;
         this.result.accept(value);
      }
   }

   public void onClose() {
      // In three-way mode closing means cancel; otherwise it answers false, which does nothing
      // once answered.
      if (this.cancel != null && !this.answered) {
         this.answered = true;
         this.cancel.run();
      } else {
         this.answer(false);
      }
   }

   @Override
   protected boolean prepareWindowClose() {
      this.onClose();
      // Turns a window close into the cancel path and returns false, so this prompt's callback
      // decides what follows.
      return false;
   }
}
