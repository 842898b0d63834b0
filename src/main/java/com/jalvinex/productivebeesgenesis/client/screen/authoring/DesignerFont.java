package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

final class DesignerFont extends Font {
    /**
     * When set, plain strings are laid out with DesignerTextLayout.plain rather than source, and
     * the flag is also passed on to face selection.
     */
    private final boolean code;
    private final float size;
    private final DesignerTextSplitter splitter;

    /**
     * The splitter gets this instance, so it must be built after code and size are assigned,
     * because it can read them back.
     */
    DesignerFont(boolean code, float size) {
        super(location -> {
            throw new IllegalStateException("Editor font must use its own layout and renderer");
        }, false);
        this.code = code;
        this.size = size;
        splitter = new DesignerTextSplitter(this);
    }

    boolean code() {
        return code;
    }

    float size() {
        return size;
    }

    /**
     * Baseline offset within a line, which grows by 0.8 per unit of size above 8; for example,
     * size 8 gives 7.25 and size 13 gives 7.25 + 5 × 0.8 = 11.25.
     */
    float baseline() {
        return 7.25F + Math.max(0F, size - 8F) * 0.8F;
    }

    java.awt.Font face(String text, int fontStyle, int weight, Style style) {
        return DesignerFonts.face(text, fontStyle, weight, style, code, size);
    }

    /**
     * Code fonts use plain layout for raw strings; other fonts use source layout.
     */
    DesignerTextLayout layout(String text, Style style) {
        return DesignerFonts.layout(this, code ? DesignerTextLayout.plain(text, style)
                : DesignerTextLayout.source(text, style));
    }

    /**
     * Always uses plain layout, whatever the code flag is.
     */
    DesignerTextLayout plainLayout(String text, Style style) {
        return DesignerFonts.layout(this, DesignerTextLayout.plain(text, style));
    }

    DesignerTextLayout layout(FormattedText text, Style style) {
        return DesignerFonts.layout(this, DesignerTextLayout.source(text, style));
    }

    DesignerTextLayout layout(FormattedCharSequence sequence) {
        return DesignerFonts.layout(this, DesignerTextLayout.source(sequence));
    }

    @Override
    public int width(String text) {
        // The splitter measures in fractional units, and rounding up means a box sized from this
        // value never clips the text; 10.2 becomes 11.
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    @Override
    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    @Override
    public int width(FormattedCharSequence sequence) {
        return (int) Math.ceil(splitter.stringWidth(sequence));
    }

    @Override
    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    /**
     * With fromEnd set, it keeps the trailing part that fits rather than the leading part.
     */
    public String plainSubstrByWidth(String text, int maxWidth, boolean fromEnd) {
        return fromEnd ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY)
                : plainSubstrByWidth(text, maxWidth);
    }

    @Override
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        return splitter.headByWidth(text, maxWidth, Style.EMPTY);
    }

    public int wordWrapHeight(String text, int maxWidth) {
        // Height is the line count times a fixed 9-unit line pitch, so three wrapped lines give 27
        // whatever the size.
        return splitter.splitLines(FormattedText.of(text), maxWidth, Style.EMPTY).size() * 9;
    }

    public int wordWrapHeight(FormattedText text, int maxWidth) {
        return splitter.splitLines(text, maxWidth, Style.EMPTY).size() * 9;
    }

    @Override
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Each wrapped line is a layout that is turned back into a char sequence for callers that
        // expect vanilla output.
        return splitter.splitLines(text, maxWidth, Style.EMPTY).stream()
                .map(DesignerTextLayout::sequence)
                .toList();
    }

    @Override
    public DesignerTextSplitter getSplitter() {
        return splitter;
    }

    /**
     * Returns the text unchanged, so no bidirectional reordering is done.
     */
    public String bidirectionalShaping(String text) {
        return text;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow,
                           Matrix4f matrix4f, MultiBufferSource source, DisplayMode mode,
                           int background, int light) {
        // The drop shadow and background colour go through to DesignerFonts.draw, whose return
        // value is passed back.
        return DesignerFonts.draw(layout(text, Style.EMPTY), x, y, color, dropShadow, matrix4f, source, background);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow,
                           Matrix4f matrix4f, MultiBufferSource source, DisplayMode mode,
                           int background, int light, boolean bidirectional) {
        return drawInBatch(text, x, y, color, dropShadow, matrix4f, source, mode, background, light);
    }

    public int drawInBatch(Component component, float x, float y, int color, boolean dropShadow,
                           Matrix4f matrix4f, MultiBufferSource source, DisplayMode mode,
                           int background, int light) {
        return DesignerFonts.draw(layout(component, Style.EMPTY), x, y, color, dropShadow, matrix4f, source, background);
    }

    public int drawInBatch(FormattedCharSequence sequence, float x, float y, int color, boolean dropShadow,
                           Matrix4f matrix4f, MultiBufferSource source, DisplayMode mode,
                           int background, int light) {
        return DesignerFonts.draw(layout(sequence), x, y, color, dropShadow, matrix4f, source, background);
    }

    public void drawInBatch8xOutline(FormattedCharSequence sequence, float x, float y, int color,
                                     int background, Matrix4f matrix4f, MultiBufferSource source, int light) {
        // 布局只构建一次：先在周围八个偏移处绘制描边，再绘制正文。
        DesignerTextLayout layout = layout(sequence);
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dy == 0) {
                    continue;
                }
                DesignerFonts.draw(layout, x + dx * 0.5F, y + dy * 0.5F,
                        background, false, matrix4f, source, 0);
            }
        }
        DesignerFonts.draw(layout, x, y, color, false, matrix4f, source, 0);
    }
}
