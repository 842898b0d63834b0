/*
 * Draws one 20-pixel catalog row for a bee, showing its spawn egg, its clipped name and a tooltip
 * with the name and id. Chained setters reshape the row after construction: origin and detail
 * raise it to 34 pixels for a second text line and rebuild the tooltip, and actionSpace takes a
 * strip at the right edge out of the hit area. The selected and selectionMode setters drive an
 * eased highlight and a check box. renderWidget paints the card, the selection tint, the pending
 * mask, the egg slot, the name, the check box and then the detail or origin line, in that order.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class DesignerBeeButton extends Button {
    private final ItemStack icon;
    private final String id;
    private final Component name;
    /**
     * Marks unapplied changes: it adds a tooltip line, a translucent accent mask and a dot, and
     * reserves 8 more pixels of name width.
     */
    private final boolean pending;
    private String origin = "";
    private Component detail;
    private boolean edited;
    private boolean deleted;
    /**
     * Pixels at the right edge that are excluded from hover and click; 0 means the whole button is
     * the hit area.
     */
    private int actionSpace;
    private boolean selected;
    private int catalogIndex = -1;
    private boolean selectionMode;
    private final DesignerMotionValue selectionFeedback = new DesignerMotionValue();
    /**
     * Milliseconds of the last render, or 0 before the first one, which makes selected() snap
     * instead of animate.
     */
    private long selectionFrame;
    DesignerBeeButton(int x, int y, int width, String id, Runnable action) {
        this(x, y, width, id, null, false, action);
    }

    DesignerBeeButton(int x, int y, int width, String id, Component name, boolean pending, Runnable action) {
        super(x, y, width, 20, Component.empty(), button -> action.run(), DEFAULT_NARRATION);
        this.id = id;
        this.icon = BeeDesignerEggs.egg(id);
        this.name = name == null ? BeeDesignerClient.beeName(id) : name;
        this.pending = pending;
        // renderWidget draws its own text and never this message, which serves the default
        // narration.
        setMessage(this.name.copy().append(" \u00b7 " + id));
        Component tip = this.name.copy().append("\n" + id);
        if (pending) tip = tip.copy().append("\n").append(DesignerFormScreen.tr("unapplied_changes"));
        setTooltip(Tooltip.create(tip));
    }

    /**
     * Rebuilds the tooltip as name, id, translated origin, cause (skipped when blank), then the
     * edited, pending and delete-pending lines in that order; cause must not be null because
     * isBlank is called on it.
     */
    DesignerBeeButton origin(String originKey, boolean edited, boolean deleted, String cause) {
        this.origin = originKey;
        this.edited = edited;
        this.deleted = deleted;
        // 34 pixels leaves room for the second text row, which is drawn at y + 22.
        setHeight(34);
        MutableComponent tip = name.copy().append("\n" + id).append("\n").append(DesignerFormScreen.tr("origin." + originKey));
        if (!cause.isBlank()) tip.append("\n" + cause);
        if (edited) {
            tip.append("\n").append(DesignerFormScreen.tr("origin.edited"));
        }
        if (pending) tip.append("\n").append(DesignerFormScreen.tr("unapplied_changes"));
        if (deleted) tip.append("\n").append(DesignerFormScreen.tr("delete_pending"));
        setTooltip(Tooltip.create(tip));
        return this;
    }

    DesignerBeeButton actionSpace(int width) {
        actionSpace = width;
        return this;
    }

    /**
     * A detail takes precedence over the origin line when rendering, and its tooltip leaves out
     * the origin and pending lines.
     */
    DesignerBeeButton detail(Component value) {
        detail = value;
        setHeight(34);
        setTooltip(Tooltip.create(name.copy().append("\n" + id).append("\n").append(value)));
        return this;
    }

    DesignerBeeButton fitted() {
        var font = DesignerFonts.body();
        // The width is the name width plus 38, clamped to 104–260 and never wider than the current
        // width; a 50-pixel name gives 88, raised to 104, and on a 90-wide button the result stays
        // 90.
        setWidth(Math.min(getWidth(), Math.max(104, Math.min(260, font.width(name) + 38))));
        return this;
    }

    DesignerBeeButton selected(boolean value) {
        selected = value;
        // Only before the first render does the highlight jump to its end state; after that,
        // renderWidget eases it toward the new target.
        if (selectionFrame == 0) selectionFeedback.snap(value ? 1.0 : 0.0);
        return this;
    }

    DesignerBeeButton selectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    DesignerBeeButton catalogIndex(int index) {
        catalogIndex = index;
        return this;
    }

    int catalogIndex() {
        return catalogIndex;
    }

    String beeId() {
        return id;
    }

    @Override
    protected boolean clicked(double mouseX, double mouseY) {
        // Also requiring isMouseOver keeps clicks in the action strip from pressing this button.
        return super.clicked(mouseX, mouseY) && isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        // With x 10, width 200 and actionSpace 40, hits stop at mouseX 170.
        return super.isMouseOver(mouseX, mouseY) && mouseX < getX() + width - actionSpace;
    }

    @Override
    protected void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        DesignerTheme.panel(gfx, isHoveredOrFocused() ? "card_hover" : "card", getX(), getY(), width, height);
        long now = Util.getMillis();
        // The target is 1 when selected and 0 otherwise, and the elapsed time is the seconds since
        // the previous frame, or 0 on the first frame.
        selectionFeedback.advance(selected ? 1.0 : 0.0,
                selectionFrame == 0 ? 0.0 : (now - selectionFrame) / 1000.0,
                0.12, DesignerPreferences.animate() && DesignerPreferences.enabled("motion_selection"));
        selectionFrame = now;
        // Below 0.01 the tint is skipped, so a deselected row shows only the base panel.
        if (selectionFeedback.position() > 0.01) {
            // The blend weights grow with the eased position, reaching 0.55 for the fill and 0.6
            // for the outline at full selection.
            int fill = DesignerPalette.mix(DesignerTheme.colors().card(), DesignerTheme.colors().selected(),
                    (float) selectionFeedback.position() * 0.55f);
            int outline = DesignerPalette.mix(DesignerTheme.colors().border(), DesignerTheme.colors().accent(),
                    (float) selectionFeedback.position() * 0.6f);
            if (DesignerAeSkin.enabled()) {
                DesignerTheme.surface(gfx, getX(), getY(), width, height, fill, outline);
            } else {
                DesignerMaterials.surface(gfx, getX(), getY(), width, height, 8, fill, outline);
            }
        }
        if (pending) {
            // Keeps the accent's RGB and replaces its alpha with 0x18, giving a faint overlay.
            var mask = DesignerTheme.colors().accent() & 0x00ffffff | 0x18000000;
            if (DesignerAeSkin.enabled()) gfx.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, mask);
            else DesignerMaterials.mask(gfx, getX(), getY(), width, height, 8, mask);
            // The dot shares the right edge with the action strip and the check box, so it is
            // drawn only when neither is present.
            if (actionSpace == 0 && !selectionMode) {
                DesignerTheme.statusIcon(gfx, getX() + width - 12, getY() + 7,
                        DesignerTheme.Symbol.DOT, DesignerTheme.colors().accent());
            }
        }
        DesignerTheme.panel(gfx, "slot", getX() + 1, getY() + 1, 18, 18);
        gfx.renderItem(icon, getX() + 2, getY() + 2);
        Font font = DesignerFonts.body();
        // Pixels reserved beside the name: 30 for the egg and margins, 8 for the pending dot, the
        // action strip, and 16 for the check box; at width 200, pending and in selection mode, 146
        // pixels remain, and the name never gets less than 10.
        int space = 30 + (pending ? 8 : 0) + actionSpace + (selectionMode ? 16 : 0);
        String visible = font.plainSubstrByWidth(name.getString(), Math.max(10, width - space));
        gfx.drawString(font, visible, getX() + 24, getY() + 6, DesignerFormScreen.FOREGROUND, false);
        if (selectionMode) {
            // The 12-pixel check box sits 20 pixels in from the right edge and 5 down.
            int boxX = getX() + width - 20;
            int boxY = getY() + 5;
            int border = selected ? DesignerTheme.colors().accent() : DesignerTheme.colors().border();
            int fill = selected ? border : DesignerTheme.colors().input();
            if (DesignerAeSkin.enabled()) {
                gfx.fill(boxX, boxY, boxX + 12, boxY + 12, border);
                gfx.fill(boxX + 1, boxY + 1, boxX + 11, boxY + 11, fill);
            } else {
                DesignerGuideOverlay.box(gfx, boxX, boxY, 12, 12, 3, border);
                DesignerGuideOverlay.box(gfx, boxX + 1, boxY + 1, 10, 10, 2, fill);
            }
            if (selected) {
                gfx.pose().pushPose();
                // Moves the origin to the box centre and scales by 0.75 for the check glyph; the
                // push and pop restore the pose for the draws that follow.
                gfx.pose().translate(boxX + 6, boxY + 6, 0);
                gfx.pose().scale(0.75f, 0.75f, 1f);
                DesignerGlyphs.draw(gfx, DesignerTheme.Symbol.CHECK, DesignerPalette.contrast(border));
                gfx.pose().popPose();
            }
        }
        // The detail wins over the origin, and on the origin line delete-pending is shown in place
        // of edited.
        if (detail != null) {
            var visibleDetail = font.plainSubstrByWidth(detail.getString(), width - 12);
            gfx.drawString(font, visibleDetail, getX() + 6, getY() + 22,
                    DesignerTheme.colors().muted(), false);
        } else if (!origin.isBlank()) {
            Component value = DesignerFormScreen.tr("origin." + origin);
            if (deleted) value = value.copy().append(" \u00b7 ").append(DesignerFormScreen.tr("delete_pending"));
            else if (edited) value = value.copy().append(" \u00b7 ").append(DesignerFormScreen.tr("origin.edited"));
            // Clipping to width − 12 keeps a 6-pixel margin on each side of the row, which starts
            // at x + 6.
            var visibleOrigin = font.plainSubstrByWidth(value.getString(), width - 12);
            gfx.drawString(font, visibleOrigin, getX() + 6, getY() + 22, DesignerTheme.colors().muted(), false);
        }
    }
}
