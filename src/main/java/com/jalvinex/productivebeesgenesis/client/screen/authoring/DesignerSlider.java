/*
 * Wraps the vanilla 0–1 slider so the caller supplies two callbacks: one that turns the current
 * value into the label, and one that receives each applied value. The base class calls
 * updateMessage and applyValue as the knob moves. This class keeps the tooltip equal to the label
 * and draws its own themed track and knob.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class DesignerSlider extends AbstractSliderButton {
	private final DoubleConsumer changed;
	private final DoubleFunction<Component> label;

	DesignerSlider(int x, int y, int width, double value, DoubleFunction<Component> label, DoubleConsumer changed) {
		super(x, y, width, 20, label.apply(value), value);
		this.label = label;
		this.changed = changed;
		// The tooltip repeats the label because renderWidget clips the label to the widget width.
		setTooltip(Tooltip.create(getMessage()));
	}

	@Override
	protected void updateMessage() {
		setMessage(label.apply(value));
		setTooltip(Tooltip.create(getMessage()));
	}

	@Override
	protected void applyValue() {
		changed.accept(value);
	}

	@Override
	public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		DesignerTheme.panel(graphics, "input", getX(), getY(), width, height);
		int trackY = getY() + height - 6;
		graphics.fill(getX() + 5, trackY, getX() + width - 5, trackY + 2, DesignerFormScreen.MUTED);
		// The knob travels over width minus 16 pixels; with width 100 and value 0.5 the 7-pixel
		// knob starts at x + 5 + round(0.5 * 84) = x + 47.
		int knobX = getX() + 5 + (int) Math.round(value * (width - 16));
		DesignerTheme.panel(graphics, isHoveredOrFocused() ? "button_hover" : "button", knobX, trackY - 2, 7, 6);
		Font font = DesignerFonts.body();
		// Clipping to width - 10 leaves 5 pixels of padding on each side of the text.
		String text = font.plainSubstrByWidth(getMessage().getString(), width - 10);
		graphics.drawString(font, text, getX() + 5, getY() + 3, DesignerFormScreen.FOREGROUND, false);
	}
}
