/*
 * Turns each DesignerTheme.Symbol into anti-aliased run-length spans once, in the static
 * initializer, and then paints a cached glyph with one fill per span. inside describes each symbol
 * as a union of capsule strokes (line), rings and discs on a 24-unit canvas; coverage supersamples
 * it 4x4 per cell, and the initializer merges neighbouring cells of equal coverage into Span runs.
 * draw halves the scale, so the 24-unit grid lands as 12 GUI pixels centred on the current pose
 * origin. rounded and ripple are separate fill-based helpers that share no state with the glyph
 * table.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/** Monochrome glyphs rasterised once into coverage spans on a 24x24 grid. */
final class DesignerGlyphs {
    /**
     * Side of the square glyph canvas in logical units; draw halves it, so a glyph covers 12 GUI
     * pixels.
     */
    private static final int LOGICAL = 24;
    /**
     * One immutable span list per symbol, filled for every enum constant before any draw, so the
     * lookup in draw never misses for a non-null symbol.
     */
    private static final Map<DesignerTheme.Symbol, List<Span>> GLYPHS =
            new EnumMap<>(DesignerTheme.Symbol.class);

    static {
        for (var symbol : DesignerTheme.Symbol.values()) {
            var spans = new ArrayList<Span>();
            for (int y = 0; y < LOGICAL; y++) {
                int start = 0;
                int current = 0;
                // The loop runs one step past the last column and treats that column as coverage
                // 0, which forces the final run on the row to be emitted. A span is written
                // whenever coverage changes: row coverage 0,255,255,127,0 yields [1,3) at 255 and
                // [3,4) at 127, and zero-coverage runs are dropped.
                for (int x = 0; x <= LOGICAL; x++) {
                    int next = x == LOGICAL ? 0 : coverage(symbol, x, y);
                    if (next == current) {
                        continue;
                    }
                    if (current > 0) {
                        spans.add(new Span(start, y, x, current));
                    }
                    start = x;
                    current = next;
                }
            }
            GLYPHS.put(symbol, List.copyOf(spans));
        }
    }

    private DesignerGlyphs() {
    }

