package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class DesignerFormLayout {
	private final DesignerFormScreen screen;
	final List<DesignerFormScreen.Row> rows = new ArrayList<>();
	List<Band> bands = List.of();
	final Map<Integer, RowView> rowViews = new LinkedHashMap<>();
	final List<Label> labels = new ArrayList<>();
	final List<Rect2i> sections = new ArrayList<>();
	final List<RecipeHeader> recipeHeaders = new ArrayList<>();
	// `groupStarts` holds the row indices that open a group; `groupSurfaces` is the surface
	// geometry derived from it once per layout
	final NavigableSet<Integer> groupStarts = new TreeSet<>();
	List<GroupSurface> groupSurfaces = List.of();
	/**
	 * Identity-based, so widgets are tracked as instances regardless of their equals.
	 */
	final Set<GuiEventListener> scrollingControls = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Starts with a single entry so that offset lookups are valid before the first layout.
	 */
	int[] bandOffsets = { 0 };
	int laidOutPage;
	boolean creatingRows;
	final DesignerScroll scroll = new DesignerScroll();
	// row index to keep in view when the next layout runs at a different content width
	int restoredSource = -1;
	int restoredWidth;

	DesignerFormLayout(DesignerFormScreen screen) {
		this.screen = screen;
	}

	// groups rows into bands: consecutive flow rows share bands while they fit, two compact rows
	// pair up on wide layouts, and every other row takes a full-width band of its own
	static List<Band> arrange(List<DesignerFormScreen.Row> rows, int maxWidth) {
		List<Band> bands = new ArrayList<>();
		boolean singleField = DesignerPreferences.text("field_layout").equals("single");

		for (int index = 0; index < rows.size(); index++) {
			int bandStart = index;
			DesignerFormScreen.Row row = rows.get(index);
			List<Cell> cells = new ArrayList<>();
			int bandHeight;

			// The single-field preference turns off both flow bands and pairing, so every row gets
			// a full-width band.
			if (row.flowWidth() > 0 && !singleField) {
				int cellX = 0;
				bandHeight = 0;

				for (; index < rows.size() && rows.get(index).flowWidth() > 0; index++) {
					DesignerFormScreen.Row item = rows.get(index);
					int cellWidth = Math.min(maxWidth, item.flowWidth());
					// this cell starts a chain of joined rows: if the whole chain fits the width,
					// move it to a new band rather than splitting it. A chain wider than the
					// width just fills bands normally.
					int chainWidth = cellWidth;

					for (int j = index + 1; j < rows.size() && rows.get(j).flowWidth() > 0
							&& rows.get(j).joinsPrevious(); j++) {
						chainWidth += 12 + rows.get(j).flowWidth();
					}

					// Break before a joined chain that would fit on a band of its own but not in
					// the space left here. A chain wider than the whole width never triggers this
					// and fills bands normally.
					if (!cells.isEmpty() && chainWidth <= maxWidth && cellX + 12 + chainWidth > maxWidth)
						break;
					// The first cell of a band is always placed even if it alone reaches the
					// width, because cellWidth is already capped at maxWidth.
					if (!cells.isEmpty() && cellX + 12 + cellWidth > maxWidth)
						break;

					if (!cells.isEmpty())
						cellX += 12;
					cells.add(new Cell(item, cellX, cellWidth));
					bandHeight = Math.max(bandHeight, item.height() + (stacked(item, cellWidth) ? 16 : 0));
					cellX += cellWidth;
				}

				// The inner loop stops one past the last row it placed, and the outer loop's own
				// increment would skip that row, so step back one.
				index--;
			} else if (!singleField && maxWidth >= 312 && compact(row)
					&& row.flowWidth() == 0 && index + 1 < rows.size()
					&& compact(rows.get(index + 1)) && rows.get(index + 1).flowWidth() == 0
					&& !stacked(row, (maxWidth - 8) / 2) && !stacked(rows.get(index + 1), (maxWidth - 8) / 2)) {
				// Two compact rows share a band only when the width is at least 312 and neither
				// would stack at half width. Consuming the second row here makes the outer loop
				// skip it.
				index++;
				DesignerFormScreen.Row item = rows.get(index);
				// For example, maxWidth 400 gives halfWidth 196, and the second cell starts at x
				// 204 after an 8 px gutter.
				int halfWidth = (maxWidth - 8) / 2;
				cells.add(new Cell(row, 0, halfWidth));
				cells.add(new Cell(item, halfWidth + 8, halfWidth));
				bandHeight = Math.max(row.height(), item.height());
			} else {
				cells.add(new Cell(row, 0, maxWidth));
				bandHeight = row.height() + (stacked(row, maxWidth) ? 16 : 0);
			}

			// A band covers rows source through source + cells - 1, one cell per consecutive row.
			// bandAt and Band.cell rely on this. The stored height already includes the row gap.
			bands.add(new Band(bandStart, List.copyOf(cells), bandHeight + DesignerPreferences.rowGap()));
		}

		return bands;
	}

	/**
	 * Only these three row heights may be paired or stacked.
	 */
	static boolean compact(DesignerFormScreen.Row row) {
		return !row.wide() && !row.label().isBlank()
				&& (row.height() == 20 || row.height() == 24 || row.height() == 36)
				&& !row.label().equals("id") && !row.label().equals("grid_row");
	}

	static boolean stacked(DesignerFormScreen.Row row, int width) {
		if (!compact(row))
			return false;

		// Every widget has a minimum control width. If the side label consumes
		// that width, the widget would overlap it; stack the full-width label above the widget.
		int textWidth = DesignerFonts.body().width(DesignerFormScreen.tr(row.label()));
		// A compact row stacks when the control would get less than its minimum width beside the
		// label, or when the label text does not fit its side slot.
		return width - labelWidth(row, width) - 4 < row.minimumControlWidth()
				|| textWidth > labelWidth(row, width) - 6;
	}

	static int labelWidth(DesignerFormScreen.Row row, int width) {
		int textWidth = DesignerFonts.body().width(DesignerFormScreen.tr(row.label()));
		if (row.flowWidth() > 0)
			return Math.max(0, Math.min(textWidth + 10, width - row.minimumControlWidth() - 4));
		// Example: width 300 and text width 40 give min(min(140, 120), max(52, 50)) = 52. Flow
		// rows instead take the text width plus 10, leaving the control its minimum width plus 4.
		return Math.min(Math.min(140, width * 40 / 100), Math.max(52, textWidth + 10));
	}

	void finishRows() {
		bands = arrange(rows, screen.contentWidth);

		// prefix sums of band heights, plus a small fixed gap before each group-opening band so
		// that groups separate visually — offsets are in content space
		bandOffsets = new int[bands.size() + 1];
		for (int i = 0; i < bands.size(); i++) {
			// The 4 px gap goes after band i when band i + 1 opens a group. Surfaces subtract the
			// same 4 below, so both values must change together.
			int gap = i + 1 < bands.size() && groupStarts.contains(bands.get(i + 1).source()) ? 4 : 0;
			bandOffsets[i + 1] = bandOffsets[i] + bands.get(i).height() + gap;
		}

		// one surface per group: from each group-opening band to the next,
		// excluding the gap before the next group
		List<GroupSurface> surfaces = new ArrayList<>();
		int surfaceStart = 0;
		for (int i = 1; i < bands.size(); i++) {
			if (groupStarts.contains(bands.get(i).source())) {
				// A surface ends before the gap that precedes the next group. The first band is
				// never split off here, so band 0 always starts the first surface.
				surfaces.add(new GroupSurface(bandOffsets[surfaceStart], bandOffsets[i] - 4));
				surfaceStart = i;
			}
		}
		if (!bands.isEmpty()) {
			surfaces.add(new GroupSurface(bandOffsets[surfaceStart], bandOffsets[bands.size()]));
		}
		groupSurfaces = List.copyOf(surfaces);

		scroll.extent(bandOffsets[bands.size()], screen.editorBottom() - screen.contentTop);
		if (restoredSource >= 0 && restoredWidth != screen.contentWidth) {
			// a content-width change re-wraps the bands: keep the field the user is on in view,
			// renormalized against the new bands
			screen.page = bandAt(restoredSource);
			// The stored row index is used only once. It is cleared below whether or not it was
			// applied.
			scroll.jump(bandOffsets[screen.page]);
		} else if (screen.page != laidOutPage)
			// page is the first visible band; jump to its offset
			scroll.jump(bandOffsets[Math.max(0, Math.min(screen.page, bands.size()))]);
		restoredSource = -1;
		realizeRows();
	}

	int bandAtPixel(double pixel) {
		int low = 0, high = bands.size();

		while (low < high) {
			int mid = (low + high) / 2;
			if (bandOffsets[mid + 1] <= pixel)
				low = mid + 1;
			else
				high = mid;
		}

		// Binary search for the first band whose end offset is past the pixel. With offsets {0,
		// 30, 60}, pixel 45 gives band 1, and pixel 60 gives 2, which is clamped to 1. An empty
		// layout gives 0.
		return Math.min(low, Math.max(0, bands.size() - 1));
	}

	void realizeRows() {
		if (bands.isEmpty())
			return;
		screen.page = bandAtPixel(scroll.position());
		// Recording the page derived from scroll lets finishRows jump only when something else
		// changed screen.page.
		laidOutPage = screen.page;

		// keep widgets for the visible bands plus one band on each side; drop the rest
		int first = Math.max(0, screen.page - 1);
		int last = Math.min(bands.size() - 1,
				bandAtPixel(scroll.position() + screen.editorBottom() - screen.contentTop) + 1);

		for (Iterator<Map.Entry<Integer, RowView>> iterator = rowViews.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, RowView> entry = iterator.next();
			if (entry.getKey() >= first && entry.getKey() <= last)
				continue;

			RowView value = entry.getValue();
			for (PositionedWidget widget : value.widgets()) {
				// Focus is cleared before the widget leaves the screen so focus never stays on a
				// removed control.
				if (screen.getFocused() == widget.widget())
					screen.setFocused(null);
				screen.removeRowWidget(widget.widget());
				scrollingControls.remove(widget.widget());
			}

			// Label is not a record, so these removals match the exact instances this band added.
			labels.removeAll(value.labels());
			sections.removeAll(value.sections());
			screen.ghosts.targets.removeAll(value.targets());
			recipeHeaders.removeAll(value.headers());
			iterator.remove();
		}

		for (int i = first; i <= last; i++) {
			if (rowViews.containsKey(i))
				continue;

			createBand(i);
		}

		int scrollOffset = (int) Math.floor(scroll.position());
		for (RowView value : rowViews.values()) {
			for (PositionedWidget widget : value.widgets()) {
				// Widgets keep their content-space y and get only the whole-pixel scroll. The
				// fractional part is applied through the pose matrix when rendering.
				widget.widget().setY(widget.y() - scrollOffset);
			}
		}
	}

	void createBand(int index) {
		// Counts are taken before placement so that whatever placeRow appends to the end of each
		// list can be sliced off afterwards as this band's own.
		int childCount = screen.children().size(), labelCount = labels.size(), sectionCount = sections.size();
		int targetCount = screen.ghosts.targets.size(), headerCount = recipeHeaders.size();
		Band band = bands.get(index);
		int top = screen.contentTop + bandOffsets[index];
		creatingRows = true;

		try {
			for (Cell cell : band.cells())
				placeRow(cell.row(), screen.left + cell.x(), top, cell.width());
		} finally {
			// Cleared in finally so a failing widget creation does not leave the flag set.
			creatingRows = false;
		}

		List<PositionedWidget> list = new ArrayList<>();
		// Only AbstractWidget children get a stored y and take part in scrolling.
		for (GuiEventListener listener : screen.children().subList(childCount, screen.children().size())) {
			if (listener instanceof AbstractWidget widget) {
				list.add(new PositionedWidget(widget, widget.getY()));
				scrollingControls.add(widget);
			}
		}

		rowViews.put(index, new RowView(top, band.height(), List.copyOf(list),
				List.copyOf(labels.subList(labelCount, labels.size())),
				List.copyOf(sections.subList(sectionCount, sections.size())),
				List.copyOf(screen.ghosts.targets.subList(targetCount, screen.ghosts.targets.size())),
				List.copyOf(recipeHeaders.subList(headerCount, recipeHeaders.size()))));
	}

	void placeRow(DesignerFormScreen.Row row, int x, int y, int width) {
		int childCount = screen.children().size();
		Component component = DesignerFormScreen.fieldHelp(row.label());

		if (row.label().isBlank())
			row.widget().create(x, y, width);
		else if (stacked(row, width)) {
			labels.add(new Label(DesignerFormScreen.tr(row.label()), x + 3, y + 2, width - 6, 1, true, component));
			// The 16 px drop matches the 16 px that arrange adds to a stacked row's band height.
			row.widget().create(x, y + 16, Math.min(360, width - 4));
		} else {
			int labelWidth = labelWidth(row, width);
			labels.add(new Label(DesignerFormScreen.tr(row.label()), x + 3, y + 4, labelWidth - 6, 1, true, component));
			row.widget().create(x + labelWidth, y, Math.min(360, width - labelWidth - 4));
		}

		if (component != null && DesignerPreferences.enabled("context_hints")) {
			for (GuiEventListener listener : screen.children().subList(childCount, screen.children().size())) {
				if (listener instanceof DesignerTheme.Input || listener instanceof DesignerTheme.Switch
						|| listener instanceof DesignerDropdown.Control)
					((AbstractWidget) listener).setTooltip(Tooltip.create(
							DesignerFormScreen.tr(row.label()).copy().append("\n").append(component)));
			}
		}
	}

	/**
	 * Returns the band containing the source row, or the last band when the row lies past the end.
	 * It returns 0 when there are no bands.
	 */
	int bandAt(int sourceIndex) {
		for (int index = 0; index < bands.size(); index++)
			if (bands.get(index).source() + bands.get(index).cells().size() > sourceIndex)
				return index;
		return Math.max(0, bands.size() - 1);
	}

	void renderRows(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (rowViews.isEmpty())
			return;
		// `reveal` clips the editor from the top; rows and seams are drawn only inside it
		int revealBottom = screen.contentTop
				+ (int) Math.ceil((screen.editorBottom() - screen.contentTop) * screen.transition.reveal());
		DesignerTheme.scissor(graphics, screen.left, screen.contentTop,
				screen.left + screen.contentWidth, revealBottom);
		int scrollPx = (int) Math.floor(scroll.position());
		boolean hovering = mouseX >= screen.left && mouseX < screen.left + screen.contentWidth
				&& mouseY >= screen.contentTop && mouseY < revealBottom;
		// an in-flight page transition offsets the whole content region; hit-testing maps the
		// cursor back by the same amount so hover/click stay under the pointer mid-slide
		float contentOffsetX = screen.transition.contentOffsetX();
		int localX = (int) (mouseX - contentOffsetX);
		graphics.pose().pushPose();
		// the fractional part of the scroll position is applied through the matrix
		graphics.pose().translate(contentOffsetX, Math.floor(scroll.position()) - scroll.position(), 0);
		try {
			// group surfaces paint first, underneath everything
			for (GroupSurface surface : groupSurfaces) {
				int surfaceTop = screen.contentTop + surface.top() - scrollPx;
				int surfaceBottom = screen.contentTop + surface.bottom() - scrollPx
						- DesignerPreferences.rowGap();
				if (surfaceBottom < screen.contentTop || surfaceTop >= screen.editorBottom())
					continue;
				if (DesignerAeSkin.enabled())
					DesignerTheme.panel(graphics, "card", screen.left, surfaceTop,
							screen.contentWidth, surfaceBottom - surfaceTop);
				else {
					DesignerPalette palette = DesignerTheme.colors();
					int mix = DesignerPalette.mix(palette.panel(), palette.card(), 0.55f);
					DesignerMaterials.surface(graphics, screen.left, surfaceTop,
							screen.contentWidth, surfaceBottom - surfaceTop, 8, mix,
							DesignerPalette.mix(mix, palette.border(), 0.16f));
				}
			}
			for (Map.Entry<Integer, RowView> entry : rowViews.entrySet()) {
				RowView value = entry.getValue();
				int rowTop = value.y() - scrollPx;
				// stripes go on even bands, skipping bands that open a group
				if (DesignerPreferences.enabled("alternating_rows") && entry.getKey() % 2 == 0
						&& !groupStarts.contains(bands.get(entry.getKey()).source()))
					DesignerMaterials.mask(graphics, screen.left + 3, rowTop + 2, screen.contentWidth - 6,
							value.height() - 4, 5, DesignerPalette.mix(DesignerTheme.colors().card(),
									DesignerTheme.colors().panel(), 0.08F));
				// with the AE skin, sections get a seam line unless this is the last band or
				// the next band opens a group
				boolean nextSame = entry.getKey() + 1 >= bands.size()
						|| groupStarts.contains(bands.get(entry.getKey() + 1).source());
				for (Rect2i rect2i : value.sections()) {
					if (!DesignerAeSkin.enabled()) {
						// flat inset mask behind the section
						DesignerMaterials.mask(graphics,
								rect2i.getX() + 3, rect2i.getY() - scrollPx + 1,
								rect2i.getWidth() - 6, rect2i.getHeight() - 2, 5,
								DesignerPalette.mix(DesignerTheme.colors().panel(),
										DesignerTheme.colors().card(), 0.35F));
						continue;
					}
					if (!nextSame) {
						int inset = Math.min(10, rect2i.getWidth() / 4);
						int lineY = rect2i.getY() + rect2i.getHeight() - scrollPx - 1;
						graphics.fill(rect2i.getX() + inset, lineY,
								rect2i.getX() + rect2i.getWidth() - inset, lineY + 1,
								DesignerPalette.mix(DesignerTheme.colors().card(),
										DesignerTheme.colors().border(), 0.55F));
					}
				}
				// recipe headers paint as a whole strip: the remove button lives on it,
				// so hovering it tints the strip with the error color
				for (RecipeHeader header : value.headers()) {
					// A header is painted only when it sits at the band's own top.
					if (header.y() != value.y())
						continue;
					boolean hot = header.remove() != null
							&& hovering && header.remove().isMouseOver(localX, mouseY);
					int accentColor = hot ? DesignerTheme.colors().error() : DesignerTheme.colors().accent();
					DesignerMaterials.mask(graphics, screen.left + 3, rowTop + 2, screen.contentWidth - 6, 22, 5,
							DesignerPalette.mix(DesignerTheme.colors().card(), accentColor, hot ? 0.14F : 0.05F));
					if (hot)
						graphics.fill(screen.left + 3, rowTop + 6, screen.left + 5, rowTop + 20, accentColor);
				}
				// error/jump highlight: fade a wash over the highlighted row's cell and highlight
				// the actions inside that cell
				Cell cell = bands.get(entry.getKey()).cell(screen.highlightedSource);
				if (cell != null && Util.getMillis() < screen.highlightUntil) {
					int width = cell.width();
					int cellLeft = screen.left + cell.x();
					int highlightColor = screen.highlightedError ? DesignerTheme.colors().error()
							: DesignerFormScreen.ACCENT;
					// Full strength until 600 ms remain, then linear: with 300 ms left, fade is
					// 0.5 and the mix is 0.045.
					float fade = Math.min(1F, (screen.highlightUntil - Util.getMillis()) / 600F);
					DesignerMaterials.mask(graphics, cellLeft + 3, rowTop + 2, width - 6, value.height() - 4, 5,
							DesignerPalette.mix(DesignerTheme.colors().card(), highlightColor, fade * 0.09F));
					for (PositionedWidget widget : value.widgets()) {
						if (widget.widget() instanceof DesignerTheme.Action action
								&& action.getX() >= cellLeft && action.getX() < cellLeft + width)
							action.highlight(screen.highlightedError, screen.highlightUntil);
					}
				}
				for (PositionedWidget widget : value.widgets())
					widget.widget().render(graphics, hovering ? localX : -1, hovering ? mouseY : -1, partialTick);

				for (Label label : value.labels()) {
					List<FormattedCharSequence> lines = label.lines;
					for (int line = 0; line < Math.min(label.maxLines, lines.size()); line++) {
						boolean errorLine = screen.highlightedError && Util.getMillis() < screen.highlightUntil
								&& cell != null && label.x >= screen.left + cell.x()
								&& label.x < screen.left + cell.x() + cell.width();
						graphics.drawString(DesignerFonts.body(), lines.get(line),
								label.x, label.y - scrollPx + line * 10,
								errorLine ? DesignerTheme.colors().error() : DesignerFormScreen.MUTED, false);
					}
				}
			}
		} finally {
			// The pose, scissor and batch are restored even if a row throws while rendering.
			graphics.flush();
			graphics.pose().popPose();
			graphics.disableScissor();
		}

		// scroll feedback: translucent accent lines fading in from the top and bottom edges
		if (DesignerPreferences.animate()) {
			for (int step = 0; step < 7; step++) {
				// At full feedback the top line gets alpha 63 and the seventh line gets 9.
				int topAlpha = (int) (scroll.topFeedback() * (7 - step) * 9.0D);
				int bottomAlpha = (int) (scroll.bottomFeedback() * (7 - step) * 9.0D);
				graphics.fill(screen.left, screen.contentTop + step, screen.left + screen.contentWidth,
						screen.contentTop + step + 1, topAlpha << 24 | DesignerFormScreen.ACCENT & 0xFFFFFF);
				graphics.fill(screen.left, screen.editorBottom() - step - 1,
						screen.left + screen.contentWidth, screen.editorBottom() - step,
						bottomAlpha << 24 | DesignerFormScreen.ACCENT & 0xFFFFFF);
			}
		}

		// label tooltips are drawn after the scissor is released, hit-tested against the
		// transition-adjusted mouse and the scrolled label position
		if (hovering) {
			for (RowView value : rowViews.values()) {
				for (Label label : value.labels()) {
					// The hit area starts 3 px above the label's baseline row.
					if (localX >= label.x && localX < label.x + label.width
							&& mouseY >= label.y - scrollPx - 3
							&& mouseY < label.y - scrollPx + label.maxLines * 10
							&& (DesignerFonts.body().width(label.text) > label.width
									|| label.help != null && DesignerPreferences.enabled("context_hints"))) {
						// combined tooltip: the full label text (needed whenever it does not fit)
						// plus the field description when there is one
						Component component = label.help == null ? label.text
								: label.text.copy().append("\n").append(label.help);
						graphics.renderTooltip(DesignerFonts.body(),
								DesignerFonts.body().split(component, Math.min(300, screen.layoutWidth - 30)),
								mouseX, mouseY);
					}
				}
			}
		}
	}

	record Cell(DesignerFormScreen.Row row, int x, int width) {
	}

	record Band(int source, List<Cell> cells, int height) {
		/**
		 * Maps a source row index to its cell, or null when the row lies outside this band.
		 */
		Cell cell(int sourceIndex) {
			int offset = sourceIndex - source;
			return offset >= 0 && offset < cells.size() ? cells.get(offset) : null;
		}
	}

	static final class Label {
		final Component text;
		final int x, y, width, maxLines;
		final boolean scrolling;
		final Component help;
		final List<FormattedCharSequence> lines;

		// `help` is the field's description (null when the field has none); it is shown as a
		// hover tooltip after the label text
		Label(Component component, int x, int y, int width, int maxLines, boolean scrolling, Component help) {
			this.text = component.copy();
			this.x = x;
			this.y = y;
			this.width = width;
			this.maxLines = maxLines;
			this.scrolling = scrolling;
			this.help = help;
			// Splitting gets a width of at least 1 even when the label slot is zero or negative.
			this.lines = List.copyOf(DesignerFonts.body().split(text, Math.max(1, width)));
		}

		Label(Component component, int x, int y, int width, int maxLines, boolean scrolling) {
			this(component, x, y, width, maxLines, scrolling, null);
		}

		Label(Component component, int x, int y, int width) {
			this(component, x, y, width, 1, false);
		}

		Label(Component component, int x, int y, int width, int maxLines) {
			this(component, x, y, width, maxLines, true);
		}
	}

	record RowView(int y, int height, List<PositionedWidget> widgets, List<Label> labels,
			List<Rect2i> sections, List<DesignerFormScreen.GhostTarget> targets,
			List<RecipeHeader> headers) {
	}

	record PositionedWidget(AbstractWidget widget, int y) {
	}

	// a recipe header strip at a row's content-space y, with its optional remove button
	record RecipeHeader(int y, Button remove) {
	}

	// a surface for a group; top/bottom are content-space pixels
	record GroupSurface(int top, int bottom) {
	}

}
