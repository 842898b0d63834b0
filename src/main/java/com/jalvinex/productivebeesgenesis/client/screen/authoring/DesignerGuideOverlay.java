/*
 * Draws guide highlights in GUI coordinates: focus surrounds a rectangle with soft rounded halos
 * and an anti-aliased outline, and connect draws a curved arrow from one rectangle toward another.
 * The outline and the arrow are rasterised at double resolution by mask into run-length span
 * lists, which draw paints at half scale so edges can fall on half pixels. Each instance caches
 * the last outline size and the last arrow offset and rebuilds a mask only when these change;
 * position is applied at draw time, so moving a same-sized target reuses the cached spans.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

/** Overlay that highlights a rectangle and draws a curved arrow between two rectangles. */
final class DesignerGuideOverlay {
    /**
     * Cached outline spans, valid for outlineWidth x outlineHeight in double-resolution pixels.
     */
    private List<Span> outline = List.of();
    private int outlineWidth;
    private int outlineHeight;
    private List<Span> arrow = List.of();
    /**
     * Offset the arrow mask was built for; Integer.MIN_VALUE can never pass the 260-unit length
     * check in connect, so the first arrow that is drawn always builds.
     */
    private int arrowDx = Integer.MIN_VALUE;
    private int arrowDy;
    /**
     * Top-left of the arrow mask relative to the start point, in double-resolution units, and
     * usually negative.
     */
    private int arrowLeft;
    private int arrowTop;

    void focus(
            GuiGraphics graphics,
            Rect2i bounds,
            int indigo,
            float alpha) {
        // Halos grown by 8, 6 and 4 pixels with radii 14, 12 and 10 each stack at 5 × alpha, so
        // the glow gets denser toward the rectangle.
        for (int grow = 8; grow >= 4; grow -= 2) {
            int spread = bounds.getWidth() + grow * 2;
            int tall = bounds.getHeight() + grow * 2;
            box(
                    graphics,
                    bounds.getX() - grow,
                    bounds.getY() - grow,
                    spread,
                    tall,
                    6 + grow,
                    alpha(indigo, (int) (5F * alpha)));
        }
        box(
                graphics,
                bounds.getX() - 2,
                bounds.getY() - 2,
                bounds.getWidth() + 4,
                bounds.getHeight() + 4,
                6,
                alpha(indigo, (int) (10F * alpha)));
        // The mask covers the bounds grown by 4 on each side, doubled for half-pixel resolution,
        // and is drawn at bounds − 4; a 40x20 rectangle uses a 96x56 mask.
        int maskWidth = (bounds.getWidth() + 8) * 2;
        int maskHeight = (bounds.getHeight() + 8) * 2;
        if (maskWidth != outlineWidth || maskHeight != outlineHeight) {
            outlineWidth = maskWidth;
            outlineHeight = maskHeight;
            outline = mask(maskWidth, maskHeight, (x, y) -> {
                // Signed distance to a rounded rectangle inset 2 units (1 GUI pixel) from the mask
                // edge, with a corner radius of at most 12 units; negative inside, positive
                // outside.
                double halfX = maskWidth / 2D - 2D;
                double halfY = maskHeight / 2D - 2D;
                double radius = Math.min(12D, halfY);
                double qx = Math.abs(x - maskWidth / 2D) - halfX + radius;
                double qy = Math.abs(y - maskHeight / 2D) - halfY + radius;
                double distance = Math.hypot(
                        Math.max(0D, qx),
                        Math.max(0D, qy))
                        + Math.min(Math.max(qx, qy), 0D) - radius;
                // Coverage is full within 0.65 units of the edge and fades to zero at 1.65, so a
                // point at |d| = 1.15 gets 127.
                return coverage(1.65D - Math.abs(distance));
            });
        }
        draw(
                graphics,
                outline,
                bounds.getX() - 4,
                bounds.getY() - 4,
                alpha(indigo, (int) (185F * alpha)));
    }

