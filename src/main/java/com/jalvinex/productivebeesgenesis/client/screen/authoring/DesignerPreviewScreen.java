/*
 * Shows a live bee preview of a designer JSON document above its view controls, with a Done button
 * that returns to the parent screen. init refreshes the preview from the document and splits the
 * space between the preview and its controls, dragging inside the preview rotates it, and removing
 * the screen clears it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Screen showing a designer document's bee preview with view controls. */
final class DesignerPreviewScreen extends DesignerFormScreen {
    private final Screen parent;
    private final JsonObject document;
    private final DesignerPreview preview = new DesignerPreview();
    private int previewHeight;

    DesignerPreviewScreen(Screen parent, JsonObject document) {
        super(tr("preview"));
        this.parent = parent;
        this.editorParent = parent;
        this.document = document;
    }

    @Override
    protected void init() {
        begin();
        button(left, footerY(), 90, Component.translatable("gui.done"), this::onClose);
        preview.update(document);
        // Controls stack into a 20-pixel strip when under 130 pixels are free, otherwise they take
        // 64; e.g. contentTop 40, editorBottom 200 gives controlsTop 136 and previewHeight 92.
        boolean stack = editorBottom() - contentTop < 130;
        int controlsTop = Math.max(contentTop, editorBottom() - (stack ? 20 : 64));
        previewHeight = Math.max(0, controlsTop - contentTop - 4);
        preview.controls(this, left, controlsTop, contentWidth, stack);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderContent(graphics, mouseX, mouseY, partialTick);
        // Below 8 pixels the preview is skipped rather than drawn squeezed.
        if (previewHeight >= 8) preview.render(graphics, document, left, contentTop, contentWidth, previewHeight, mouseX, mouseY);
    }

    @Override
    protected boolean dragContent(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Window or inventory drags are excluded so they reach the base handling instead of
        // rotating.
        boolean inside = !isWindowDragging() && !isInventoryDragging()
                && mouseX >= left && mouseX < left + contentWidth
                && mouseY >= contentTop && mouseY < contentTop + previewHeight;
        if (inside) {
            preview.rotate(dragX, dragY);
            return true;
        }
        return super.dragContent(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public void removed() {
        super.removed();
        preview.clear();
    }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
