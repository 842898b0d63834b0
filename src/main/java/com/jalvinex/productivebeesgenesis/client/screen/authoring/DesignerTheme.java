/*
 * Draws the bee designer's themed interface: static helpers paint panels, surfaces, outlines,
 * badges, drop targets, scrollbars and scroll markers from one shared static palette. apply()
 * loads that palette from DesignerPreferences and copies its text, muted and accent colours into
 * DesignerFormScreen's static fields, so it must run before widgets are built or drawn. The nested
 * Button subclasses render themselves through these same helpers and animate hover, press and
 * click with DesignerMotionValue instances advanced once per frame. When DesignerAeSkin is
 * enabled, most paths hand drawing to that skin instead. Input replaces EditBox's text drawing
 * with its own caret, selection anchor and horizontal scroll.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.StringUtil;

import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated, and every
 * drawing method reads the mutable palette field, so results change after apply() runs.
 */
final class DesignerTheme {
    /**
     * Mirrors palette.light() and is written only by apply(); toggle() and the light-only
     * highlight colours in panel(), scrollbar() and the scrollbar grip read it directly instead of
     * asking the palette.
     */
    static boolean light;
    /**
     * Starts as the "light" preset so drawing works before apply() has loaded the user's palette.
     */
    private static DesignerPalette palette = DesignerPalette.preset("light");
    /**
     * Both textures are 16 by 16 images cut into nine slices by texture(): 4-pixel corners and
     * edges around an 8-pixel centre.
     */
    private static final ResourceLocation AE_BUTTON = ResourceLocation.fromNamespaceAndPath(
            "productivebeesgenesis",
            "textures/gui/bee_designer/ae_button.png"
    );
    private static final ResourceLocation AE_INPUT = ResourceLocation.fromNamespaceAndPath(
            "productivebeesgenesis",
            "textures/gui/bee_designer/ae_input.png"
    );

    /**
     * Each constant carries the translation suffix used for an Icon's label and tooltip (via
     * DesignerFormScreen.tr); the glyph itself is drawn by DesignerGlyphs from the constant.
     */
    enum Symbol {
        THEME("toggle_theme"), PIN("window_pin"), SETTINGS("settings"), CLOSE("close_editor"),
        BACK("back"), COPY("copy"), DELETE("delete_bee"), ADD("add"), MINUS("remove"),
        CHECK("valid"), WARNING("error"), REPLACE("drag_replace"), SEARCH("search"),
        UP("output_move_up"), DOWN("output_move_down"), PREVIOUS("previous"), NEXT("next"),
        UNDO("undo"), REDO("redo"), GRIP("output_drag_help"), DOT("status"), REFRESH("refresh");
        private final String label;

        Symbol(String label) {
            this.label = label;
        }

        /**
         * Maps a short button caption (plus, minus, arrows, undo and redo marks, the doubled
         * vertical dots) to the glyph drawn in its place; any other text returns null, and
         * Action.renderWidget then draws the caption as text. Several spellings share one glyph,
         * e.g. "<" and the left arrow both give PREVIOUS.
         */
        static Symbol control(String value) {
            return switch (value) {
                case "+" -> ADD;
                case "\u2212", "-" -> MINUS;
                case "\u00D7" -> CLOSE;
                case "\u2191" -> UP;
                case "\u2193" -> DOWN;
                case "\u2039", "<", "\u2190" -> PREVIOUS;
                case "\u203A", ">", "\u2192" -> NEXT;
                case "\u21B6" -> UNDO;
                case "\u21B7" -> REDO;
                case "\u22EE\u22EE" -> GRIP;
                default -> null;
            };
        }
    }

    private DesignerTheme() {
    }

    static DesignerPalette colors() {
        return palette;
    }

    /**
     * Picks a fill colour from the kind string, then draws either the skin frame or a rounded
     * surface. Unknown kinds, including "button", fall back to the plain button colour. Kinds used
     * elsewhere in this file: panel, card, card_hover, input, slot, button, button_hover.
     */
    static void panel(GuiGraphics g, String kind, int x, int y, int width, int height) {
        int fill = switch (kind) {
            case "panel" -> palette.panel();
            case "card" -> palette.card();
            case "input", "slot" -> palette.input();
            case "button_hover", "card_hover" -> palette.hover();
            // A disabled button is 35% of the way from the panel colour to the button colour, so
            // it sinks toward the background; the same blend is used for inactive Action widgets
            // in renderSurface().
            case "button_disabled" -> DesignerPalette.mix(palette.panel(), palette.button(), 0.35f);
            default -> palette.button();
        };
        // Cards (plain or hovered) get a softer border and no texture overlay; card_hover still
        // counts as a card here even though its fill is the hover colour.
        boolean card = kind.equals("card") || kind.equals("card_hover");
        boolean flatCard = card;
        // Under the skin, a plain card is a flat fill with no frame, while every other kind
        // becomes a skin frame; input and slot ask for the field-style frame. No shadow, radius or
        // texture applies on this path.
        if (DesignerAeSkin.enabled()) {
            if (kind.equals("card")) {
                g.fill(x, y, x + width, y + height, fill);
            } else {
                DesignerAeSkin.frame(g, x, y, width, height, fill, kind.equals("input") || kind.equals("slot"));
            }
            return;
        }
        // Corner radius by kind: panel 10, card 8, anything else 5.
        int radius = kind.equals("panel") ? 10 : (flatCard ? 8 : 5);
        // Shadows go under panels and under cards taller than 24 pixels, so small list cards stay
        // flat.
        if (kind.equals("panel") || (flatCard && height > 24)) {
            DesignerMaterials.shadow(g, x, y, width, height, kind.equals("panel"));
        }
        // The glass material keeps the panel colour but replaces its top byte with 0xE8, making
        // the panel slightly translucent; e.g. 0xFF202830 becomes 0xE8202830.
        if (kind.equals("panel") && DesignerPreferences.text("surface_material").equals("glass")) {
            fill = (fill & 0xFFFFFF) | 0xE8000000;
        }
        // Cards blend only 25% of the border colour into their own fill, giving a faint edge;
        // other kinds use the full border colour.
        DesignerMaterials.surface(g, x, y, width, height, radius, fill,
                !flatCard ? palette.border()
                        : DesignerPalette.mix(fill, palette.border(), 0.25f));
        // A one-pixel highlight line just inside the panel's top edge, inset by the radius so it
        // stays off the rounded corners; it is brighter in the light theme.
        if (kind.equals("panel")) {
            g.fill(x + radius, y + 1, x + width - radius, y + 2,
                    light ? 0x70FFFFFF : 0x183C526F);
        }
        // The texture overlay applies to buttons, inputs and slots only; texture() itself also
        // checks the skin preference and size.
        if (!kind.equals("panel") && !card) {
            texture(g, x, y, width, height, kind.equals("input") || kind.equals("slot"));
        }
    }

