/*
 * Draws one draft as a list card and provides a small checkbox button, Check; both run a
 * caller-supplied action when clicked. The card shows the draft's egg icon, its name and id cut to
 * fit with an ellipsis, and a status glyph in which a problem outranks pending changes. Selection
 * and hover only tint the card's fill and edge. The card's hit area is narrowed so strips at both
 * ends do not count as the card. Check swaps its label and tooltip between select and unselect
 * whenever its state changes.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;

import java.time.Duration;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class DesignerDraftCard extends Button {
    private final ItemStack icon;
    private final String name;
    private final String id;
    private final boolean pending;
    private final boolean problem;
    private final int selectionIndex;
    private boolean selected;

    DesignerDraftCard(int left, int top, int width, int height, String name, String id, boolean pending,
            boolean problem, boolean selected, Component activate, int selectionIndex, Runnable action) {
        // The message "name · id" is used for narration; the visible text is drawn by
        // renderWidget.
        super(left, top, width, height, Component.literal(name + " · " + id), button -> action.run(),
                DEFAULT_NARRATION);
        // A draft with a problem shows a plain bee spawn egg instead of the egg for its id.
        this.icon = problem ? new ItemStack(Items.BEE_SPAWN_EGG) : BeeDesignerEggs.egg(id);
        this.name = name;
        this.id = id;
        this.pending = pending;
        this.problem = problem;
        this.selected = selected;
        this.selectionIndex = selectionIndex;
        setTooltip(Tooltip.create(activate));
        // The delay comes from the tooltip_ms preference and is read once, when the card is built.
        setTooltipDelay(Duration.ofMillis((long) DesignerPreferences.number("tooltip_ms")));
    }

    String draftId() { return id; }
    int selectionIndex() { return selectionIndex; }
    void selected(boolean value) { selected = value; }
    /**
     * Requiring the narrowed isMouseOver as well keeps clicks consistent with hover, so presses in
     * the excluded strips do not run the action.
     */
    @Override protected boolean clicked(double x, double y) { return super.clicked(x, y) && isMouseOver(x, y); }
    @Override public boolean isMouseOver(double x, double y) {
        // Only x from left+23 up to, but not including, left+width-44 counts. For example, a
        // 200-wide card at x 10 reacts for x 33 through 165.
        return super.isMouseOver(x, y) && x >= getX() + 23 && x < getX() + width - 44;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mx, int my, float delta) {
        DesignerPalette colors = DesignerTheme.colors();
        // Selection blends 55% toward the selected colour, and hover then blends a further 65%
        // toward the hover colour, so both states stay visible together.
        int fill = selected ? DesignerPalette.mix(colors.card(), colors.selected(), 0.55F) : colors.card();
        if (isHoveredOrFocused()) {
            fill = DesignerPalette.mix(fill, colors.hover(), 0.65F);
        }
        int edge = selected ? colors.accent() : DesignerPalette.mix(fill, colors.border(), 0.30F);
        DesignerTheme.surface(graphics, getX(), getY(), width, height, fill, edge);
        Font font = DesignerFonts.body();
        // The 16-pixel item is centred vertically and starts where the hit area begins.
        graphics.renderItem(icon, getX() + 23, getY() + (height - 16) / 2);
        int textX = getX() + 42;
        int state = colors.muted();
        DesignerTheme.Symbol glyph = DesignerTheme.Symbol.CHECK;
        // Problem is checked first, so a draft with a problem shows the warning even when it also
        // has pending changes.
        if (problem) {
            state = colors.error();
            glyph = DesignerTheme.Symbol.WARNING;
        } else if (pending) {
            state = colors.accent();
            glyph = DesignerTheme.Symbol.DOT;
        }
        DesignerTheme.statusIcon(graphics, getX() + width - 54, getY() + 4, glyph, state);
        graphics.drawString(font, fitted(font, name, width - 98), textX, getY() + 3,
                active ? colors.text() : colors.muted(), false);
        graphics.drawString(font, fitted(font, id, width - 88), textX, getY() + height - 12,
                colors.muted(), false);
    }

    private static String fitted(Font font, String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        // The ellipsis width is reserved before cutting: a 60-pixel limit with a 6-pixel ellipsis
        // keeps 54 pixels of text. The minimum of 1 keeps the width positive on very narrow cards.
        return font.plainSubstrByWidth(value, Math.max(1, maxWidth - font.width("…"))) + "…";
    }

    static final class Check extends Button {
        private final String draftId;
        private final String name;
        private boolean selected;

        Check(int left, int top, boolean selected, Component activate, Runnable action) {
            // With an empty draft id, the message and tooltip stay fixed at activate when the
            // state changes.
            this(left, top, selected, activate, action, "", "");
        }

        Check(int left, int top, boolean selected, Component activate, Runnable action,
                String draftId, String name) {
            super(left, top, 20, 20, activate, button -> action.run(), DEFAULT_NARRATION);
            this.selected = selected;
            this.draftId = draftId;
            this.name = name;
            setTooltip(Tooltip.create(activate));
            setTooltipDelay(Duration.ofMillis((long) DesignerPreferences.number("tooltip_ms")));
        }

        String draftId() { return draftId; }

        void selected(boolean value) {
            // An unchanged value returns early, so the message and tooltip are not rebuilt each
            // time callers resync the state.
            if (selected == value) {
                return;
            }
            selected = value;
            if (!draftId.isEmpty()) {
                // When the box is selected, the label offers to unselect the named draft, and the
                // other way round.
                MutableComponent message = Component.translatable(value ? "designer.collection_unselect_named"
                        : "designer.collection_select_named", name);
                setMessage(message);
                setTooltip(Tooltip.create(message));
            }
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mx, int my, float delta) {
            DesignerPalette colors = DesignerTheme.colors();
            int edge = colors.border();
            if (selected) {
                edge = colors.accent();
            } else if (isHoveredOrFocused()) {
                edge = colors.text();
            }
            int fill = selected ? colors.accent() : colors.input();
            // The 14x14 box is inset 3 pixels inside the 20x20 button.
            DesignerTheme.surface(graphics, getX() + 3, getY() + 3, 14, 14, fill, edge);
            if (selected) {
                // Push and pop keep the translate and scale from leaking into later drawing. The
                // check glyph is scaled to 60% about the box centre at +10,+10 and drawn in a
                // colour that contrasts with the accent fill.
                graphics.pose().pushPose();
                graphics.pose().translate(getX() + 10, getY() + 10, 0);
                graphics.pose().scale(0.60F, 0.60F, 1.0F);
                DesignerGlyphs.draw(graphics, DesignerTheme.Symbol.CHECK, DesignerPalette.contrast(fill));
                graphics.pose().popPose();
            }
        }
    }
}