    void connect(
            GuiGraphics graphics,
            Rect2i source,
            Rect2i target,
            int indigo,
            float alpha) {
        int sourceX = source.getX() + source.getWidth() / 2;
        int sourceY = source.getY() + source.getHeight() / 2;
        int targetX = target.getX() + target.getWidth() / 2;
        int targetY = target.getY() + target.getHeight() / 2;
        // Rectangles whose vertical ranges overlap count as side by side, so the arrow runs
        // horizontally; otherwise it runs between top and bottom edges.
        boolean horizontalTarget = source.getY() < target.getY() + target.getHeight()
                && source.getY() + source.getHeight() > target.getY();
        int startX;
        int startY;
        int endX;
        int endY;
        if (horizontalTarget) {
            // The arrow leaves the source edge facing the target and stops 6 pixels short of the
            // target's facing edge; the start height follows targetY + 10 but stays 18 pixels
            // inside the source, and on a source shorter than 36 the lower bound source.getY() +
            // 18 wins.
            boolean right = sourceX > targetX;
            startX = right ? source.getX() : source.getX() + source.getWidth();
            startY = Math.max(
                    source.getY() + 18,
                    Math.min(
                            targetY + 10,
                            source.getY() + source.getHeight() - 18));
            endX = right
                    ? target.getX() + target.getWidth() + 6
                    : target.getX() - 6;
            endY = targetY;
        } else {
            boolean lift = sourceY > targetY;
            // Start x follows the target centre plus 14 within a 20-pixel margin of the source;
            // end x aims 14 left of the start, kept 6 inside the target.
            startX = Math.max(
                    source.getX() + 20,
                    Math.min(targetX + 14, source.getX() + source.getWidth() - 20));
            startY = lift ? source.getY() : source.getY() + source.getHeight();
            endX = Math.max(
                    target.getX() + 6,
                    Math.min(startX - 14, target.getX() + target.getWidth() - 6));
            endY = lift ? target.getY() + target.getHeight() + 6 : target.getY() - 6;
        }
        // Doubled into mask units; arrows longer than 260 units (130 GUI pixels) are skipped
        // entirely.
        int dx = (endX - startX) * 2;
        int dy = (endY - startY) * 2;
        if (Math.hypot(dx, dy) > 260D) {
            return;
        }
        if (dx != arrowDx || dy != arrowDy) {
            arrowDx = dx;
            arrowDy = dy;
            buildArrow(dx, dy);
        }
        // arrowLeft and arrowTop are halved back to GUI units, so the mask origin may sit on a
        // half pixel.
        draw(
                graphics,
                arrow,
                startX + arrowLeft / 2F,
                startY + arrowTop / 2F,
                alpha(indigo, (int) (200F * alpha)));
    }

