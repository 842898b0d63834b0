/*
 * Draws an HSV color picker with a saturation/value field on the left, a vertical hue strip, and
 * two swatches on the right comparing the original color with the current one. Hue, saturation and
 * value are held locally and sent out as RGB through the selected callback on click, drag and
 * arrow keys. Each frame, sync re-reads the supplier so that changes made elsewhere move the
 * markers.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;

final class DesignerColorCanvas extends AbstractWidget {
    private final IntSupplier color;
    private final IntConsumer selected;
    private final int original;
    private float hue;
    private float saturation;
    private float value;
    private int lastColor = -1;
    private boolean hueDragging;

    DesignerColorCanvas(int x, int y, int width, int height, int original, IntSupplier color,
                        IntConsumer selected) {
        super(x, y, width, height, DesignerFormScreen.tr("color_canvas"));
        this.color = color;
        this.selected = selected;
        this.original = original;
        sync();
    }

    /**
     * HSV is re-derived only when the supplied color differs from the last one seen. Hue is kept
     * when saturation or value is zero, because grays and black carry no hue and the strip marker
     * would otherwise jump.
     */
    private void sync() {
        if (lastColor != color.getAsInt()) {
            lastColor = color.getAsInt();
            float[] hsv = DesignerColorValue.hsv(lastColor);
            if (hsv[1] > 0 && hsv[2] > 0) { hue = hsv[0]; }
            saturation = hsv[1];
            value = hsv[2];
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        sync();
        // The field takes all but 74 pixels of the width. For example, width 200 gives a 126-pixel
        // field, the hue strip from 132 to 144 and the swatches from 152 to the right edge.
        int panel = width - 74;
        int field = height - 2;
        for (int px = 0; px < panel; px += 2) {
            // Each 2-pixel column fades from the fully bright hue at that column's saturation at
            // the top down to black, so height maps to value.
            int pure = 0xFF000000 | DesignerColorValue.rgb(hue, px / (float) (panel - 1), 1);
            graphics.fillGradient(getX() + px, getY(), getX() + Math.min(panel, px + 2),
                    getY() + field, pure, 0xFF000000);
        }
        for (int py = 0; py < field; py++) {
            graphics.fill(getX() + panel + 6, getY() + py, getX() + panel + 18, getY() + py + 1,
                    0xFF000000 | DesignerColorValue.rgb(py / (float) field, 1, 1));
        }
        int cx = getX() + Math.round(saturation * (panel - 1));
        int cy = getY() + Math.round((1 - value) * (field - 1));
        graphics.renderOutline(cx - 2, cy - 2, 5, 5, 0xFF000000);
        graphics.renderOutline(cx - 1, cy - 1, 3, 3, 0xFFFFFFFF);
        int hy = getY() + Math.round(hue * (field - 1));
        graphics.renderOutline(getX() + panel + 4, hy - 2, 16, 5, 0xFF1C2730);
        graphics.renderOutline(getX() + panel + 5, hy - 1, 14, 3, 0xFFFFFFFF);
        int swatchX = getX() + panel + 26;
        graphics.fill(swatchX, getY(), getX() + width, getY() + field / 2, 0xFF000000 | original);
        graphics.fill(swatchX, getY() + field / 2, getX() + width, getY() + field,
                0xFF000000 | color.getAsInt());
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, DesignerFormScreen.tr("color_original"), swatchX + 3,
                getY() + 4, contrast(original), false);
        graphics.drawString(font, DesignerFormScreen.tr("color_current"), swatchX + 3,
                getY() + field / 2 + 4, contrast(color.getAsInt()), false);
    }

    private int contrast(int argb) {
        // Weighted brightness with 299/587/114 per channel chooses dark text over light swatches:
        // yellow 0xFFFF00 scores 225930, above 150000, while pure blue scores 29070 and gets white
        // text.
        return ((argb >> 16 & 0xFF) * 299 + (argb >> 8 & 0xFF) * 587 + (argb & 0xFF) * 114) > 150000
                ? 0xFF101820 : 0xFFFFFFFF;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // The rightmost 48 pixels are the swatches. Clicking the upper, original swatch restores
        // that color, and clicking the lower half does nothing.
        if (mouseX >= getX() + width - 48) {
            if (mouseY < getY() + height / 2) {
                selected.accept(original);
            }
            hueDragging = false;
            return;
        }
        // The 20 pixels before the swatches hold the hue strip, and the flag set here decides
        // whether later drags move hue or saturation and value.
        hueDragging = mouseX >= getX() + width - 68;
        pick(mouseX, mouseY);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (mouseX < getX() + width - 48) {
            pick(mouseX, mouseY);
        }
    }

    private void pick(double mouseX, double mouseY) {
        // Dividing by height - 3, which equals field - 1, inverts the marker mapping in
        // renderWidget, and the result is clamped to 0..1.
        float py = (float) Math.max(0, Math.min(1, (mouseY - getY()) / (height - 3)));
        if (hueDragging) {
            hue = py;
        } else {
            saturation = (float) Math.max(0, Math.min(1, (mouseX - getX()) / (width - 75)));
            value = 1 - py;
        }
        // Storing the emitted color in lastColor lets sync skip converting it back once the
        // supplier reports it, so hue and saturation survive the RGB round trip.
        lastColor = DesignerColorValue.rgb(hue, saturation, value);
        selected.accept(lastColor);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // These are the GLFW arrow-key codes: left and right step saturation by 0.01, up and down
        // step value, and other keys go to the default handling.
        if (keyCode == 263 || keyCode == 262) {
            saturation = Math.max(0, Math.min(1, saturation + (keyCode == 262 ? 0.01F : -0.01F)));
        } else if (keyCode == 265 || keyCode == 264) {
            value = Math.max(0, Math.min(1, value + (keyCode == 265 ? 0.01F : -0.01F)));
        } else {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        lastColor = DesignerColorValue.rgb(hue, saturation, value);
        selected.accept(lastColor);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