    /**
     * The caller's pose origin becomes the glyph centre: after the 0.5 scale, subtracting half the
     * canvas places the grid at -12..12 scaled units, which is -6..6 GUI pixels. Push and pop keep
     * the scale from leaking into later draws.
     */
    static void draw(GuiGraphics graphics, DesignerTheme.Symbol symbol, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.5F, 0.5F, 1F);
        for (var span : GLYPHS.get(symbol)) {
            // Span coverage multiplies the colour's own alpha: an opaque colour over a cell with 8
            // of 16 samples hit (coverage 127) fills at alpha 127, and a colour with alpha 0 draws
            // nothing visible.
            int alpha = (color >>> 24) * span.alpha / 255;
            graphics.fill(
                    LOGICAL / 2 + span.start - LOGICAL,
                    LOGICAL / 2 + span.y - LOGICAL,
                    LOGICAL / 2 + span.end - LOGICAL,
                    LOGICAL / 2 + span.y - LOGICAL + 1,
                    (alpha << 24) | (color & 0xFFFFFF));
        }
        graphics.pose().popPose();
    }

    /** Rounded rectangle built from horizontal fills. */
    static void rounded(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int radius,
            int color) {
        // Non-positive sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The radius is clamped to 0..half the shorter side so the top and bottom corner rows
        // never overlap; width 20, height 10, radius 8 gives 5.
        int clamped = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        // Full-width middle band; the loop below adds one top row and one bottom row per radius
        // step.
        graphics.fill(x, y + clamped, x + width, y + height - clamped, color);
        for (int row = 0; row < clamped; row++) {
            // Each corner row is measured at its vertical centre against a circle of the clamped
            // radius, and the inset is rounded up so no pixel crosses the curve: radius 4, row 0
            // gives distance 3.5, sqrt(16 - 12.25) ≈ 1.94, inset ≈ 2.06, left = 3, while row 3
            // gets left = 1.
            double distance = clamped - row - 0.5D;
            double inset = clamped - Math.sqrt(Math.max(
                    0D,
                    clamped * clamped - distance * distance));
            int left = (int) Math.ceil(inset);
            graphics.fill(x + left, y + row, x + width - left, y + row + 1, color);
            graphics.fill(
                    x + left,
                    y + height - row - 1,
                    x + width - left,
                    y + height - row,
                    color);
        }
    }

    /** Expanding circular wash around a local point, fading as progress grows. */
    static void ripple(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            double localX,
            double localY,
            double progress,
            int color) {
        // The radius grows with eased progress up to the box diagonal, so at full progress the
        // wash reaches every corner from any point inside the box.
        double radius = Math.hypot(width, height) * DesignerMotionValue.easeOut(progress);
        // Alpha falls linearly from 28 and is truncated, so nothing is drawn once progress passes
        // about 0.964, where 28 × (1 − p) drops below 1.
        int alpha = (int) (28D * (1D - progress));
        if (alpha <= 0) {
            return;
        }
        // Rows and columns stay 2 pixels inside the box; each row fills the circle's chord at the
        // row's centre line, half-width sqrt(r² − dy²), clipped to that inset and truncated to
        // ints.
        for (int row = 2; row < height - 2; row++) {
            double dy = row + 0.5D - localY;
            if (Math.abs(dy) >= radius) {
                continue;
            }
            double half = Math.sqrt(radius * radius - dy * dy);
            int left = (int) Math.max(2D, localX - half);
            int right = (int) Math.min(width - 2D, localX + half);
            if (right > left) {
                graphics.fill(x + left, y + row, x + right, y + row + 1,
                        (alpha << 24) | (color & 0xFFFFFF));
            }
        }
    }

    /**
     * Samples 16 points at the centres of a 4x4 sub-grid and scales the hit count to 0..255: 12
     * hits give 12 × 255 / 16 = 191, 16 hits give 255.
     */
    private static int coverage(DesignerTheme.Symbol symbol, int pixelX, int pixelY) {
        int hits = 0;
        for (int sy = 0; sy < 4; sy++) {
            for (int sx = 0; sx < 4; sx++) {
                double x = pixelX + (sx + 0.5D) / 4D;
                double y = pixelY + (sy + 0.5D) / 4D;
                if (inside(symbol, x, y)) {
                    hits++;
                }
            }
        }
        return hits * 255 / 16;
    }

    /**
     * Shapes are unions of strokes: line tests a capsule, |distance − r| < w a ring of half-width
     * w, and distance < r a disc, all on the 24-unit canvas centred at (12, 12). The switch
     * expression must cover every Symbol constant, so a new constant needs a case here.
     */
    private static boolean inside(DesignerTheme.Symbol symbol, double x, double y) {
        double cx = LOGICAL / 2D;
        double cy = LOGICAL / 2D;
        double distance = Math.hypot(x - cx, y - cy);
        return switch (symbol) {
            // A ring of radius 9 plus the right half of a disc of radius 7.4.
            case THEME -> Math.abs(distance - 9D) < 0.95D || (x > cx && distance < 7.4D);
            case CLOSE -> line(x, y, 5, 5, 19, 19, 1)
                    || line(x, y, 19, 5, 5, 19, 1);
            case BACK -> line(x, y, 15, 4, 7, 12, 1)
                    || line(x, y, 7, 12, 15, 20, 1);
            case PIN -> line(x, y, 6, 4, 18, 4, 1)
                    || line(x, y, 8, 4, 8, 11, .9)
                    || line(x, y, 16, 4, 16, 11, .9)
                    || line(x, y, 8, 11, 5, 15, .9)
                    || line(x, y, 16, 11, 19, 15, .9)
                    || line(x, y, 5, 15, 19, 15, .9)
                    || line(x, y, 12, 15, 12, 21, .9);
            case SETTINGS -> gear(x, y, distance);
            case COPY -> line(x, y, 4, 15, 4, 5, .9)
                    || line(x, y, 4, 5, 14, 5, .9)
                    || line(x, y, 9, 9, 19, 9, .9)
                    || line(x, y, 19, 9, 19, 20, .9)
                    || line(x, y, 19, 20, 9, 20, .9)
                    || line(x, y, 9, 20, 9, 9, .9);
            case DELETE -> line(x, y, 5, 6, 19, 6, .9)
                    || line(x, y, 9, 3, 15, 3, .9)
                    || line(x, y, 7, 7, 8, 20, .9)
                    || line(x, y, 17, 7, 16, 20, .9)
                    || line(x, y, 8, 20, 16, 20, .9)
                    || line(x, y, 10, 10, 10.5, 16, .75)
                    || line(x, y, 14, 10, 13.5, 16, .75);
            case ADD -> line(x, y, 5, 12, 19, 12, 1)
                    || line(x, y, 12, 5, 12, 19, 1);
            case MINUS -> line(x, y, 5, 12, 19, 12, 1);
            case DOT -> distance <= 3.4D;
            case CHECK -> line(x, y, 4, 12, 10, 18, 1)
                    || line(x, y, 10, 18, 20, 6, 1);
            case WARNING -> Math.abs(distance - 9D) < .9D
                    || line(x, y, 12, 6, 12, 13, 1)
                    || Math.hypot(x - 12, y - 17) < 1.1D;
            case SEARCH -> Math.abs(Math.hypot(x - 10, y - 10) - 6D) < .9D
                    || line(x, y, 14, 14, 20, 20, 1);
            case REPLACE -> line(x, y, 4, 8, 19, 8, .9)
                    || line(x, y, 19, 8, 15, 4, .9)
                    || line(x, y, 5, 16, 20, 16, .9)
                    || line(x, y, 5, 16, 9, 20, .9);
            case UP -> line(x, y, 12, 20, 12, 4, 1)
                    || line(x, y, 12, 4, 6, 10, 1)
                    || line(x, y, 12, 4, 18, 10, 1);
            case DOWN -> line(x, y, 12, 4, 12, 20, 1)
                    || line(x, y, 12, 20, 6, 14, 1)
                    || line(x, y, 12, 20, 18, 14, 1);
            case PREVIOUS -> line(x, y, 15, 5, 8, 12, 1)
                    || line(x, y, 8, 12, 15, 19, 1);
            case NEXT -> line(x, y, 9, 5, 16, 12, 1)
                    || line(x, y, 16, 12, 9, 19, 1);
            case UNDO -> returnArrow(x, y);
            // Reuses UNDO mirrored across the vertical centre line by reflecting x.
            case REDO -> returnArrow(24D - x, y);
            // The ring is dropped only where x > 12, y < 12 and y > 24 − x, which opens a gap in
            // the upper right beside the arrowhead strokes.
            case REFRESH -> Math.abs(distance - 8D) < 1D && (x <= 12D || y >= 12D
                    || y <= 24D - x)
                    || Math.hypot(x - 20, y - 12) <= 1D
                    || line(x, y, 17.66D, 6.34D, 20D, 8.68D, 1)
                    || line(x, y, 20D, 3.7D, 20D, 8.68D, 1)
                    || line(x, y, 15D, 8.68D, 20D, 8.68D, 1);
            // A 2x3 grid of squares of side 2.4 centred on columns 8 and 16 and rows 6, 12 and 18.
            case GRIP -> (Math.abs(x - 8D) < 1.2D || Math.abs(x - 16D) < 1.2D)
                    && (Math.abs(y - 6D) < 1.2D || Math.abs(y - 12D) < 1.2D
                    || Math.abs(y - 18D) < 1.2D);
        };
    }

    private static boolean returnArrow(double x, double y) {
        // An arc of radius 7 around (12, 13) that keeps all but the lower-left quarter (x < 12 and
        // y > 13), plus a hook from (5, 8) down to (5, 13) and right to (10, 13).
        boolean loop = Math.abs(Math.hypot(x - 12, y - 13) - 7D) < 1D
                && (x >= 12D || y <= 13D);
        return loop || line(x, y, 5, 8, 5, 13, 1) || line(x, y, 5, 13, 10, 13, 1);
    }

    private static boolean gear(double x, double y, double distance) {
        // Two rings at radii 3.3 and 7.2, each 1.7 wide, plus eight radial teeth every 45 degrees
        // running from radius 7 to 9.4.
        if (Math.abs(distance - 3.3D) < .85D || Math.abs(distance - 7.2D) < .85D) {
            return true;
        }
        for (int tooth = 0; tooth < 8; tooth++) {
            double angle = tooth * Math.PI / 4D;
            double x1 = 12D + Math.cos(angle) * 7D;
            double y1 = 12D + Math.sin(angle) * 7D;
            double x2 = 12D + Math.cos(angle) * 9.4D;
            double y2 = 12D + Math.sin(angle) * 9.4D;
            if (line(x, y, x1, y1, x2, y2, .9D)) {
                return true;
            }
        }
        return false;
    }

    private static boolean line(
            double x,
            double y,
            double ax,
            double ay,
            double bx,
            double by,
            double width) {
        // Projects the point onto segment a–b and clamps the parameter to 0..1 so the ends round
        // off, then accepts points within width of that nearest point; width is therefore half the
        // stroke thickness.
        double dx = bx - ax;
        double dy = by - ay;
        double t = Math.max(
                0D,
                Math.min(1D, ((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy)));
        return Math.hypot(x - ax - t * dx, y - ay - t * dy) <= width;
    }

    /**
     * Run on row y from start up to but not including end, at coverage alpha 0..255.
     */
    private record Span(int start, int y, int end, int alpha) {
    }
}
