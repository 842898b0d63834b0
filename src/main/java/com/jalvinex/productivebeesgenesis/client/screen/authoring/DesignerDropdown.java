/*
 * A scrollable popup list for picking one string from a fixed set of options, placed inside a
 * context rectangle and drawn at a raised depth over the screen. The constructor fixes the popup's
 * size and position once, opening below the anchor when it fits and above it otherwise. After
 * that, render, click, scroll, key and type all update two shared indexes: the top visible row and
 * the highlighted row. Choosing a value that the enabled predicate accepts sets the closed flag
 * and then hands the value to the selected consumer. The nested Control is the button that shows
 * the current value next to a turned arrow glyph.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.mojang.math.Axis;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class DesignerDropdown {
    private final List<String> values;
    private final Predicate<String> enabled;
    private final Consumer<String> selected;
    private final Rect2i bounds;
    /**
     * Rows shown at once, from 1 to 10.
     */
    private final int visible;
    /**
     * Index of the top visible row. The constructor, scroll, key and type all keep it within 0 to
     * values.size() - visible, or at 0 when the list is shorter.
     */
    private int first;
    private int highlighted;
    /**
     * Type-ahead buffer and the time of its last keystroke.
     */
    private String prefix = "";
    private long typedAt;
    private boolean closed;
    /**
     * Starting at MIN_VALUE makes the first render count as mouse movement.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    private final long openedAt = Util.getMillis();
    /**
     * Animated indicator position, in rows relative to first.
     */
    private final DesignerMotionValue highlightPosition = new DesignerMotionValue();
    /**
     * Zero means no frame has been drawn yet, so the first advance gets zero elapsed time.
     */
    private long frameAt;
    private final boolean upward;

    DesignerDropdown(int x, int y, int width, String current, String[] options,
            Predicate<String> enabled, Consumer<String> selected, Rect2i context) {
        this.values = List.of(options);
        this.enabled = enabled;
        this.selected = selected;
        // Example: a context 120 px high gives (116) / 18 = 6 rows, and with only 3 options this
        // drops to 3.
        this.visible = Math.max(1, Math.min(values.size(), Math.min(10, (context.getHeight() - 4) / 18)));
        // 18 px per row plus 2 px padding above and below.
        int height = visible * 18 + 4;
        // The popup is as wide as the widest option label plus 28, at least the anchor width, and
        // at most the context width.
        int popupWidth = Math.min(context.getWidth(), Math.max(width,
                values.stream().mapToInt(value -> DesignerFonts.body().width(DesignerFormScreen.option(value)) + 28).max().orElse(width)));
        int bottom = context.getY() + context.getHeight();
        int belowY = y + 20;
        // Example: anchor y 100 with 3 rows gives height 58 and belowY 120. If the context bottom
        // is 170, then 178 > 170, so the popup opens at 100 - 58 - 2 = 40.
        int y0 = belowY + height <= bottom ? belowY : y - height - 2;
        y0 = Math.max(context.getY(), Math.min(y0, bottom - height));
        int x0 = Math.max(context.getX(), Math.min(x, context.getX() + context.getWidth() - popupWidth));
        bounds = new Rect2i(x0, y0, popupWidth, height);
        this.upward = y0 < y;
        // If current is not in the list, indexOf gives -1 and the highlight falls back to row 0.
        highlighted = Math.max(0, values.indexOf(current));
        // Centres the highlighted row. Example: 20 values, 6 visible, highlighted 15 gives 15 - 3
        // = 12, which is under the cap of 14, so the top row is 12.
        first = Math.max(0, Math.min(highlighted - visible / 2, values.size() - visible));
        // Snapping avoids animating the indicator in from row 0 when the popup opens.
        highlightPosition.snap(highlighted - first);
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = DesignerFonts.body();
        long now = Util.getMillis();
        // Progress runs from 0 to 1 over 130 ms, or stays at 1 when menu motion is off.
        double openProgress = DesignerPreferences.animate() && DesignerPreferences.enabled("motion_menus")
                ? DesignerMotionValue.easeOut((now - openedAt) / 130d) : 1;
        // The clip starts 8 px short and grows to the full height. When the popup opens upward it
        // grows from the bottom edge.
        int openHeight = Math.max(4, bounds.getHeight() - (int) Math.round(8 * (1 - openProgress)));
        int openY = upward ? bounds.getY() + bounds.getHeight() - openHeight : bounds.getY();
        // Hover only moves the highlight when the mouse has actually moved, so a still cursor does
        // not undo keyboard moves. Clamping maps the bottom padding to the last row.
        if ((mouseX != lastMouseX || mouseY != lastMouseY) && bounds.contains(mouseX, mouseY)) {
            highlighted = Math.max(first, Math.min(first + visible - 1, first + (mouseY - bounds.getY() - 2) / 18));
        }
        double frameSeconds = frameAt == 0 ? 0 : (now - frameAt) / 1000d;
        highlightPosition.advance(highlighted - first, frameSeconds, 0.14,
                DesignerPreferences.animate());
        frameAt = now;
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 700);
        if (!DesignerAeSkin.enabled()) DesignerMaterials.shadow(graphics, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), true);
        // Clips drawing to the animated height. The clip is turned off after popPose at the end.
        DesignerTheme.scissor(graphics, bounds.getX(), openY, bounds.getX() + bounds.getWidth(), openY + openHeight);
        DesignerTheme.surface(graphics, bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(),
                DesignerTheme.colors().panel(), DesignerTheme.colors().border());
        // The position can be fractional while animating, so the indicator slides between rows.
        int indicatorY = bounds.getY() + 2 + (int) Math.round(highlightPosition.position() * 18);
        DesignerMaterials.mask(graphics, bounds.getX() + 2, indicatorY, bounds.getWidth() - 4, 18, 4, DesignerTheme.colors().selected());
        for (int i = 0; i < visible && first + i < values.size(); i++) {
            int index = first + i;
            int rowY = bounds.getY() + 2 + i * 18;
            // Reads lastMouseX and lastMouseY from the previous frame, which is why they are only
            // updated after this loop.
            if ((mouseX != lastMouseX || mouseY != lastMouseY) && bounds.contains(mouseX, mouseY)
                    && mouseY >= rowY && mouseY < rowY + 18) {
                highlighted = index;
            }
            String option = values.get(index);
            String text = font.plainSubstrByWidth(DesignerFormScreen.option(option).getString(), bounds.getWidth() - 24);
            // Disabled options stay listed but are drawn muted.
            graphics.drawString(font, text, bounds.getX() + 8, DesignerFonts.centeredY(font, text, rowY, 18),
                    enabled.test(option) ? DesignerFormScreen.FOREGROUND : DesignerFormScreen.MUTED, false);
        }
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        if (values.size() > visible) {
            int track = bounds.getHeight() - 8;
            // The thumb is proportional to the visible share, at least 10 px. Example: track 50, 6
            // of 20 visible gives 15, offset (35) * first / 14.
            int thumb = Math.max(10, track * visible / values.size());
            int y0 = bounds.getY() + 4 + (track - thumb) * first / (values.size() - visible);
            graphics.fill(bounds.getX() + bounds.getWidth() - 5, y0, bounds.getX() + bounds.getWidth() - 3,
                    y0 + thumb, DesignerFormScreen.ACCENT);
        }
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    void click(double mouseX, double mouseY, int button) {
        // A non-left button or a click outside the popup closes it without choosing.
        if (button != 0 || !bounds.contains((int) mouseX, (int) mouseY)) {
            closed = true;
        } else {
            // A click in the bottom padding gives a row past the visible ones and is ignored.
            int row = ((int) mouseY - bounds.getY() - 2) / 18;
            // choose does nothing for a disabled option, so the popup stays open.
            if (row < visible) choose(first + row);
        }
    }

    void scroll(double amount) {
        // A negative amount moves the list one row down. The highlight is then clamped back into
        // the visible rows.
        first = Math.max(0, Math.min(values.size() - visible, first + (amount < 0 ? 1 : -1)));
        highlighted = Math.max(first, Math.min(first + visible - 1, highlighted));
    }

    boolean key(int key) {
        if (key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_TAB) {
            closed = true;
            // Both keys close the popup; only Tab makes this return false.
            return key != GLFW.GLFW_KEY_TAB;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            choose(highlighted);
            return true;
        }
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
            // Home and End jump to the ends. The arrow keys step one row and stop at the ends
            // without wrapping.
            highlighted = key == GLFW.GLFW_KEY_HOME ? 0
                    : key == GLFW.GLFW_KEY_END ? values.size() - 1
                    : Math.max(0, Math.min(values.size() - 1,
                            highlighted + (key == GLFW.GLFW_KEY_DOWN ? 1 : -1)));
            // Scrolls just enough to keep the highlight visible. Example: first 0, visible 6,
            // highlighted 7 gives max(0, 2) = 2.
            first = Math.max(0, Math.min(Math.max(first, highlighted - visible + 1), highlighted));
            return true;
        }
        // Every other key is also reported as handled.
        return true;
    }

    void type(char character) {
        long now = System.currentTimeMillis();
        // Keys typed within 800 ms extend the prefix; after a longer gap it restarts. Example: "b"
        // then "e" gives "be".
        prefix = (now - typedAt > 800 ? "" : prefix) + Character.toLowerCase(character);
        typedAt = now;
        // Picks the first option whose display label starts with the prefix, ignoring case. If
        // nothing matches, the highlight stays put but the prefix is kept.
        for (int i = 0; i < values.size(); i++) {
            if (DesignerFormScreen.option(values.get(i)).getString().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                highlighted = i;
                first = Math.max(0, Math.min(i, values.size() - visible));
                return;
            }
        }
    }

    private void choose(int index) {
        if (index >= 0 && index < values.size() && enabled.test(values.get(index))) {
            closed = true;
            selected.accept(values.get(index));
        }
    }

    Rect2i bounds() { return bounds; }
    boolean closed() { return closed; }

    static final class Control extends DesignerTheme.Action {
        Control(int x, int y, int width, Component label, Button.OnPress action) {
            super(x, y, width, label, action);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // renderSurface returns a vertical offset, which is applied to both the text and the
            // glyph.
            int offset = renderSurface(graphics);
            Font font = DesignerFonts.body();
            // Leaves 23 px free for the arrow.
            String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 23));
            graphics.drawString(font, text, getX() + 6, DesignerFonts.centeredY(font, text, getY(), height) + offset,
                    textColor(), false);
            graphics.pose().pushPose();
            graphics.pose().translate(getX() + width - 10, getY() + height / 2f + offset, 0);
            // Turns the glyph a quarter turn about its anchor point, then shrinks it to 65%.
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(90));
            graphics.pose().scale(0.65f, 0.65f, 1);
            DesignerGlyphs.draw(graphics, DesignerTheme.Symbol.NEXT, active
                    ? DesignerFormScreen.ACCENT : DesignerFormScreen.MUTED);
            graphics.pose().popPose();
        }
    }
}