    /**
     * Nine-slice blit of the button or input texture over a rectangle. It is drawn only when the
     * "skin" preference is "ae" and both sides are at least 8 pixels, since the four 4-pixel
     * corners alone need 8.
     */
    private static void texture(GuiGraphics g, int x, int y, int width, int height, boolean field) {
        if (!DesignerPreferences.text("skin").equals("ae") || width < 8 || height < 8) {
            return;
        }
        ResourceLocation texture = field ? AE_INPUT : AE_BUTTON;
        // Flushes batched geometry before changing blend state, so fills queued earlier are drawn
        // with the state they were queued under.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Output sizes per slice: for a 40 by 20 rectangle the columns are 4, 32, 4 and the rows
        // 4, 12, 4. The matching source offsets 0, 4, 12 pick the corner, centre and edge regions
        // of the 16-pixel texture.
        int[] outWidth = {4, width - 8, 4};
        int[] outHeight = {4, height - 8, 4};
        int[] sourceX = {0, 4, 12};
        int drawY = y;
        for (int row = 0; row < 3; row++) {
            int drawX = x;
            for (int column = 0; column < 3; column++) {
                // The centre column and row stretch an 8-pixel source region to fill the middle;
                // the outer slices copy 4 pixels unscaled. The source offset array is shared by
                // columns and rows because the texture is square.
                g.blit(texture, drawX, drawY, outWidth[column], outHeight[row], sourceX[column],
                        sourceX[row], column == 1 ? 8 : 4, row == 1 ? 8 : 4, 16, 16);
                drawX += outWidth[column];
            }
            drawY += outHeight[row];
        }
        RenderSystem.disableBlend();
    }

    /**
     * General rounded rectangle with a fixed 5-pixel radius. Under the skin it becomes a non-field
     * frame; otherwise anything under 4 pixels on either side is skipped.
     */
    static void surface(GuiGraphics g, int x, int y, int width, int height, int fill, int border) {
        if (DesignerAeSkin.enabled()) {
            DesignerAeSkin.frame(g, x, y, width, height, fill, false);
            return;
        }
        if (width < 4 || height < 4) {
            return;
        }
        DesignerMaterials.surface(g, x, y, width, height, 5, fill, border);
    }

    /**
     * Chooses the warning glyph for errors and the check glyph otherwise.
     */
    static void statusIcon(GuiGraphics g, int x, int y, boolean error, int color) {
        statusIcon(g, x, y, error ? Symbol.WARNING : Symbol.CHECK, color);
    }

