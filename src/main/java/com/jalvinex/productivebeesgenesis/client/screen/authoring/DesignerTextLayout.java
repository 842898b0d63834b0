/*
 * Lays out one line of styled Minecraft text. The source methods build a Source, which is the text
 * plus style runs. shape() splits the Source into bidi runs, then into grapheme-aligned font face
 * runs, and places each face run with an AWT glyph vector or with per-character fallback advances.
 * The resulting layout keeps glyph positions, cluster spans, a caret x for every char index and
 * prefix sums of logical advances. caret, hit, selection, head and tail answer questions by index
 * or by x from those arrays. slice, sliceSource and sequence turn a Source back into Minecraft
 * text types.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.ibm.icu.text.BreakIterator;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringDecomposer;

final class DesignerTextLayout {
    /**
     * Every glyph vector in shape is laid out with this context: identity transform, antialiasing
     * and fractional metrics on, so glyph positions come back as fractional floats with no extra
     * scaling.
     */
    static final FontRenderContext CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

    final Source source;
    final List<Glyph> glyphs;
    final List<Cluster> clusters;
    final int[] boundaries;
    final float[] carets;
    final float width;
    final float baseline;
    final float size;
    final float inkTop;
    final float inkBottom;
    /**
     * Entry i holds the summed width of all clusters ending at or before char index i, counted in
     * logical order whatever their visual position, so head and tail can measure a logical span by
     * subtraction.
     */
    private final float[] logicalAdvances;
    /**
     * Together with atlasBucket, records which atlas revision and bucket the sprites array was
     * built for; -1 means it was never built.
     */
    private int atlasRevision = -1;
    private int atlasBucket = -1;
    private DesignerGlyphAtlas.Sprite[] sprites;

    private DesignerTextLayout(Source source, List<Glyph> glyphs, List<Cluster> clusters, int[] boundaries, float[] carets,
                               float width, float baseline, float size, float inkTop, float inkBottom) {
        this.source = source;
        this.glyphs = List.copyOf(glyphs);
        this.clusters = List.copyOf(clusters);
        this.boundaries = boundaries;
        this.carets = carets;
        this.width = width;
        this.baseline = baseline;
        this.size = size;
        this.inkTop = inkTop;
        this.inkBottom = inkBottom;
        // Each cluster's width is first added at its end index, and the array is then
        // prefix-summed: clusters [0,1) width 5 and [1,3) width 7 give [0,5,0,7], then [0,5,5,12].
        logicalAdvances = new float[source.text().length() + 1];
        for (Cluster cluster : clusters) logicalAdvances[cluster.end()] += cluster.right() - cluster.left();
        for (int index = 1; index < logicalAdvances.length; index++) logicalAdvances[index] += logicalAdvances[index - 1];
    }

    /**
     * Returns one sprite per glyph, in the same order as glyphs, and rebuilds the array only when
     * it is missing or the atlas revision or bucket has changed. The cached array itself is
     * returned.
     */
    DesignerGlyphAtlas.Sprite[] sprites(DesignerGlyphAtlas atlas, int bucket) {
        if (sprites == null || atlasRevision != atlas.revision() || atlasBucket != bucket) {
            if (sprites == null) sprites = new DesignerGlyphAtlas.Sprite[glyphs.size()];
            for (int index = 0; index < glyphs.size(); index++) {
                Glyph glyph = glyphs.get(index);
                // Fallback glyphs have no face, so their slot stays null.
                sprites[index] = glyph.face() == null ? null : atlas.glyph(glyph, bucket);
            }
            // Upload happens once, after every glyph has been requested, and the revision is read
            // only afterwards, so the cache matches the atlas state after upload.
            atlas.upload();
            atlasRevision = atlas.revision();
            atlasBucket = bucket;
        }
        // Runs on every call, cache hit or not.
        atlas.touch(sprites, bucket);
        return sprites;
    }

    /**
     * StringDecomposer.iterateFormatted resolves formatting codes, so the Source text holds only
     * the code points it emits. Runs are in logical order.
     */
    static Source source(String text, Style style) {
        Builder builder = new Builder();
        StringDecomposer.iterateFormatted(text, style, builder::accept);
        return builder.finish(false);
    }

    static Source source(FormattedText text, Style style) {
        Builder builder = new Builder();
        text.visit((part, string) -> {
            StringDecomposer.iterateFormatted(string, part, builder::accept);
            return Optional.empty();
        }, style);
        return builder.finish(false);
    }

    static Source source(FormattedCharSequence sequence) {
        Builder builder = new Builder();
        sequence.accept(builder::accept);
        // Sequences made by sequence(Source) carry the LogicalSequence marker and are read in
        // logical order. Any other sequence is treated as already visually ordered, so shape skips
        // bidi for it.
        return builder.finish(!(sequence instanceof LogicalSequence));
    }

    /**
     * Takes the string literally as one run, with no formatting-code handling.
     */
    static Source plain(String text, Style style) {
        return new Source(text, List.of(new Run(0, text.length(), style)), false);
    }

    /**
     * Walks the bidi runs in visual order while advancing a pen x, so every glyph, cluster and
     * caret x is measured from the left edge of the line. ascent and descent collect ink extents
     * relative to the baseline.
     */
    static DesignerTextLayout shape(Source source, DesignerFont font) {
        String text = source.text();
        int[] boundaries = boundaries(text);
        float[] carets = new float[text.length() + 1];
        // NaN marks indices that no cluster edge has set yet. The pass after the loop fills them.
        Arrays.fill(carets, Float.NaN);
        List<Glyph> glyphs = new ArrayList<>();
        List<Cluster> clusters = new ArrayList<>();
        float x = 0;
        float ascent = Float.POSITIVE_INFINITY;
        float descent = Float.NEGATIVE_INFINITY;
        char[] chars = text.toCharArray();
        // When the source is already visual, or font.code() is set, the whole text becomes one
        // left-to-right run at level 0.
        boolean useBidi = !source.visualOrder() && !font.code();
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        // Empty text gets no runs at all, so no glyphs or clusters are produced and x stays 0.
        int runCount = text.isEmpty() ? 0 : bidi.getRunCount();
        if (!useBidi && !text.isEmpty()) runCount = 1;
        Object[] order = new Object[runCount];
        byte[] levels = new byte[runCount];
        for (int index = 0; index < runCount; index++) {
            order[index] = index;
            levels[index] = useBidi ? (byte) bidi.getRunLevel(index) : 0;
        }
        // order holds logical run numbers; reorderVisually permutes them so that visual index v
        // yields the logical run to draw v-th.
        if (runCount > 1) Bidi.reorderVisually(levels, 0, order, 0, runCount);
        for (int visual = 0; visual < runCount; visual++) {
            int logicalRun = (int) order[visual];
            int start = useBidi ? bidi.getRunStart(logicalRun) : 0;
            int end = useBidi ? bidi.getRunLimit(logicalRun) : text.length();
            // An odd embedding level means right-to-left.
            boolean rtl = useBidi && (bidi.getRunLevel(logicalRun) & 1) != 0;
            List<FaceRun> faces = faceRuns(source, font, boundaries, start, end);
            // Face runs come back in logical order. In an RTL run the last one is leftmost, so
            // they are reversed before x advances.
            if (rtl) Collections.reverse(faces);
            for (FaceRun faceRun : faces) {
                // faceRuns never merges runs whose face is null, so each fallback run here is a
                // single grapheme and becomes a single cluster.
                if (faceRun.face() == null) {
                    float left = x;
                    for (int cursor = faceRun.start(); cursor < faceRun.end(); ) {
                        int codePoint = text.codePointAt(cursor);
                        cursor += Character.charCount(codePoint);
                        // Format characters and variation selectors take no space
                        if (Character.getType(codePoint) == Character.FORMAT ||
                            codePoint >= 0xFE00 && codePoint <= 0xFE0F ||
                            codePoint >= 0xE0100 && codePoint <= 0xE01EF) continue;
                        float advance = DesignerFonts.fallbackAdvance(codePoint, faceRun.style(), font.size());
                        glyphs.add(new Glyph(null, codePoint, codePoint, x, 0, advance, faceRun.style()));
                        if (!Character.isWhitespace(codePoint)) {
                            // Ink is estimated from the font size: size 8.5 gives glyphSize 1, so
                            // ink spans 7 above the baseline to 1 below it. Whitespace adds
                            // nothing.
                            float glyphSize = font.size() / 8.5f;
                            ascent = Math.min(ascent, -7 * glyphSize);
                            descent = Math.max(descent, glyphSize);
                        }
                        x += advance;
                    }
                    clusters.add(new Cluster(faceRun.start(), faceRun.end(), left, x, rtl));
                    // The run's interior indices stay NaN and are later filled with the start
                    // caret.
                    carets[faceRun.start()] = rtl ? x : left;
                    carets[faceRun.end()] = rtl ? left : x;
                    continue;
                }
                GlyphVector vector = faceRun.face().layoutGlyphVector(CONTEXT, chars, faceRun.start(), faceRun.end(),
                        rtl ? Font.LAYOUT_RIGHT_TO_LEFT : Font.LAYOUT_LEFT_TO_RIGHT);
                Rectangle2D bounds = vector.getVisualBounds();
                if (!bounds.isEmpty()) {
                    ascent = Math.min(ascent, (float) bounds.getMinY());
                    descent = Math.max(descent, (float) bounds.getMaxY());
                }
                int glyphCount = vector.getNumGlyphs();
                TreeMap<Integer, float[]> clusterStarts = new TreeMap<>();
                for (int index = 0; index < glyphCount; index++) {
                    // getGlyphCharIndex is relative to the face run's start. It is clamped to the
                    // run's last char and floored to a grapheme boundary, so every glyph is keyed
                    // to the cluster that contains it.
                    int clusterStart = floorBoundary(boundaries, Math.min(faceRun.end() - 1, faceRun.start() + vector.getGlyphCharIndex(index)));
                    Point2D left = vector.getGlyphPosition(index);
                    Point2D right = vector.getGlyphPosition(index + 1);
                    float minimum = x + (float) Math.min(left.getX(), right.getX());
                    float maximum = x + (float) Math.max(left.getX(), right.getX());
                    // A cluster's span is the union of its glyphs' extents, from each glyph's
                    // position to the next glyph's position, taken min/max so RTL glyph order also
                    // works.
                    float[] span = clusterStarts.computeIfAbsent(clusterStart, ignored -> new float[]{minimum, maximum});
                    span[0] = Math.min(span[0], minimum);
                    span[1] = Math.max(span[1], maximum);
                    // The glyph's codepoint is the first code point of its cluster. Its advance is
                    // its own visual width, not the pen step.
                    glyphs.add(new Glyph(faceRun.face(), vector.getGlyphCode(index), text.codePointAt(clusterStart), x + (float) left.getX(),
                            (float) left.getY(), maximum - minimum, faceRun.style()));
                }
                // TreeMap keys are sorted logically, so each cluster ends where the next cluster
                // starts, and the last one ends at the face run's end.
                for (Map.Entry<Integer, float[]> entry : clusterStarts.entrySet()) {
                    int clusterStart = entry.getKey();
                    Integer nextStart = clusterStarts.higherKey(clusterStart);
                    int clusterEnd = nextStart == null ? faceRun.end() : nextStart;
                    float[] span = entry.getValue();
                    clusters.add(new Cluster(clusterStart, clusterEnd, span[0], span[1], rtl));
                    // In RTL the logical start sits at the right edge. A following cluster's start
                    // caret overwrites the shared index set here as a previous cluster's end.
                    carets[clusterStart] = rtl ? span[1] : span[0];
                    carets[clusterEnd] = rtl ? span[0] : span[1];
                    // Indices inside a multi-char cluster all take the cluster's start caret, so a
                    // caret never lands mid-grapheme.
                    for (int index = clusterStart + 1; index < clusterEnd; index++) carets[index] = carets[clusterStart];
                }
                // The pen moves by the vector's total advance, not by the summed cluster spans.
                x += (float) vector.getGlyphPosition(glyphCount).getX();
            }
        }
        // Any index still NaN copies the caret before it. Index 0 falls back to 0.
        float previous = 0;
        for (int index = 0; index < carets.length; index++) {
            if (Float.isNaN(carets[index])) carets[index] = previous;
            previous = carets[index];
        }
        // With no visible ink, the bounds default to the box from 0 to 8 measured from the top of
        // the line, as the sums below show.
        if (!Float.isFinite(ascent)) {
            ascent = -font.baseline();
            descent = 8 - font.baseline();
        }
        // ascent and descent are baseline-relative, and ascent is negative above it, so adding the
        // baseline gives y from the line top.
        return new DesignerTextLayout(source, glyphs, clusters, boundaries, carets, x, font.baseline(), font.size(),
                font.baseline() + ascent, font.baseline() + descent);
    }

    /**
     * Walks [start, end) one grapheme at a time, asks the font for a face per grapheme, and merges
     * consecutive graphemes with an equal non-null face and equal style into one run.
     */
    private static List<FaceRun> faceRuns(Source source, DesignerFont font, int[] boundaries, int start, int end) {
        List<FaceRun> runs = new ArrayList<>();
        int cursor = start;
        while (cursor < end) {
            // A bidi run limit need not lie on a grapheme boundary, so the step is clamped to end.
            int next = Math.min(end, nextBoundary(boundaries, cursor));
            Style style = styleAt(source, cursor);
            Font face = font.face(source.text(), cursor, next, style);
            if (!runs.isEmpty()) {
                FaceRun previous = runs.getLast();
                if (face != null && face.equals(previous.face()) && previous.style().equals(style) && previous.end() == cursor) {
                    runs.set(runs.size() - 1, new FaceRun(previous.start(), next, face, style));
                    cursor = next;
                    continue;
                }
            }
            runs.add(new FaceRun(cursor, next, face, style));
            cursor = next;
        }
        return runs;
    }

    /**
     * Linear scan. An index outside every run, such as text.length(), gets Style.EMPTY.
     */
    static Style styleAt(Source source, int index) {
        for (Run run : source.runs()) if (index >= run.start() && index < run.end()) return run.style();
        return Style.EMPTY;
    }

    /**
     * ICU grapheme boundaries, ascending and including 0 and text.length(). Empty text gives [0].
     */
    static int[] boundaries(String text) {
        BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT);
        iterator.setText(text);
        List<Integer> result = new ArrayList<>();
        for (int index = iterator.first(); index != BreakIterator.DONE; index = iterator.next()) result.add(index);
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Gives the first boundary above index, clamped to the last boundary. With [0,1,3,4], index 1
     * or 2 gives 3, and index 4 gives 4.
     */
    static int nextBoundary(int[] boundaries, int index) {
        int found = Arrays.binarySearch(boundaries, index);
        return boundaries[Math.min(found >= 0 ? found + 1 : -found - 1, boundaries.length - 1)];
    }

    /**
     * Gives the greatest boundary at or below index, clamped to the first. With [0,1,3,4], index 2
     * gives 1.
     */
    static int floorBoundary(int[] boundaries, int index) {
        int found = Arrays.binarySearch(boundaries, index);
        return boundaries[found >= 0 ? found : Math.max(0, -found - 2)];
    }

    /**
     * Clamps index into the text and snaps it down to a grapheme start. Both ends skip the ICU
     * pass.
     */
    static int floorIndex(String text, int index) {
        int clamped = Math.max(0, Math.min(text.length(), index));
        return clamped == 0 || clamped == text.length() ? clamped : floorBoundary(boundaries(text), clamped);
    }

    /**
     * Cuts to at most length chars without splitting a grapheme.
     */
    static String truncate(String text, int length) {
        return text.length() <= length ? text : text.substring(0, floorIndex(text, length));
    }

    int boundary(int index, int direction) {
        return moveBoundary(boundaries, index, direction);
    }

    /**
     * Clamps index into the boundary range. On a boundary it steps direction boundaries; off a
     * boundary, a negative direction takes the boundary below and any other the one above. With
     * [0,1,3,4], index 2 gives 1 for -1 and 3 for +1. Results clamp to the ends.
     */
    static int moveBoundary(int[] boundaries, int index, int direction) {
        int found = Arrays.binarySearch(boundaries, Math.max(0, Math.min(boundaries[boundaries.length - 1], index)));
        int position = found >= 0 ? found + direction : -found - (direction < 0 ? 2 : 1);
        return boundaries[Math.max(0, Math.min(boundaries.length - 1, position))];
    }

    /**
     * Out-of-range indices clamp to the first or last caret.
     */
    float caret(int index) {
        return carets[Math.max(0, Math.min(carets.length - 1, index))];
    }

    /**
     * Collects the visual spans of non-empty clusters that overlap [start, end), sorted left to
     * right. Spans that touch or overlap within 1e-3 are merged, so mixed-direction text can yield
     * several disjoint ranges.
     */
    List<Selection> selection(int start, int end) {
        List<Selection> result = new ArrayList<>();
        for (Cluster cluster : clusters) {
            if (cluster.start() < end && cluster.end() > start && cluster.right() > cluster.left()) {
                result.add(new Selection(cluster.left(), cluster.right()));
            }
        }
        result.sort(Comparator.comparingDouble(Selection::left));
        List<Selection> merged = new ArrayList<>();
        for (Selection selection : result) {
            if (!merged.isEmpty() && selection.left() <= merged.getLast().right() + 1e-3f) {
                Selection previous = merged.removeLast();
                merged.add(new Selection(previous.left(), Math.max(previous.right(), selection.right())));
            } else {
                merged.add(selection);
            }
        }
        return merged;
    }

    /**
     * Returns the boundary whose caret is nearest x. The strict comparison keeps the earlier
     * boundary on ties, and empty text gives 0.
     */
    int hit(float x) {
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int boundary : boundaries) {
            float distance = Math.abs(caret(boundary) - x);
            if (distance < bestDistance) {
                best = boundary;
                bestDistance = distance;
            }
        }
        return best;
    }

    int head(float width) {
        return headFrom(0, width);
    }

    /**
     * Returns the furthest boundary at or after offset whose logical width from offset fits width,
     * allowing 1e-3 slack. Advances never decrease, so the first overflow ends the scan. With
     * advances [0,5,5,12], boundaries [0,1,3] and width 6, the result is 1. If nothing fits, the
     * result is offset itself.
     */
    int headFrom(int offset, float width) {
        int first = Arrays.binarySearch(boundaries, offset);
        int start = first >= 0 ? first : -first - 1;
        int result = offset;
        for (int index = start; index < boundaries.length; index++) {
            int boundary = boundaries[index];
            if (logicalAdvances[boundary] - logicalAdvances[offset] > width + 1e-3f) break;
            result = boundary;
        }
        return result;
    }

    /**
     * Scans boundaries from the end and keeps the earliest one whose remaining width, total width
     * minus the advance before it, fits width. The result is text.length() when no boundary fits.
     */
    int tail(float width) {
        int result = source.text().length();
        for (int index = boundaries.length - 1; index >= 0; index--) {
            int boundary = boundaries[index];
            if (this.width - logicalAdvances[boundary] > width + 1e-3f) break;
            result = boundary;
        }
        return result;
    }

    /**
     * Offsets are in source text coordinates. Each run is clipped to [start, end) and keeps its
     * style.
     */
    static FormattedText slice(Source source, int start, int end) {
        List<FormattedText> parts = new ArrayList<>();
        for (Run run : source.runs()) {
            int first = Math.max(start, run.start());
            int last = Math.min(end, run.end());
            if (first < last) parts.add(FormattedText.of(source.text().substring(first, last), run.style()));
        }
        return FormattedText.composite(parts);
    }

    /**
     * Unlike slice, shifts run offsets so the new text starts at 0, and keeps the visualOrder
     * flag.
     */
    static Source sliceSource(Source source, int start, int end) {
        List<Run> runs = new ArrayList<>();
        for (Run run : source.runs()) {
            int first = Math.max(start, run.start());
            int last = Math.min(end, run.end());
            if (first < last) runs.add(new Run(first - start, last - start, run.style()));
        }
        return new Source(source.text().substring(start, end), List.copyOf(runs), source.visualOrder());
    }

    static FormattedCharSequence sequence(FormattedText text) {
        return sequence(source(text, Style.EMPTY));
    }

    static FormattedCharSequence plainSequence(String text, Style style) {
        return sequence(plain(text, style));
    }

    /**
     * Emits each code point with its source index and run style, and stops early when the sink
     * returns false. The cast makes the lambda a LogicalSequence, so source(FormattedCharSequence)
     * later keeps bidi processing for it.
     */
    static FormattedCharSequence sequence(Source source) {
        return (LogicalSequence) sink -> {
            for (Run run : source.runs()) {
                for (int index = run.start(); index < run.end(); ) {
                    int codePoint = source.text().codePointAt(index);
                    if (!sink.accept(index, run.style(), codePoint)) return false;
                    index += Character.charCount(codePoint);
                }
            }
            return true;
        };
    }

    record Source(String text, List<Run> runs, boolean visualOrder) {}
    record Run(int start, int end, Style style) {}
    /**
     * key pairs the face with the glyph code. Fallback glyphs use a null face and their code point
     * as the glyph code. x is the glyph's left pen position from the line start, and y is its
     * vertical offset.
     */
    record Glyph(DesignerGlyphAtlas.Key key, int codepoint, float x, float y, float advance, Style style) {
        Glyph(Font face, int glyph, int codepoint, float x, float y, float advance, Style style) {
            this(new DesignerGlyphAtlas.Key(face, glyph), codepoint, x, y, advance, style);
        }

        Font face() {
            return key.face();
        }
    }
    /**
     * A char range [start, end) with its visual span from left to right.
     */
    record Cluster(int start, int end, float left, float right, boolean rtl) {}
    record Selection(float left, float right) {}
    private record FaceRun(int start, int end, Font face, Style style) {}

    private static final class Builder {
        private final StringBuilder text = new StringBuilder();
        private final List<Run> runs = new ArrayList<>();

        /**
         * The sink's index argument is ignored: run offsets come from the builder's own text. A
         * code point with the same style as the last run extends that run. Returning true never
         * stops iteration.
         */
        private boolean accept(int index, Style style, int codePoint) {
            int start = text.length();
            text.appendCodePoint(codePoint);
            if (!runs.isEmpty() && runs.getLast().style().equals(style)) {
                Run previous = runs.removeLast();
                runs.add(new Run(previous.start(), text.length(), style));
            } else {
                runs.add(new Run(start, text.length(), style));
            }
            return true;
        }

        private Source finish(boolean visualOrder) {
            return new Source(text.toString(), List.copyOf(runs), visualOrder);
        }
    }

    /**
     * Marker telling source(FormattedCharSequence) that a sequence is in logical order.
     */
    private interface LogicalSequence extends FormattedCharSequence {}
}