    /**
     * Builds a quadratic Bézier from (0, 0) to (dx, dy) whose control point is the midpoint pushed
     * sideways along (−dy, dx) by bend: dx = 100, dy = 0 gives bend 12 and control (50, 12), so a
     * rightward arrow bows toward positive y. The curve becomes 20 straight segments, and two
     * 9-unit head strokes splay ±0.55 rad around the end tangent, which for a quadratic runs from
     * the control point to the end.
     */
    private void buildArrow(int dx, int dy) {
        // The floor of 1 keeps the division defined when start and end coincide.
        double length = Math.max(1D, Math.hypot(dx, dy));
        double bend = Math.min(12D, length * .18D);
        double controlX = dx / 2D - dy / length * bend;
        double controlY = dy / 2D + dx / length * bend;
        List<double[]> segments = new ArrayList<>();
        double previousX = 0D;
        double previousY = 0D;
        for (int index = 1; index <= 20; index++) {
            double t = index / 20D;
            double pointX = 2D * (1D - t) * t * controlX + t * t * dx;
            double pointY = 2D * (1D - t) * t * controlY + t * t * dy;
            segments.add(new double[]{previousX, previousY, pointX, pointY});
            previousX = pointX;
            previousY = pointY;
        }
        double angle = Math.atan2(dy - controlY, dx - controlX);
        for (double offset : new double[]{-.55D, .55D}) {
            segments.add(new double[]{
                    dx,
                    dy,
                    dx - Math.cos(angle + offset) * 9D,
                    dy - Math.sin(angle + offset) * 9D});
        }
        // The curve stays inside the triangle of its endpoints and control point, so that box plus
        // a 12-unit margin also holds the 9-unit head strokes and the 1.75 stroke radius; dx =
        // 100, dy = 0 gives left −12, top −12 and a 124x36 mask.
        arrowLeft = (int) Math.floor(Math.min(Math.min(0D, dx), controlX)) - 12;
        arrowTop = (int) Math.floor(Math.min(Math.min(0D, dy), controlY)) - 12;
        int maskWidth = (int) Math.ceil(Math.max(Math.max(0D, dx), controlX))
                - arrowLeft + 12;
        int maskHeight = (int) Math.ceil(Math.max(Math.max(0D, dy), controlY))
                - arrowTop + 12;
        arrow = mask(maskWidth, maskHeight, (x, y) -> {
            double sampleX = x + arrowLeft;
            double sampleY = y + arrowTop;
            double shortest = Double.POSITIVE_INFINITY;
            for (double[] segment : segments) {
                double segmentX = segment[2] - segment[0];
                double segmentY = segment[3] - segment[1];
                // The .01 floor avoids dividing by zero on a zero-length segment, which then
                // measures plain distance to its single point.
                double t = Math.max(0D, Math.min(1D,
                        ((sampleX - segment[0]) * segmentX
                                + (sampleY - segment[1]) * segmentY)
                        / Math.max(.01D,
                        segmentX * segmentX + segmentY * segmentY)));
                shortest = Math.min(shortest, Math.hypot(
                        sampleX - segment[0] - segmentX * t,
                        sampleY - segment[1] - segmentY * t));
            }
            // Full coverage within 0.75 units of the nearest segment, fading to zero at 1.75.
            return coverage(1.75D - shortest);
        });
    }

    /**
     * Translates before scaling so x and y stay in GUI units, then draws at double size and radius
     * so the corner steps fall on half pixels.
     */
    static void box(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            int radius,
            int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0F);
        graphics.pose().scale(.5F, .5F, 1F);
        DesignerGlyphs.rounded(
                graphics,
                0,
                0,
                width * 2,
                height * 2,
                radius * 2,
                color);
        graphics.pose().popPose();
    }

    private static int alpha(int color, int alpha) {
        // Clamps the new alpha to 0..255 and replaces only the top byte, keeping the RGB of color.
        return Math.max(0, Math.min(255, alpha)) << 24 | (color & 0xFFFFFF);
    }

    private static int coverage(double alpha) {
        // Maps 0..1 to 0..255, clamping out-of-range values.
        return (int) (Math.max(0D, Math.min(1D, alpha)) * 255D);
    }

    /**
     * Run-length encodes a width x height coverage field into horizontal spans, sampling at pixel
     * centres; the extra column at x == width reads as 0 so every row's last run is closed, and
     * zero-coverage runs are never stored.
     */
    private static List<Span> mask(
            int width,
            int height,
            Coverage coverage) {
        List<Span> spans = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            int start = 0;
            int current = 0;
            for (int x = 0; x <= width; x++) {
                int next = x == width ? 0 : coverage.at(x + .5D, y + .5D);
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
        return List.copyOf(spans);
    }

    private static void draw(
            GuiGraphics graphics,
            List<Span> spans,
            float x,
            float y,
            int color) {
        // The float translate lets a mask start on a half GUI pixel; each span's coverage scales
        // the colour's own alpha.
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0F);
        graphics.pose().scale(.5F, .5F, 1F);
        for (Span span : spans) {
            graphics.fill(
                    span.x,
                    span.y,
                    span.end,
                    span.y + 1,
                    alpha(color, (color >>> 24) * span.alpha / 255));
        }
        graphics.pose().popPose();
    }

    private interface Coverage {
        /**
         * Coverage 0..255 for a sample point in mask pixel coordinates.
         */
        int at(double x, double y);
    }

    /**
     * Run on row y from x up to but not including end.
     */
    private record Span(int x, int y, int end, int alpha) {
    }
}