    /**
     * Draws a glyph at three-quarter size; the 4-pixel translate puts its centre in the middle of
     * an 8 by 8 cell whose top-left corner is (x, y).
     */
    static void statusIcon(GuiGraphics g, int x, int y, Symbol symbol, int color) {
        g.pose().pushPose();
        g.pose().translate(x + 4, y + 4, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        DesignerGlyphs.draw(g, symbol, color);
        g.pose().popPose();
    }

    /**
     * Fixed-height (14) pill: faintly tinted surface, glyph at the left, label clipped after it.
     * Error badges use the error colour and warning glyph; others use the accent and a dot.
     */
    static void badge(GuiGraphics g, Component text, int x, int y, int width, boolean error) {
        int accent = error ? palette.error() : palette.accent();
        surface(g, x, y, width, 14, DesignerPalette.mix(palette.card(), accent, 0.06f),
                DesignerPalette.mix(palette.border(), accent, 0.25f));
        statusIcon(g, x + 4, y + 3, error ? Symbol.WARNING : Symbol.DOT, accent);
        Font font = DesignerFonts.body();
        // The label starts 18 pixels in, after the icon, and is clipped to width - 23 so it keeps
        // a few pixels of right padding; e.g. a 100-pixel badge shows at most 77 pixels of text.
        g.drawString(font, font.plainSubstrByWidth(text.getString(), width - 23), x + 18, y + 3,
                palette.text(), false);
    }

    /**
     * Outline for a drop zone during drag. The colour is the accent when the drop is valid and the
     * error colour when not; the tint fill appears only while the pointer is inside.
     */
    static void dropTarget(GuiGraphics g, int x, int y, int width, int height, boolean valid,
                           boolean replace, boolean draggingInside) {
        int accent = valid ? palette.accent() : palette.error();
        // The tint keeps the accent's colour with a low alpha of 0x28, so content under the zone
        // stays visible.
        if (draggingInside) {
            DesignerMaterials.mask(g, x, y, width, height, 5,
                    0x28000000 | (accent & 0xFFFFFF));
        }
        stroke(g, x, y, width, height, accent);
        // The corner glyph is drawn only when the zone is at least 26 by 14, so tiny zones show
        // just the outline. It sits 8 pixels from the right edge, vertically centred, at 65%
        // scale.
        if (width >= 26 && height >= 14) {
            g.pose().pushPose();
            g.pose().translate(x + width - 8, y + height / 2f, 0);
            g.pose().scale(0.65f, 0.65f, 1f);
            Symbol symbol = replace ? Symbol.REPLACE : Symbol.ADD;
            // An invalid drop always shows the warning glyph, whatever replace says.
            if (!valid) {
                symbol = Symbol.WARNING;
            }
            DesignerGlyphs.draw(g, symbol, accent);
            g.pose().popPose();
        }
    }

    /**
     * Selection highlight: selected fill with a border blended 45% toward the accent, the same
     * border Action uses for selected buttons.
     */
    static void selected(GuiGraphics g, int x, int y, int width, int height) {
        surface(g, x, y, width, height, palette.selected(),
                DesignerPalette.mix(palette.border(), palette.accent(), 0.45f));
    }

    /**
     * Error outline blended 60% from border to error, matching the Input border when it is
     * invalid.
     */
    static void errorFrame(GuiGraphics g, int x, int y, int width, int height) {
        stroke(g, x, y, width, height, DesignerPalette.mix(palette.border(), palette.error(), 0.60f));
    }

    /**
     * One-pixel outline with cut corners. The four edges stop 2 pixels short of each corner and
     * one diagonal pixel fills each corner, approximating the radius of the rounded surfaces.
     * Rectangles under 5 pixels on a side are skipped because the edges would overlap.
     */
    static void stroke(GuiGraphics g, int x, int y, int width, int height, int color) {
        if (width < 5 || height < 5) {
            return;
        }
        // E.g. for x = 0 and width 10, the top edge covers columns 2 to 7 and the corner pixels
        // below sit at columns 1 and 8.
        g.fill(x + 2, y, x + width - 2, y + 1, color);
        g.fill(x + 2, y + height - 1, x + width - 2, y + height, color);
        g.fill(x, y + 2, x + 1, y + height - 2, color);
        g.fill(x + width - 1, y + 2, x + width, y + height - 2, color);
        g.fill(x + 1, y + 1, x + 2, y + 2, color);
        g.fill(x + width - 2, y + 1, x + width - 1, y + 2, color);
        g.fill(x + 1, y + height - 2, x + 2, y + height - 1, color);
        g.fill(x + width - 2, y + height - 2, x + width - 1, y + height - 1, color);
    }

    /**
     * Loads the palette, then pushes its colours into the shared fields that other code reads.
     * Widgets read DesignerFormScreen.FOREGROUND and MUTED when they are built (Input's colour
     * fields do this on creation), so widgets built before this call keep the old colours.
     */
    static void apply() {
        palette = DesignerPreferences.palette();
        light = palette.light();
        DesignerFormScreen.FOREGROUND = palette.text();
        DesignerFormScreen.MUTED = palette.muted();
        DesignerFormScreen.ACCENT = palette.accent();
        DesignerAeSkin.refresh();
    }

    /**
     * Turns GUI-space bounds into scissor bounds by applying the current pose's x and y scale and
     * translation (rotation is ignored). Near edges round down and far edges round up, so the clip
     * never loses a partial pixel; e.g. scale 1.5 and x-translation 10 turn left 4 and right 9
     * into 16 and 24 (23.5 rounded up).
     */
    static void scissor(GuiGraphics g, int left, int top, int right, int bottom) {
        Matrix4f pose = g.pose().last().pose();
        int scissorLeft = (int) Math.floor(left * pose.m00() + pose.m30());
        int scissorTop = (int) Math.floor(top * pose.m11() + pose.m31());
        int scissorRight = (int) Math.ceil(right * pose.m00() + pose.m30());
        int scissorBottom = (int) Math.ceil(bottom * pose.m11() + pose.m31());
        g.enableScissor(scissorLeft, scissorTop, scissorRight, scissorBottom);
    }

    /**
     * Draws the track and thumb; thumbY and thumbHeight are absolute positions supplied by the
     * caller. thumbMoving selects the hover look while the thumb is being dragged.
     */
    static void scrollbar(GuiGraphics g, int x, int y, int width, int height, int thumbY,
                          int thumbHeight, boolean thumbMoving) {
        if (DesignerAeSkin.enabled()) {
            DesignerAeSkin.frame(g, x, y, width, height, palette.input(), true);
            DesignerAeSkin.frame(g, x, thumbY, width, thumbHeight,
                    thumbMoving ? palette.hover() : palette.button(), false);
            return;
        }
        // The track reuses the input look and the thumb reuses the button look, so both follow the
        // theme's materials.
        panel(g, "input", x, y, width, height);
        panel(g, thumbMoving ? "button_hover" : "button", x, thumbY, width, thumbHeight);
        // A solid accent bar inside the thumb, inset 2 pixels horizontally and 3 vertically.
        g.fill(x + 2, thumbY + 3, x + width - 2, thumbY + thumbHeight - 3, DesignerFormScreen.ACCENT);
        // Grip lines appear only on thumbs at least 22 pixels tall: three one-pixel lines at the
        // centre and 2 pixels above and below it.
        if (thumbHeight >= 22) {
            int center = thumbY + thumbHeight / 2;
            for (int offset = -2; offset <= 2; offset += 2) {
                g.fill(x + 2, center + offset, x + width - 2, center + offset + 1,
                        light ? 0xAAFFFFFF : 0xAA263641);
            }
        }
    }

    /**
     * Floating marker at the given origin for auto-scrolling. The arrow matching the sign of
     * direction is drawn in the accent colour; zero leaves both arrows muted.
     */
    static void autoScrollMarker(GuiGraphics g, int originX, int originY, int direction) {
        g.pose().pushPose();
        try {
            // Z 400 lifts the marker above ordinary widget content; the try/finally pops the pose
            // even if drawing throws.
            g.pose().translate(originX, originY, 400f);
            // A 16 by 16 surface with radius 8 draws a circle centred on the origin; its fill and
            // border are given fixed alphas of 0xE6 and 0xB0.
            DesignerMaterials.surface(g, -8, -8, 16, 16, 8,
                    0xE6000000 | (palette.card() & 0xFFFFFF),
                    0xB0000000
                            | (DesignerPalette.mix(palette.card(), palette.border(), 0.65f) & 0xFFFFFF));
            // A small dot marks the exact origin.
            DesignerMaterials.mask(g, -1, -1, 2, 2, 5, palette.muted());
            // Squashes the glyphs (60% wide, 50% tall) and places the up arrow 8 units above
            // centre and the down arrow 8 below. The second translate of 16 is in the
            // already-scaled space.
            g.pose().scale(0.6f, 0.5f, 1f);
            g.pose().translate(0f, -8f, 0f);
            DesignerGlyphs.draw(g, Symbol.UP, direction < 0 ? palette.accent() : palette.muted());
            g.pose().translate(0f, 16f, 0f);
            DesignerGlyphs.draw(g, Symbol.DOWN, direction > 0 ? palette.accent() : palette.muted());
        } finally {
            g.pose().popPose();
        }
    }

    /**
     * Swaps the theme preference for its light or dark partner, saves, and reports save problems
     * on the open designer screen. It does not call apply(); the palette only changes once
     * something reloads it.
     */
    static void toggle() {
        // Named skin themes flip between their paired variants. Any other value, including an
        // unknown one, becomes plain "dark" or "light" depending on whether the current palette is
        // light.
        String next = switch (DesignerPreferences.text("theme")) {
            case "ae_dark" -> "ae_light";
            case "ae_light" -> "ae_dark";
            case "custom_dark" -> "custom_light";
            case "custom_light" -> "custom_dark";
            default -> light ? "dark" : "light";
        };
        DesignerPreferences.set("theme", next);
        // The save callback receives a status message key; the plain success key is ignored, and
        // any other message becomes the status of the open DesignerFormScreen, if there is one.
        DesignerPreferences.save(message -> {
            if (!message.equals("designer.status.preferences_saved")
                    && Minecraft.getInstance().screen instanceof DesignerFormScreen designer) {
                designer.status = message;
            }
        });
    }

    /**
     * Base button of the designer: theme-aware surface, animated hover and press, optional ripple,
     * temporary highlight, and single-glyph captions. The primary, danger and subtle flags change
     * colours and surface style; subclasses often replace renderWidget and use only parts of this.
     */
    static class Action extends Button {
        private boolean primary;
        private boolean danger;
        private boolean subtle;
        protected boolean selected;
        private final DesignerMotionValue hover = new DesignerMotionValue();
        private final DesignerMotionValue press = new DesignerMotionValue();
        /**
         * Clock reading of the last rendered frame; zero means no frame yet, so the first advance
         * uses zero elapsed time instead of a huge jump.
         */
        private long renderedAt;
        /**
         * The pressed look stays on until this clock time; onClick sets it 70 ms ahead.
         */
        private long pressedUntil;
        private long rippleAt;
        private double hotspotX;
        private double hotspotY;
        private long hintUntil;
        private boolean hintError;

        /**
         * Adapts a plain Runnable to Button's press callback, ignoring the button argument.
         */
        Action(int x, int y, int width, Component label, Runnable action) {
            this(x, y, width, label, button -> action.run());
        }

        /**
         * Height is always 20. The tooltip delay comes from the "tooltip_ms" preference, which is
         * read once when the widget is built.
         */
        Action(int x, int y, int width, Component label, OnPress action) {
            super(x, y, width, 20, label, action, DEFAULT_NARRATION);
            setTooltipDelay(Duration.ofMillis((long) DesignerPreferences.number("tooltip_ms")));
            if (label.getContents() instanceof TranslatableContents contents) {
                String key = contents.getKey();
                // Labels whose translation key names a removal, deletion, discard or purge are
                // marked danger automatically, so callers need not call danger(). Literal
                // (non-translatable) labels are never marked here.
                danger = key.startsWith("designer.remove_") || key.equals("designer.confirm_remove")
                        || key.equals("designer.delete_stage")
                        || key.equals("designer.recycle_purge_world")
                        || key.equals("designer.recycle_delete_local")
                        || key.equals("designer.discard_edit_close")
                        || key.equals("designer.recycle_discard_pending")
                        || key.equals("designer.discard_recovery");
            }
            // Adds a tooltip with the full label when the label is wider than the 10 pixels of
            // padding allow, since renderWidget will cut it with an ellipsis.
            if (DesignerFonts.body().width(label) > width - 10) {
                setTooltip(Tooltip.create(label));
            }
        }

        /**
         * primary(), danger() and subtle() return this so they can be chained after the
         * constructor.
         */
        Action primary() {
            this.primary = true;
            return this;
        }

        Action danger() {
            this.danger = true;
            return this;
        }

        Action subtle() {
            subtle = true;
            return this;
        }

        /**
         * Tints the button with the error or accent colour until the given Util.getMillis() time;
         * renderSurface compares against the clock every frame, so no reset is needed.
         */
        void highlight(boolean error, long until) {
            hintError = error;
            hintUntil = until;
        }

        /**
         * Inactive buttons are always muted. A primary button outside the skin gets a colour
         * contrasting with its own accent or error fill, because the fill is that colour.
         * Everything else uses error for danger and plain text otherwise.
         */
        protected int textColor() {
            if (!active) {
                return DesignerTheme.palette.muted();
            }
            if (primary && !DesignerAeSkin.enabled()) {
                return DesignerPalette.contrast(danger ? DesignerTheme.palette.error()
                        : DesignerTheme.palette.accent());
            }
            return danger ? DesignerTheme.palette.error() : DesignerTheme.palette.text();
        }

        /**
         * Records the press window, the ripple start time and the click point relative to the
         * widget before the base class runs the action. The action can then rebuild the screen
         * while these values are already set.
         */
        @Override
        public void onClick(double mouseX, double mouseY) {
            pressedUntil = Util.getMillis() + 70L;
            if (DesignerPreferences.enabled("animations")
                    && !DesignerPreferences.enabled("reduce_motion")) {
                // Starts the press animation right away when animations are on and reduced motion
                // is off, instead of waiting for the next frame's advance.
                press.advance(1.0, 0.012, 0.07, true);
            }
            rippleAt = Util.getMillis();
            hotspotX = mouseX - getX();
            hotspotY = mouseY - getY();
            super.onClick(mouseX, mouseY);
        }

        /**
         * Draws the surface, then either a centred glyph or the caption. renderSurface's return
         * value shifts the text down to follow the subtle press lift.
         */
        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY,
                                    float partial) {
            int textOffset = renderSurface(graphics);
            // Glyphs replace the caption only on narrow buttons (36 pixels or less); a wider
            // button with "+" shows the character as text.
            Symbol icon = Symbol.control(getMessage().getString());
            if (icon != null && width <= 36) {
                graphics.pose().pushPose();
                graphics.pose().translate(getX() + width / 2f, getY() + height / 2f, 0);
                DesignerGlyphs.draw(graphics, icon, textColor());
                graphics.pose().popPose();
                return;
            }
            Font font = DesignerFonts.body();
            String text = getMessage().getString();
            // Captions wider than width - 10 are cut to fit with room for an ellipsis; e.g. at
            // width 80 the text plus "…" is kept within 70 pixels. Math.max keeps the cut width
            // from going negative on very narrow buttons.
            if (font.width(text) > width - 10) {
                text = font.plainSubstrByWidth(text, Math.max(0, width - 10 - font.width("\u2026"))) + "\u2026";
            }
            graphics.drawString(font, text, getX() + (width - font.width(text)) / 2,
                    DesignerFonts.centeredY(font, text, getY(), height) + textOffset,
                    textColor(), false);
        }

        /**
         * Advances the hover and press motions for this frame, works out fill and stroke from the
         * flags, draws by skin or style, and returns the vertical text shift (non-zero only for
         * subtle buttons).
         */
        protected int renderSurface(GuiGraphics g) {
            long now = Util.getMillis();
            // Seconds since the previous frame; Math.max guards against a clock that reads earlier
            // than last time.
            double elapsed = renderedAt == 0 ? 0 : Math.max(0, now - renderedAt) / 1000.0;
            renderedAt = now;
            // Motion is on only when animations are allowed and "motion_feedback" is not "none";
            // the motion values are still advanced when it is off.
            boolean motion = DesignerPreferences.animate()
                    && !DesignerPreferences.text("motion_feedback").equals("none");
            hover.advance(active && isHoveredOrFocused() ? 1 : 0, elapsed,
                    0.18, motion);
            press.advance(now < pressedUntil ? 1 : 0, elapsed,
                    0.18, motion);
            // The press lift scales with "motion_amount" and is capped at 1 (reached at 8). E.g.
            // amount 8 with a full press gives lift 1; a press position of 0.4 rounds to 0.
            float amount = (float) Math.min(1, DesignerPreferences.number("motion_amount") / 8.0);
            int lift = (int) Math.round(press.position() * amount);
            int textShift = 0;
            int accent = danger ? DesignerTheme.palette.error() : DesignerTheme.palette.accent();
            // Base fill: accent for active primary buttons, the selected colour for active
            // selected ones, plain button otherwise. Active danger buttons that are not primary
            // get a 4.5% error tint.
            int fill = primary && active ? accent
                    : selected && active ? DesignerTheme.palette.selected()
                    : DesignerTheme.palette.button();
            if (danger && !primary && active) {
                fill = DesignerPalette.mix(fill, accent, 0.045f);
            }
            // Under the skin, primary buttons keep the ordinary button fill and get an accent
            // stripe instead, drawn after the skin button.
            if (DesignerAeSkin.enabled() && primary) {
                fill = DesignerTheme.palette.button();
            }
            int stroke = primary && active ? accent
                    : selected && active
                    ? DesignerPalette.mix(DesignerTheme.palette.border(), DesignerTheme.palette.accent(), 0.45f)
                    : DesignerTheme.palette.border();
            // Inactive buttons drop every tint for the disabled blend. Active ones blend toward
            // the hover colour (toward the accent if primary) by up to 75% as the hover motion
            // reaches 1.
            if (!active) {
                fill = DesignerPalette.mix(DesignerTheme.palette.panel(),
                        DesignerTheme.palette.button(), 0.35f);
            } else {
                fill = DesignerPalette.mix(fill,
                        primary ? accent : DesignerTheme.palette.hover(),
                        (float) hover.position() * 0.75f);
            }
            // While a highlight is live, the fill is tinted by 10% accent or 7% error and the
            // stroke moves 60% toward the cue colour.
            if (now < hintUntil) {
                int cue = hintError ? DesignerTheme.palette.error()
                        : DesignerTheme.palette.accent();
                fill = DesignerPalette.mix(fill, cue, hintError ? 0.07f : 0.10f);
                stroke = DesignerPalette.mix(stroke, cue, 0.60f);
            }
            if (DesignerAeSkin.enabled()) {
                DesignerAeSkin.button(g, getX(), getY(), width, height, fill,
                        active && isHovered(), isFocused(), now < pressedUntil);
                if (primary && active) {
                    g.fill(getX() + 3, getY() + 3, getX() + 5, getY() + height - 3, accent);
                }
            } else if (subtle && !primary) {
                // Subtle buttons draw no surface at rest, only a hover-coloured mask whose alpha
                // rises to 150 with hover. Their text moves down by at most one pixel while
                // pressed.
                int alpha = active ? (int) Math.round(hover.position() * 150) : 0;
                DesignerMaterials.mask(g, getX(), getY(), width, height,
                        5,
                        (alpha << 24) | (DesignerTheme.palette.hover() & 0xFFFFFF));
                textShift = Math.min(1, lift);
            } else {
                // Regular buttons shrink inward by the lift on every side, so a full press looks
                // one pixel smaller.
                DesignerTheme.surface(g, getX() + lift, getY() + lift, width - lift * 2,
                        height - lift * 2, fill, stroke);
                DesignerTheme.texture(g, getX() + lift, getY() + lift, width - lift * 2,
                        height - lift * 2, false);
            }
            // The ripple runs only for 260 ms after a click, with progress from 0 to 1; e.g. 130
            // ms after the click it is drawn at 0.5 from the stored hotspot.
            if (motion && DesignerPreferences.text("motion_feedback").equals("ripple")
                    && now - rippleAt < 260) {
                DesignerGlyphs.ripple(g, getX(), getY(), width, height, hotspotX, hotspotY,
                        (now - rippleAt) / 260.0, DesignerTheme.palette.accent());
            }
            // Keyboard focus adds an outline 65% of the way toward the accent, drawn after
            // everything else so it stays visible.
            if (isFocused() && active) {
                DesignerTheme.stroke(g, getX(), getY(), width, height,
                        DesignerPalette.mix(stroke, DesignerTheme.palette.accent(), 0.65f));
            }
            return textShift;
        }
    }

