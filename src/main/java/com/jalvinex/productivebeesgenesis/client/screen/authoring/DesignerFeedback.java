/*
 * Tracks the form's status string and shows a short toast for a fixed set of status keys. observe
 * is called with the current status and time: a change to one of these keys restarts the timer and
 * captures its message. render then draws the toast above the other widgets for up to 3200 ms,
 * sliding it into place over the first 160 ms when animation is on.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class DesignerFeedback {
    private static final Set<String> TRANSIENT = Set.of(
            "designer.status.draft_saved", "designer.status.preferences_saved", "designer.status.path_copied",
            "designer.status.output_moved", "designer.status.preferences_reset", "designer.status.theme_applied");
    private String observed = "";
    private long started;
    private Component message = Component.empty();

    /**
     * Returns whether the status is a toast key even when unchanged, but only a change restarts
     * the timer, so repeating the same status does not extend the toast.
     */
    boolean observe(String status, long now) {
        if (status.equals(observed)) {
            return transientStatus(status);
        }
        observed = status;
        if (transientStatus(status)) {
            started = now;
            message = DesignerFormScreen.statusMessage(status);
        }
        return transientStatus(status);
    }

    static boolean transientStatus(String status) {
        return TRANSIENT.contains(status);
    }

    /**
     * Classifies a status as an error by prefix alone, either a "designer.error." key or raw text
     * starting with Invalid or Unsupported.
     */
    static boolean error(String status) {
        return status.startsWith("designer.error.") || status.startsWith("Invalid") || status.startsWith("Unsupported");
    }

    void render(GuiGraphics graphics, int left, int bottom, int width, long now) {
        long age = now - started;
        // A negative age, from a clock earlier than the start, draws nothing.
        if (message.getString().isBlank() || age < 0L || age > 3_200L) {
            return;
        }
        Font font = DesignerFonts.body();
        int toastWidth = Math.min(width, font.width(message) + 32);
        int x = left + (width - toastWidth) / 2;
        int y = bottom - 24;
        if (DesignerPreferences.animate()) {
            // Offsets the toast by 3 * (1 - easeOut(t)) px, where t = age / 160 is capped at 1.
            y += (int) Math.round(3.0 * (1.0 - DesignerMotionValue.easeOut(Math.min(1.0, age / 160.0))));
        }
        graphics.pose().pushPose();
        // The z shift draws the toast in front of other screen content.
        graphics.pose().translate(0.0F, 0.0F, 420.0F);
        DesignerTheme.panel(graphics, "card", x, y, toastWidth, 21);
        DesignerTheme.statusIcon(graphics, x + 7, y + 6, false, DesignerTheme.colors().success());
        graphics.drawString(font, font.plainSubstrByWidth(message.getString(), toastWidth - 28),
                x + 22, y + 6, DesignerTheme.colors().text(), false);
        graphics.pose().popPose();
    }
}
