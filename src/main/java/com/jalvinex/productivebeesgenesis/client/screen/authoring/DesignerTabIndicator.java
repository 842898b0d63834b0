/*
 * Draws a segmented track whose highlight slides between cells of given widths, separated by
 * 3-pixel gaps, toward the target cell. The animated position lives in the DesignerMotionValue
 * passed in, not in the widget. Each frame measures elapsed time and advances that value, then
 * interpolates the highlight's offset and width between neighbouring cells. A negative target
 * hides the highlight. The widget reports no hover and produces no narration.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class DesignerTabIndicator extends AbstractWidget {
	private final int[] cells;
	private final int[] offsets;
	private final int target;
	private final DesignerMotionValue position;
	private long frameAt;

	DesignerTabIndicator(int x, int y, int[] cells, int target, DesignerMotionValue position) {
		// The width is the sum of the cells plus 3 per gap: cells {40, 60} give 103.
		super(x, y, Arrays.stream(cells).sum() + (cells.length - 1) * 3, 20, Component.empty());
		this.cells = cells.clone();
		this.offsets = new int[cells.length];
		// Each offset is the previous offset plus the previous cell plus a 3-pixel gap, so {40,
		// 60} gives offsets {0, 43}.
		for (int index = 1; index < cells.length; index++) offsets[index] = offsets[index - 1] + cells[index - 1] + 3;
		this.target = target;
		this.position = position;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		long now = Util.getMillis();
		// The first frame counts as zero elapsed, so the animation does not jump from a stale
		// timestamp.
		double elapsed = frameAt == 0 ? 0 : (now - frameAt) / 1000.0;
		frameAt = now;
		if (target < 0) position.snap(-1);
		else {
			// A negative position means nothing was selected before, so the highlight appears on
			// the target rather than sliding in from -1.
			if (position.position() < 0) position.snap(target);
			// The duration is capped at 0.22 seconds, and preferences decide whether motion is
			// animated.
			position.advance(target, elapsed, Math.min(0.22, DesignerPreferences.number("animation_ms") / 1000.0), DesignerPreferences.animate() && DesignerPreferences.enabled("motion_selection"));
		}
		DesignerPalette colors = DesignerTheme.colors();
		if (DesignerAeSkin.enabled()) DesignerAeSkin.frame(graphics, getX(), getY(), width, 20, colors.input(), true);
		else DesignerMaterials.surface(graphics, getX(), getY(), width, 20, 5, colors.input(), DesignerPalette.mix(colors.input(), colors.border(), 0.5F));
		if (target < 0) return;
		// Position 0.5 with cells {40, 60} gives first 0, second 1, x = round(0 + 43 * 0.5) = 22
		// and width = round(40 + 20 * 0.5) = 50.
		double clamped = Math.max(0, Math.min(cells.length - 1, position.position()));
		int first = (int) Math.floor(clamped);
		int second = Math.min(first + 1, cells.length - 1);
		double fraction = clamped - first;
		int indicatorX = (int) Math.round(offsets[first] + (offsets[second] - offsets[first]) * fraction);
		int indicatorWidth = (int) Math.round(cells[first] + (cells[second] - cells[first]) * fraction);
		if (DesignerAeSkin.enabled()) {
			DesignerAeSkin.frame(graphics, getX() + indicatorX, getY(), indicatorWidth, 20, colors.panel(), false);
			graphics.fill(getX() + indicatorX + 3, getY() + 17, getX() + indicatorX + indicatorWidth - 3, getY() + 19, colors.accent());
		} else DesignerMaterials.surface(graphics, getX() + indicatorX + 1, getY() + 1, indicatorWidth - 2, 18, 5, colors.selected(), DesignerPalette.mix(colors.border(), colors.accent(), 0.25F));
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		// The pointer is never reported as over this indicator.
		return false;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
	}
}