    /**
     * Tab-strip entry drawn as text with a hover glow; it draws no surface. The selected tab is
     * shown only by a brighter text colour, and the full label is always available as a tooltip.
     */
    static final class Tab extends Action {
        private final DesignerMotionValue hover = new DesignerMotionValue();
        private long frameAt;

        Tab(int x, int y, int width, Component label, boolean selected, Runnable action) {
            super(x, y, width, label, action);
            this.selected = selected;
            setTooltip(Tooltip.create(label));
        }

        /**
         * Uses its own hover motion (a shorter 0.14 setting) and frame clock rather than Action's,
         * because renderSurface is never called here.
         */
        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            long now = Util.getMillis();
            hover.advance(active && isHoveredOrFocused() ? 1 : 0,
                    frameAt == 0 ? 0 : (now - frameAt) / 1000.0,
                    0.14, DesignerPreferences.animate());
            frameAt = now;
            // The glow appears on unselected tabs once hover passes 0.01, with alpha up to 48;
            // e.g. hover 0.5 gives alpha 24 over the accent colour.
            if (!selected && hover.position() > 0.01) {
                int glow = ((int) (hover.position() * 48) << 24)
                        | (DesignerTheme.palette.accent() & 0xFFFFFF);
                DesignerGlyphs.rounded(g, getX(), getY(), width, height, 5, glow);
            }
            if (isFocused() && active) {
                DesignerTheme.stroke(g, getX(), getY(), width, height,
                        DesignerTheme.palette.accent());
            }
            Font font = DesignerFonts.body();
            String text = font.plainSubstrByWidth(getMessage().getString(), Math.max(0, width - 10));
            // Only the selected active tab uses the text colour; unselected and inactive tabs are
            // both muted.
            int color = !active ? DesignerTheme.palette.muted()
                    : selected ? DesignerTheme.palette.text() : DesignerTheme.palette.muted();
            g.drawString(font, text, getX() + (width - font.width(text)) / 2,
                    DesignerFonts.centeredY(font, text, getY(), height), color, false);
        }
    }

    /**
     * Fixed 22 by 20 glyph button whose caption and tooltip come from the symbol's translation
     * suffix. The glyph shrinks briefly when clicked and brightens on hover; CLOSE and DELETE lean
     * toward the error colour.
     */
    static class Icon extends Action {
        final Symbol symbol;
        private final DesignerMotionValue emphasis = new DesignerMotionValue();
        private final DesignerMotionValue click = new DesignerMotionValue();
        private long lastFrame;
        private long clickedAt;

        Icon(int x, int y, Symbol symbol, Runnable action) {
            super(x, y, 22, DesignerFormScreen.tr(symbol.label), action);
            this.symbol = symbol;
            setTooltip(Tooltip.create(DesignerFormScreen.tr(symbol.label)));
        }

        /**
         * Snaps the click motion to 1 at once and starts a 65 ms pressed window, so the shrink
         * shows on the very next frame.
         */
        @Override
        public void onClick(double mouseX, double mouseY) {
            clickedAt = Util.getMillis();
            click.snap(1);
            super.onClick(mouseX, mouseY);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            long now = Util.getMillis();
            // Elapsed time is computed before the skin branch so lastFrame keeps moving even while
            // the skin is in use.
            double elapsed = lastFrame == 0 ? 0 : (now - lastFrame) / 1000.0;
            lastFrame = now;
            // Under the skin, the skin draws the button and a 16 by 16 icon centred in it; if the
            // skin has no icon for the symbol it returns false and the vector glyph is drawn
            // instead. The motion values are not advanced on this path.
            if (DesignerAeSkin.enabled()) {
                DesignerAeSkin.button(g, getX(), getY(), width, height,
                        DesignerTheme.palette.button(), isHovered(), isFocused(),
                        now - clickedAt < 65L);
                if (!DesignerAeSkin.icon(g, symbol, getX() + (width - 16) / 2,
                        getY() + (height - 16) / 2)) {
                    g.pose().pushPose();
                    g.pose().translate(getX() + width / 2f, getY() + height / 2f, 0);
                    DesignerGlyphs.draw(g, symbol, DesignerTheme.palette.text());
                    g.pose().popPose();
                }
                return;
            }
            emphasis.advance(isHoveredOrFocused() ? 1 : 0, elapsed,
                    0.16, DesignerPreferences.animate());
            click.advance(now - clickedAt < 65L ? 1 : 0, elapsed,
                    0.18, DesignerPreferences.animate());
            float value = (float) emphasis.position();
            int base = selected ? DesignerTheme.palette.selected() : DesignerTheme.palette.panel();
            // Fill moves up to 85% toward hover and stroke up to 55% toward the border as emphasis
            // rises; at rest both equal the base colour, so the icon looks borderless until
            // hovered.
            int fill = DesignerPalette.mix(base, DesignerTheme.palette.hover(), value * 0.85f);
            int stroke = DesignerPalette.mix(base, DesignerTheme.palette.border(), value * 0.55f);
            // CLOSE and DELETE replace the hover fill with an error tint of up to 12%.
            if (symbol == Symbol.CLOSE || symbol == Symbol.DELETE) {
                fill = DesignerPalette.mix(base, DesignerTheme.palette.error(), value * 0.12f);
            }
            // Two nested rounded rectangles: the outer one in the stroke colour, then the fill
            // inset by 1 pixel with radius 4, leaving a one-pixel border.
            DesignerGlyphs.rounded(g, getX(), getY(), width, height, 5, stroke);
            DesignerGlyphs.rounded(g, getX() + 1, getY() + 1, width - 2, height - 2, 4, fill);
            // The selected glyph uses the accent; otherwise it goes from halfway between muted and
            // text at rest to full text colour on hover.
            int icon = selected ? DesignerTheme.palette.accent()
                    : DesignerPalette.mix(DesignerTheme.palette.muted(),
                    DesignerTheme.palette.text(), 0.5f + value * 0.5f);
            if (symbol == Symbol.CLOSE || symbol == Symbol.DELETE) {
                icon = DesignerPalette.mix(icon, DesignerTheme.palette.error(), value * 0.7f);
            }
            float amount = (float) Math.min(1, DesignerPreferences.number("motion_amount") / 8.0);
            // Click shrink is at most 8% at motion_amount 8 or more; e.g. amount 4 with a full
            // click gives scale 0.96.
            float scale = 1f - (float) click.position() * 0.08f * amount;
            g.pose().pushPose();
            g.pose().translate(getX() + width / 2f, getY() + height / 2f, 0);
            g.pose().scale(scale, scale, 1f);
            DesignerGlyphs.draw(g, symbol, icon);
            g.pose().popPose();
        }
    }

    /**
     * Window pin toggle built once per state: the selected flag shows the pinned state, and the
     * caption and tooltip switch to the unpin texts when on.
     */
    static final class Pin extends Icon {
        Pin(int x, int y, boolean on, Runnable action) {
            super(x, y, Symbol.PIN, action);
            this.selected = on;
            setMessage(DesignerFormScreen.tr(on ? "window_unpin" : "window_pin"));
            setTooltip(Tooltip.create(DesignerFormScreen.tr(on ? "window_unpin_help" : "window_pin_help")));
        }
    }

    /**
     * Drag handle shown as a grip glyph. It takes no width parameter and is always 20 by 20; the
     * runnable runs on a click like any Action.
     */
    static final class Grip extends Action {
        Grip(int x, int y, Runnable preview) {
            // The literal caption is the same doubled vertical dots that Symbol.control maps to
            // GRIP, though renderWidget below draws GRIP directly.
            super(x, y, 20, Component.literal("\u22EE\u22EE"), preview);
            setTooltip(Tooltip.create(DesignerFormScreen.tr("output_drag_help")));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            if (isHoveredOrFocused()) {
                DesignerMaterials.mask(g, getX(), getY(), width, height,
                        5, 0x18000000 | (DesignerTheme.palette.accent() & 0xFFFFFF));
            }
            g.pose().pushPose();
            g.pose().translate(getX() + width / 2f, getY() + height / 2f, 0);
            DesignerGlyphs.draw(g, Symbol.GRIP,
                    isHoveredOrFocused() ? DesignerTheme.palette.accent() : DesignerTheme.palette.muted());
            g.pose().popPose();
            if (isFocused()) {
                DesignerTheme.stroke(g, getX(), getY(), width, height,
                        DesignerTheme.palette.accent());
            }
        }
    }

    /**
     * On/off switch with an animated knob. The caption follows the value, and the track colour
     * blends from border to accent as the knob moves.
     */
    static final class Switch extends Action {
        private boolean value;
        private float position;
        private final DesignerMotionValue slide = new DesignerMotionValue();
        private long lastFrame;

        Switch(int x, int y, int width, boolean value, Runnable action) {
            super(x, y, width, DesignerFormScreen.tr(value ? "on" : "off"), action);
            this.value = value;
            // The knob starts exactly at the initial value, so a switch built already on does not
            // slide in on its first frame.
            this.position = value ? 1f : 0f;
            slide.snap(position);
        }

        void value(boolean value) {
            this.value = value;
            setMessage(DesignerFormScreen.tr(this.value ? "on" : "off"));
        }

        /**
         * Flips the value and caption before the base class runs the action, so the handler sees
         * the new caption.
         */
        @Override
        public void onPress() {
            value(!value);
            super.onPress();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            DesignerTheme.panel(g, isHoveredOrFocused() ? "button_hover" : "input",
                    getX(), getY(), width, height);
            long now = Util.getMillis();
            double elapsed = lastFrame == 0 ? 0 : Math.max(0, now - lastFrame) / 1000.0;
            lastFrame = now;
            float target = value ? 1 : 0;
            slide.advance(target, elapsed, 0.2,
                    DesignerPreferences.animate());
            position = (float) slide.position();
            // Settles the knob exactly on its target once within 0.002, avoiding endless sub-pixel
            // drift.
            if (Math.abs(target - position) < 0.002f) {
                position = target;
            }
            // The 26 by 11 track sits 31 pixels from the right edge, leaving 5 pixels of margin;
            // the vertical offset centres a 10-pixel height.
            int x = getX() + width - 31;
            int y = getY() + (height - 10) / 2;
            int track = DesignerPalette.mix(DesignerTheme.palette.border(),
                    DesignerTheme.palette.accent(), position);
            DesignerTheme.surface(g, x, y, 26, 11, track, track);
            g.pose().pushPose();
            // The 8-pixel knob starts 2 pixels into the track and slides 14 pixels, from offset 2
            // to 16, leaving 2 pixels free at the right end (26 - 16 - 8).
            g.pose().translate(position * 14, 0, 0);
            // While sliding, the knob widens by up to 2 pixels in proportion to its speed and is
            // shifted left by half that, so it stretches about its centre.
            int squash = DesignerPreferences.animate()
                    ? (int) Math.min(2, Math.abs(slide.velocity()) * 0.15) : 0;
            DesignerTheme.surface(g, x + 2 - squash / 2, y + 2, 8 + squash, 7,
                    DesignerTheme.palette.light() ? 0xFFFFFFFF : 0xFFE6ECF7,
                    DesignerTheme.palette.light() ? 0xFFE5E9EF : 0xFFCCD6E8);
            g.pose().popPose();
            // The caption is clipped to width - 39 so it never runs into the track on the right.
            String text = DesignerFonts.body()
                    .plainSubstrByWidth(getMessage().getString(), width - 39);
            g.drawString(DesignerFonts.body(), text, getX() + 6,
                    getY() + (height - 8) / 2, DesignerFormScreen.FOREGROUND, false);
        }
    }

    /**
     * Colour-picker button that previews the colour its supplier returns, read again on every
     * frame.
     */
    static final class Swatch extends Action {
        private final Supplier<String> color;

        Swatch(int x, int y, int width, Supplier<String> color, Runnable action) {
            super(x, y, width, DesignerFormScreen.tr("choose_color"), action);
            this.color = color;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            DesignerTheme.panel(g, isHoveredOrFocused() ? "button_hover" : "button",
                    getX(), getY(), width, height);
            String value = color.get();
            // Only a "#" followed by exactly six hex digits is previewed, drawn fully opaque; e.g.
            // "#3A7F2C" fills with 0xFF3A7F2C. Anything else, including short forms or an alpha
            // part, shows a "?" instead.
            if (value.matches("#[0-9a-fA-F]{6}")) {
                g.fill(getX() + 5, getY() + 4, getX() + width - 5, getY() + height - 4,
                        0xFF000000 | Integer.parseInt(value.substring(1), 16));
            } else {
                g.drawString(DesignerFonts.body(), "?", getX() + width / 2 - 2,
                        getY() + 6, 0xFFFF8B83, false);
            }
        }
    }

    /**
     * Numbered step entry: a two-digit one-based number followed by the clipped label. The
     * selected flag marks the current step, and the full label is always a tooltip.
     */
    static final class Step extends Action {
        private final int index;

        Step(int x, int y, int width, int index, boolean active, Component label, Runnable action) {
            super(x, y, width, label, action);
            this.index = index;
            this.selected = active;
            setTooltip(Tooltip.create(label));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            if (selected) {
                DesignerTheme.selected(g, getX(), getY(), width, height);
            } else {
                DesignerTheme.panel(g, isHoveredOrFocused() ? "button_hover" : "card",
                        getX(), getY(), width, height);
            }
            int text = active ? DesignerFormScreen.FOREGROUND : DesignerFormScreen.MUTED;
            Font font = DesignerFonts.body();
            // index is zero-based: index 0 shows "01" and index 11 shows "12". Locale.ROOT keeps
            // the digits ASCII whatever the user's locale.
            g.drawString(font, String.format(Locale.ROOT, "%02d", index + 1), getX() + 9, getY() + 6,
                    selected ? DesignerFormScreen.ACCENT : DesignerFormScreen.MUTED, false);
            g.drawString(font, font.plainSubstrByWidth(getMessage().getString(), width - 35),
                    getX() + 28, getY() + 6, text, false);
        }
    }

    /**
     * Single-line label that cuts overflowing text with an ellipsis and centres it vertically,
     * instead of StringWidget's own drawing.
     */
    static final class InlineText extends StringWidget {
        InlineText(int x, int y, int width, int height, Component text) {
            super(x, y, width, height, text, DesignerFonts.body());
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            Font font = getFont();
            String text = getMessage().getString();
            // The cut leaves room for the ellipsis inside the full width; widths smaller than the
            // ellipsis clip to zero characters.
            if (font.width(text) > width) {
                text = font.plainSubstrByWidth(text, Math.max(0, width - font.width("\u2026"))) + "\u2026";
            }
            g.drawString(font, text, getX(), DesignerFonts.centeredY(font, text, getY(), height),
                    getColor(), false);
        }
    }

    /**
     * Text field that keeps EditBox's editing but draws its own frame, text, selection, suggestion
     * and caret. It tracks the selection anchor and horizontal scroll itself. Cursor moves snap to
     * DesignerTextLayout boundaries, and the character limit is applied by
     * DesignerTextLayout.truncate.
     */
    static final class Input extends EditBox {
        private boolean invalid;
        /**
         * Owner and key identify the logical field this box edits, so a rebuilt screen can match a
         * new box to an old one through sameField().
         */
        private Object fieldOwner;
        private String fieldKey;
        private final Font editorFont;
        /**
         * Selection anchor kept in step with the base highlight position by setHighlightPos, since
         * renderWidget draws the selection from it.
         */
        private int anchor;
        /**
         * Horizontal scroll in pixels; ensureCursorVisible() keeps it between 0 and text width
         * minus visible width.
         */
        private float scrollX;
        private long focusedAt;
        /**
         * Copies of the colours and flags passed to the overridden setters below, because
         * renderWidget draws the text itself and needs them.
         */
        private int editableColor = DesignerFormScreen.FOREGROUND;
        private int disabledColor = DesignerFormScreen.MUTED;
        private boolean editable = true;
        private Component hint;
        private String suggestion;
        private int characterLimit = 32;

        /**
         * bind() ties the box to an owner object and key. sameField() compares owners by identity
         * and keys by equality, and is false whenever this box is unbound.
         */
        void bind(Object owner, String key) {
            fieldOwner = owner;
            fieldKey = key;
        }

        boolean bound() {
            return fieldOwner != null;
        }

        boolean sameField(Input other) {
            return fieldOwner != null && fieldOwner == other.fieldOwner && fieldKey.equals(other.fieldKey);
        }

        /**
         * Captures the cursor, anchor and scroll so they can be reapplied to another box, such as
         * a rebuilt one for the same field.
         */
        State state() {
            return new State(getCursorPosition(), anchor, scrollX);
        }

        /**
         * Clamps the saved cursor and anchor to the current value length, since the text may be
         * shorter than when the state was taken, then keeps the caret inside the view.
         */
        void restore(State state) {
            setCursorPosition(Math.min(getValue().length(), state.cursor()));
            setHighlightPos(Math.min(getValue().length(), state.anchor()));
            scrollX = state.scroll();
            ensureCursorVisible();
        }

        /**
         * Sets the invalid flag and switches the text colour to error or back to normal text; the
         * flag also drives the error frame, the error caret and the narrower visible area.
         */
        void invalid(boolean showInvalid) {
            invalid = showInvalid;
            setTextColor(showInvalid ? DesignerTheme.palette.error() : DesignerTheme.palette.text());
        }

        /**
         * Wraps the caller's responder: calls where the value has not actually changed are
         * dropped, and a real change clears the invalid state before the caller is told. The
         * one-element array holds the last value the lambda saw.
         */
        @Override
        public void setResponder(Consumer<String> responder) {
            String[] previous = {getValue()};
            super.setResponder(value -> {
                String current = getValue();
                if (current.equals(previous[0])) {
                    return;
                }
                previous[0] = current;
                invalid(false);
                responder.accept(current);
            });
        }

        /**
         * Moves the cursor by delta boundary steps from DesignerTextLayout rather than by chars,
         * stepping left for negative delta; select extends the selection.
         */
        public void moveCursor(int delta, boolean select) {
            int cursor = getCursorPosition();
            int[] boundaries = DesignerTextLayout.boundaries(getValue());
            for (int step = 0; step < Math.abs(delta); step++) {
                cursor = DesignerTextLayout.moveBoundary(boundaries, cursor, Integer.signum(delta));
            }
            moveCursorTo(cursor, select);
        }

        /**
         * Deletes up to the position delta boundaries away, then resets the anchor to the cursor
         * when nothing is left selected, so no stale selection is drawn.
         */
        public void deleteChars(int delta) {
            int cursor = getCursorPosition();
            int[] boundaries = DesignerTextLayout.boundaries(getValue());
            for (int step = 0; step < Math.abs(delta); step++) {
                cursor = DesignerTextLayout.moveBoundary(boundaries, cursor, Integer.signum(delta));
            }
            deleteCharsToPos(cursor);
            if (getHighlighted().isEmpty()) {
                anchor = getCursorPosition();
            }
        }

        /**
         * Frameless EditBox placed 2 pixels higher and 9 pixels shorter (at least 9) than the
         * given bounds; renderWidget draws its own frame around it. E.g. height 20 gives an
         * 11-pixel box.
         */
        Input(Font editorFont, int x, int y, int width, int height, Component label) {
            super(editorFont, x, y - 2, width, Math.max(9, height - 9), label);
            this.editorFont = editorFont;
            setBordered(false);
            setTextColor(DesignerFormScreen.FOREGROUND);
            setTextColorUneditable(DesignerFormScreen.MUTED);
            setTextShadow(false);
            // The formatter renders the raw text with an empty style, so value text never picks up
            // formatting.
            setFormatter((text, cursor) -> FormattedCharSequence.forward(text, Style.EMPTY));
        }

        /**
         * Snaps the position to a valid index with floorIndex before storing it as the anchor and
         * passing it on, so the anchor and base highlight always agree.
         */
        @Override
        public void setHighlightPos(int position) {
            anchor = DesignerTextLayout.floorIndex(getValue(), position);
            super.setHighlightPos(anchor);
        }

        @Override
        public void setCursorPosition(int position) {
            super.setCursorPosition(DesignerTextLayout.floorIndex(getValue(), position));
        }

        /**
         * New values are truncated to the character limit before reaching the base class, which
         * starts at 32.
         */
        @Override
        public void setValue(String value) {
            super.setValue(DesignerTextLayout.truncate(value, characterLimit));
        }

        /**
         * Stores the limit used by setValue and insertText. If DesignerTextLayout would cut the
         * current value shorter, the base limit is first set to that shorter length so the base
         * class trims the value the same way. The real limit is then set, and the cursor and
         * anchor are re-snapped.
         */
        @Override
        public void setMaxLength(int maxLength) {
            if (maxLength < 0) {
                throw new IllegalArgumentException("Character limit cannot be negative");
            }
            characterLimit = maxLength;
            int visible = DesignerTextLayout.truncate(getValue(), maxLength).length();
            if (visible < getValue().length()) {
                super.setMaxLength(visible);
            }
            super.setMaxLength(maxLength);
            setCursorPosition(getCursorPosition());
            setHighlightPos(anchor);
        }

        @Override
        public void insertText(String text) {
            // Room left counts the selected text as free, because insertion replaces it; e.g.
            // limit 32, value length 30 and 5 selected give 7. Math.max stops a negative room when
            // the value is already over the limit.
            int remaining = characterLimit - getValue().length() + getHighlighted().length();
            super.insertText(DesignerTextLayout.truncate(
                    StringUtil.filterText(text), Math.max(0, remaining)));
        }

        /**
         * Records focusedAt only when focus is gained, restarting the caret blink so the caret
         * shows at once.
         */
        @Override
        public void setFocused(boolean focused) {
            boolean previous = isFocused();
            super.setFocused(focused);
            if (isFocused() && !previous) {
                focusedAt = Util.getMillis();
            }
        }

        @Override
        public void setTextColor(int color) {
            super.setTextColor(color);
            editableColor = color;
        }

        @Override
        public void setTextColorUneditable(int color) {
            super.setTextColorUneditable(color);
            disabledColor = color;
        }

        @Override
        public void setEditable(boolean editable) {
            super.setEditable(editable);
            this.editable = editable;
        }

        @Override
        public void setHint(Component hint) {
            super.setHint(hint);
            this.hint = hint;
        }

        @Override
        public void setSuggestion(String suggestion) {
            super.setSuggestion(suggestion);
            this.suggestion = suggestion;
        }

        /**
         * Scrolls just enough to bring the caret into view, then clamps the scroll to the text
         * width. E.g. a 100-pixel valid box gives 98 visible; a caret at 150 with scroll 0 moves
         * scroll to 52. Invalid boxes give up 12 pixels for the status icon instead of 2.
         */
        private void ensureCursorVisible() {
            float caret = DesignerFonts.caret(editorFont, getValue(), getCursorPosition());
            float visible = Math.max(1, getWidth() - (invalid ? 12 : 2));
            if (caret < scrollX) {
                scrollX = caret;
            } else if (caret > scrollX + visible) {
                scrollX = caret - visible;
            }
            float maximum = editorFont.getSplitter().stringWidth(
                    DesignerTextLayout.plainSequence(getValue(), Style.EMPTY));
            scrollX = Math.max(0, Math.min(scrollX, Math.max(0, maximum - visible)));
        }

        /**
         * Screen x of a cursor index: caret offset in the text minus the scroll, added to the
         * box's left edge.
         */
        public int getScreenX(int cursor) {
            return getX() + Math.round(
                    DesignerFonts.caret(editorFont, getValue(), cursor) - scrollX);
        }

        /**
         * Keeps the scroll current, then maps the click into text space by adding the scroll and
         * places the cursor there; holding Shift extends the selection.
         */
        @Override
        public void onClick(double mouseX, double mouseY) {
            ensureCursorVisible();
            moveCursorTo(DesignerFonts.hit(editorFont, getValue(),
                            (float) (mouseX - getX() + scrollX)),
                    Screen.hasShiftDown());
            focusedAt = Util.getMillis();
        }

        /**
         * Dragging always extends the selection, and the scroll is updated afterwards so it
         * follows the pointer past either edge.
         */
        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
            moveCursorTo(DesignerFonts.hit(editorFont, getValue(),
                            (float) (mouseX - getX() + scrollX)), true);
            ensureCursorVisible();
        }

        /**
         * Draws the frame (skin or surface plus texture), then inside a scissor the selection,
         * text, hint, suggestion and caret, then the invalid icon outside the clip. The scissor
         * reaches one pixel above and below so the caret is not cut.
         */
        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            if (!isVisible()) {
                return;
            }
            int stroke = invalid
                    ? DesignerPalette.mix(DesignerTheme.palette.border(),
                    DesignerTheme.palette.error(), 0.60f)
                    : isFocused()
                    ? DesignerPalette.mix(DesignerTheme.palette.border(),
                    DesignerTheme.palette.accent(), 0.65f)
                    : DesignerTheme.palette.border();
            int fill = invalid
                    ? DesignerPalette.mix(DesignerTheme.palette.input(),
                    DesignerTheme.palette.error(), 0.04f)
                    : DesignerTheme.palette.input();
            if (DesignerAeSkin.enabled()) {
                DesignerAeSkin.frame(g, getX() - 4, getY() - 3,
                        getWidth() + 8, getHeight() + 5, fill, true);
                if (invalid || isFocused()) {
                    DesignerTheme.stroke(g, getX() - 4, getY() - 3,
                            getWidth() + 8, getHeight() + 5, stroke);
                }
            } else {
                DesignerTheme.surface(g, getX() - 4, getY() - 3,
                        getWidth() + 8, getHeight() + 5, fill, stroke);
                DesignerTheme.texture(g, getX() - 4, getY() - 3,
                        getWidth() + 8, getHeight() + 5, true);
            }
            // The try/finally always turns the scissor off again, even if drawing throws.
            DesignerTheme.scissor(g, getX(), getY() - 1,
                    getX() + getWidth(), getY() + getHeight() + 1);
            try {
                ensureCursorVisible();
                int x = getX() - Math.round(scrollX);
                int foreground = editable ? editableColor : disabledColor;
                // The selection is drawn first, under the text, as the accent at alpha 0x40
                // between the lower and higher of anchor and cursor.
                if (anchor != getCursorPosition()) {
                    DesignerFonts.selection(g, editorFont, getValue(),
                            Math.min(anchor, getCursorPosition()),
                            Math.max(anchor, getCursorPosition()), x, getY(),
                            (DesignerTheme.palette.accent() & 0xFFFFFF) | 0x40000000);
                }
                DesignerFonts.drawPlain(g, editorFont, getValue(), x, getY(), foreground);
                // The hint shows only when the box is empty and unfocused, drawn at the box origin
                // without scrolling.
                if (getValue().isEmpty() && hint != null && !isFocused()) {
                    g.drawString(editorFont, hint, getX(), getY(),
                            DesignerTheme.palette.muted(), false);
                }
                // A suggestion is drawn in muted colour right after the text, and only while the
                // cursor is at the end.
                if (suggestion != null && getCursorPosition() == getValue().length()) {
                    DesignerFonts.drawPlain(g, editorFont, suggestion,
                            x + DesignerFonts.caret(editorFont, getValue(), getValue().length()),
                            getY(), DesignerTheme.palette.muted());
                }
                // Caret blinks in 500 ms halves counted from focusedAt: shown for 0-499 ms, hidden
                // for 500-999, and so on.
                if (isFocused() && (Util.getMillis() - focusedAt) / 500L % 2L == 0L) {
                    int caret = getScreenX(getCursorPosition());
                    g.fill(caret, getY() - 1, caret + 1, getY() + 9,
                            invalid ? DesignerTheme.palette.error()
                                    : DesignerTheme.palette.accent());
                }
            } finally {
                g.disableScissor();
            }
            // The error icon is drawn after the clip ends, 8 pixels in from the right edge, inside
            // the 12 pixels kept free when invalid.
            if (invalid) {
                DesignerTheme.statusIcon(g, getRight() - 8, getY() + 1, true,
                        DesignerTheme.palette.error());
            }
        }

        record State(int cursor, int anchor, float scroll) {
        }
    }

    /**
     * Collapsible group header: bold label on its first wrapped line and a chevron that points
     * right when collapsed and down when expanded. expanded is fixed at build time, so the header
     * is rebuilt to change it.
     */
    static final class GroupHeader extends Action {
        private final boolean expanded;
        private final FormattedCharSequence shownText;

        GroupHeader(int x, int y, int width, Component label, boolean expanded, Runnable action) {
            super(x, y, width, label, action);
            this.expanded = expanded;
            // Wraps the bold label to width - 28 to leave room for the chevron and keeps only the
            // first line; the tooltip still shows the full label.
            List<FormattedCharSequence> wrapped = DesignerFonts.body().split(
                    label.copy().withStyle(style -> style.withBold(true)),
                    Math.max(1, width - 28));
            // An empty wrap result falls back to empty text, so renderWidget always has something
            // to draw.
            shownText = wrapped.isEmpty() ? FormattedCharSequence.EMPTY : wrapped.getFirst();
            setTooltip(Tooltip.create(label));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            if (isHoveredOrFocused()) {
                DesignerMaterials.mask(g, getX() + 3, getY() + 1, width - 6, height - 2,
                        5,
                        0x10000000 | (DesignerTheme.palette.accent() & 0xFFFFFF));
            }
            Font font = DesignerFonts.body();
            g.drawString(font, shownText, getX() + 6,
                    DesignerFonts.centeredY(font, shownText, getY(), height),
                    DesignerTheme.palette.text(), false);
            g.pose().pushPose();
            g.pose().translate(getX() + width - 10, getY() + height / 2f, 0);
            // Rotating the NEXT arrow 90 degrees about its centre turns it from pointing right to
            // pointing down for expanded groups.
            if (expanded) {
                g.pose().mulPose(Axis.ZP.rotationDegrees(90f));
            }
            g.pose().scale(0.65f, 0.65f, 1f);
            DesignerGlyphs.draw(g, Symbol.NEXT, DesignerTheme.palette.muted());
            g.pose().popPose();
            if (isFocused()) {
                DesignerTheme.stroke(g, getX(), getY(), width, height,
                        DesignerTheme.palette.accent());
            }
        }
    }
}
