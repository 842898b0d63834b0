/*
 * Runs a step-by-step coach over the bee designer, where each step is tied by index to a designer
 * page, a location to focus and a widget label to highlight. start finds the root designer by
 * walking editor parents, then move switches the page and focus for a step. Each frame, render
 * locates the highlighted widget and places a floating card beside it, or falls back to a compact
 * strip at the top. render also records the card and button row that click and key use for hit
 * testing. Steps beyond the first page wait until an ordinary bee is being edited, which tick
 * polls for, and finish detaches the tutorial and stores that it was seen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

final class DesignerTutorialScreen {
    /**
     * STEPS, PAGES, LOCATIONS and BUTTONS are parallel arrays indexed by step. PAGES gives the
     * designer page, LOCATIONS the location to focus and BUTTONS the translated label of the
     * widget to point at; an empty string means none.
     */
    private static final String[] STEPS = {"workspace", "migration", "select", "appearance", "attributes", "jei", "acquisition", "outputs", "review", "portable", "files", "deliver"};
    private static final int[] PAGES = {0, 0, 0, 1, 2, 2, 3, 4, 5, 5, 5, 5};
    private static final String[] LOCATIONS = {"", "", "", "names/zh_cn", "definition/flower_section", "definition/flower_value", "machine_recipes", "production_nodes", "review_check_action", "review_portable", "generated_files", "review_apply"};
    private static final String[] BUTTONS = {"new", "browse_instances", "search", "", "", "", "machine_add", "add_production", "check_generate", "collection_export", "", "apply"};
    private final BeeDesignerScreen root;
    private final DesignerGuideOverlay overlay = new DesignerGuideOverlay();
    private final DesignerGuideOverlay exportOverlay = new DesignerGuideOverlay();
    private int step;
    /**
     * The last drawn card. Null hides it and makes click pass every mouse event through.
     */
    private Rect2i card;
    private Rect2i target;
    private Rect2i exportTarget;
    /**
     * Top of the three-button row. It is set by whichever render path ran last and read by control
     * and click.
     */
    private int buttonY;
    /**
     * True while a step beyond page 0 waits for an ordinary bee. During that time the card shows
     * the select step and Next is disabled.
     */
    private boolean awaitingBee;
    private long shownAt;
    /**
     * Cache of the wrapped body text, rebuilt only when the translation key or the card width
     * changes.
     */
    private String bodyKey = "";
    private int bodyWidth;
    private List<FormattedCharSequence> body = List.of();

    private DesignerTutorialScreen(BeeDesignerScreen root) {
        this.root = root;
    }

    static void start(DesignerFormScreen source) {
        BeeDesignerScreen root = root(source);
        if (root == null) {
            // No designer root is reachable, so only a status key is set and no tutorial starts.
            source.status = "designer.tutorial_open_editor";
            return;
        }
        root.prepareTutorial();
        root.tutorial = new DesignerTutorialScreen(root);
        Minecraft.getInstance().setScreen(root);
        root.tutorial.move(0);
    }

    static DesignerTutorialScreen current(DesignerFormScreen source) {
        BeeDesignerScreen root = root(source);
        return root == null ? null : root.tutorial;
    }

    private static BeeDesignerScreen root(DesignerFormScreen source) {
        DesignerFormScreen screen = source;
        // Walks at most 16 editor parents and stops early at a parent that is not a form screen.
        for (int depth = 0; depth < 16 && screen != null; depth++) {
            if (screen instanceof BeeDesignerScreen root) {
                return root;
            }
            screen = screen.editorParent instanceof DesignerFormScreen parent ? parent : null;
        }
        return null;
    }

    private void move(int index) {
        // Moving past the last step, as Next on the final step does, ends the tutorial through
        // complete.
        if (index >= STEPS.length) {
            complete();
            return;
        }
        step = Math.max(0, index);
        // Page 0 steps never wait. Later steps wait unless ordinaryBee holds.
        awaitingBee = PAGES[step] > 0 && !ordinaryBee();
        shownAt = Util.getMillis();
        Minecraft.getInstance().setScreen(root);
        // While waiting, page 0 is shown and nothing is focused, so the user can pick a bee first.
        root.tutorialPage(awaitingBee ? 0 : PAGES[step]);
        if (!awaitingBee && !LOCATIONS[step].isEmpty()) {
            // The deliver step focuses apply or local export, depending on publish permission.
            String location = STEPS[step].equals("deliver") ? completionLocation() : LOCATIONS[step];
            root.focusLocation(location, false);
        }
        if (!awaitingBee && STEPS[step].equals("files")) {
            root.expandGroup("generated_files");
            root.focusLocation("generated_files", false);
        }
    }

    void render(DesignerFormScreen screen, GuiGraphics graphics, int mouseX, int mouseY) {
        Font font = DesignerFonts.body();
        DesignerPalette colors = DesignerTheme.colors();
        boolean childPage = screen != root;
        // On a child page with less than 100 pixels of editor area, nothing is drawn and card is
        // cleared, so clicks reach the page.
        if (childPage && screen.editorBottom() - screen.contentTop < 100) {
            card = null;
            return;
        }
        String id = awaitingBee ? "select" : STEPS[step];
        target = locate(screen, childPage);
        String knowledge = childPage ? "tutorial.live_subpage" : "tutorial.live." + id + ".body";
        if (!childPage && id.equals("deliver") && !root.canPublish) {
            knowledge = "tutorial.live.deliver.no_permission";
        }
        if (!childPage && screen.frameHeight < 192) {
            renderCompact(screen, graphics, mouseX, mouseY, id, knowledge, childPage);
            return;
        }
        // Card width is the frame width minus 28, clamped to 190..286. For example, a 250-wide
        // frame gives 222.
        int width = Math.max(190, Math.min(286, screen.frameWidth - 28));
        if (!bodyKey.equals(knowledge) || bodyWidth != width) {
            bodyKey = knowledge;
            bodyWidth = width;
            body = font.split(DesignerFormScreen.tr(knowledge), width - 28);
        }
        // The header, title and button row take 86 pixels, plus 10 per body line, so 4 lines give
        // 126. A card taller than the space above the footer, or one touching a highlight, falls
        // back to the compact strip.
        int height = 86 + body.size() * 10;
        if (height > screen.footerY() - screen.frameTop - 38) {
            renderCompact(screen, graphics, mouseX, mouseY, id, knowledge, childPage);
            return;
        }
        card = place(screen, width, height);
        if (target != null && overlaps(card, target) || exportTarget != null && overlaps(card, exportTarget)) {
            renderCompact(screen, graphics, mouseX, mouseY, id, knowledge, childPage);
            return;
        }
        int x = card.getX();
        int y = card.getY();
        buttonY = y + height - 30;
        // The card fades in over 180 ms from the moment the step was shown.
        float alpha = DesignerPreferences.animate()
                ? (float) Math.min(1, (Util.getMillis() - shownAt) / 180.0) : 1f;
        graphics.pose().pushPose();
        // Raises z so the coach draws above the screen's own widgets.
        graphics.pose().translate(0, 0, 850);
        try {
            if (target != null) {
                // The highlight alpha pulses between 0.88 and 1.0 of the fade, with a period of
                // about 6 seconds (2π × 950 ms).
                float pulse = DesignerPreferences.animate()
                        ? 0.94f + (float) Math.sin((Util.getMillis() - shownAt) / 950.0) * 0.06f : 1f;
                overlay.focus(graphics, target, colors.accent(), alpha * pulse);
                overlay.connect(graphics, card, target, colors.accent(), alpha);
                if (exportTarget != null) {
                    exportOverlay.focus(graphics, exportTarget, colors.accent(),
                            alpha * pulse);
                }
                // The step number badge sits just above and left of the target, but is clamped
                // inside the frame's top-left margins.
                int markerX = Math.max(screen.frameLeft + 8, target.getX() - 6);
                int markerY = Math.max(screen.frameTop + 30, target.getY() - 12);
                DesignerGuideOverlay.box(graphics, markerX - 1, markerY - 1, 16, 16, 8, colors.panel());
                DesignerGuideOverlay.box(graphics, markerX, markerY, 14, 14, 7, colors.accent());
                String number = Integer.toString(step + 1);
                graphics.drawString(font, number, markerX + (14 - font.width(number)) / 2, markerY + 3,
                        DesignerPalette.contrast(colors.accent()), false);
            }
            // Five widening translucent rings, each with an alpha byte of 4 × fade, layer into a
            // soft shadow behind the card.
            for (int radius = 5; radius >= 1; radius--) {
                DesignerGuideOverlay.box(graphics, x - radius, y + 2 - radius, width + radius * 2,
                        height + radius * 2, 11 + radius, (int) (4 * alpha) << 24 | 0x17213c);
            }
            DesignerGuideOverlay.box(graphics, x, y, width, height, 11, DesignerPalette.mix(colors.border(), colors.accent(), 0.28f));
            DesignerGuideOverlay.box(graphics, x + 1, y + 1, width - 2, height - 2, 10, colors.panel());
            graphics.drawString(font, DesignerFormScreen.tr("tutorial_coach"), x + 14, y + 12, colors.muted(), false);
            String count = step + 1 + " / " + STEPS.length;
            graphics.drawString(font, count, x + width - 14 - font.width(count), y + 12, colors.muted(), false);
            graphics.drawString(font, font.plainSubstrByWidth(DesignerFormScreen.tr("tutorial.live." + id + ".title").getString(), width - 28), x + 14, y + 29, colors.text(), false);
            for (int line = 0; line < body.size(); line++) {
                graphics.drawString(font, body.get(line), x + 14, y + 45 + line * 10, colors.muted(), false);
            }
            // Three equal buttons with 6 pixel gaps and a 10 pixel left margin. click recomputes
            // the same left edges, so these offsets must stay in step with it.
            int action = (width - 32) / 3;
            control(graphics, x + 10, action, "tutorial_skip", true, false, mouseX, mouseY);
            control(graphics, x + 16 + action, action, "back", step > 0, false, mouseX, mouseY);
            String nextText = "next_step";
            // On a child page, the third button reads Done, and action closes the page.
            if (childPage) {
                nextText = "done";
            } else if (step + 1 == STEPS.length) {
                nextText = "tutorial_ready";
            }
            control(graphics, x + 22 + action * 2, action, nextText, !awaitingBee, true, mouseX, mouseY);
            // Progress dots are 7 pixels apart, with the current one 6 wide. For 12 steps the row
            // is 11 × 7 + 6 = 83 pixels, centred in the card.
            int progressStart = x + (width - ((STEPS.length - 1) * 7 + 6)) / 2;
            for (int item = 0; item < STEPS.length; item++) {
                DesignerGuideOverlay.box(graphics, progressStart + item * 7, y + height - 7, item == step ? 6 : 3, 2, 1, item <= step ? colors.accent() : colors.border());
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private void renderCompact(DesignerFormScreen screen, GuiGraphics graphics,
                               int mouseX, int mouseY, String id, String knowledge, boolean childPage) {
        // The compact strip is 46 high at the top of the frame, with buttons on its lower half at
        // y + 23. The title is cut to leave room for the details label and the position counter.
        int width = Math.min(286, screen.frameWidth - 12);
        card = new Rect2i(screen.frameLeft + (screen.frameWidth - width) / 2, screen.frameTop + 4, width, 46);
        int x = card.getX();
        int y = card.getY();
        buttonY = y + 23;
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 850);
        try {
            DesignerPalette colors = DesignerTheme.colors();
            if (target != null) {
                overlay.focus(graphics, target, colors.accent(), 1f);
            }
            if (exportTarget != null) {
                exportOverlay.focus(graphics, exportTarget, colors.accent(), 1f);
            }
            DesignerGuideOverlay.box(graphics, x, y, width, 46, 7, colors.border());
            DesignerGuideOverlay.box(graphics, x + 1, y + 1, width - 2, 44, 6, colors.panel());
            Font font = DesignerFonts.body();
            String position = step + 1 + "/" + STEPS.length;
            Component detailLabel = DesignerFormScreen.tr("tutorial_details");
            graphics.drawString(font, font.plainSubstrByWidth(DesignerFormScreen.tr("tutorial.live." + id + ".title").getString(), width - font.width(position) - font.width(detailLabel) - 34), x + 10, y + 8, colors.text(), false);
            graphics.drawString(font, detailLabel, x + width - font.width(position) - font.width(detailLabel) - 18, y + 8, colors.accent(), false);
            graphics.drawString(font, position, x + width - font.width(position) - 10, y + 8, colors.muted(), false);
            int action = (width - 32) / 3;
            control(graphics, x + 10, action, "tutorial_skip", true, false, mouseX, mouseY);
            control(graphics, x + 16 + action, action, "back", step > 0, false, mouseX, mouseY);
            String nextText = "next_step";
            if (childPage) {
                nextText = "done";
            } else if (step + 1 == STEPS.length) {
                nextText = "tutorial_ready";
            }
            control(graphics, x + 22 + action * 2, action, nextText, !awaitingBee, true, mouseX, mouseY);
            // Hovering the strip's top 21 pixels shows the full body text as a tooltip, because
            // the strip has no room for it.
            if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + 21) {
                graphics.renderTooltip(font, font.split(DesignerFormScreen.tr(knowledge), Math.min(300, screen.layoutWidth - 20)), mouseX, mouseY);
            }
        } finally {
            graphics.pose().popPose();
        }
    }

    private Rect2i place(DesignerFormScreen screen, int cardWidth, int cardHeight) {
        // Card origins keep a 10 pixel side margin, 32 pixels below the frame top and 6 above the
        // footer. maximumY never drops below minimumY, but maximumX can on a narrow frame, and
        // then no candidate fits.
        int minimumX = screen.frameLeft + 10;
        int maximumX = screen.frameLeft + screen.frameWidth - cardWidth - 10;
        int minimumY = screen.frameTop + 32;
        int maximumY = Math.max(minimumY, screen.footerY() - cardHeight - 6);
        // Without a target, the card goes to the bottom-right corner.
        if (target == null) {
            return new Rect2i(maximumX, maximumY, cardWidth, cardHeight);
        }
        int centerX = target.getX() + target.getWidth() / 2;
        int centerY = target.getY() + target.getHeight() / 2;
        int preferredX = Math.max(minimumX, Math.min(maximumX, centerX - cardWidth / 2));
        int preferredY = Math.max(minimumY, Math.min(maximumY, centerY - cardHeight / 2));
        List<Rect2i> candidates = new ArrayList<>();
        // Candidates in order of preference: 24 pixels below, above, right of and left of the
        // target, then the two corners. The first one inside the bounds and clear of both
        // highlights wins; otherwise bottom-right is used even if it overlaps.
        candidates.add(new Rect2i(preferredX, target.getY() + target.getHeight() + 24, cardWidth, cardHeight));
        candidates.add(new Rect2i(preferredX, target.getY() - cardHeight - 24, cardWidth, cardHeight));
        candidates.add(new Rect2i(target.getX() + target.getWidth() + 24, preferredY, cardWidth, cardHeight));
        candidates.add(new Rect2i(target.getX() - cardWidth - 24, preferredY, cardWidth, cardHeight));
        candidates.add(new Rect2i(maximumX, maximumY, cardWidth, cardHeight));
        candidates.add(new Rect2i(minimumX, minimumY, cardWidth, cardHeight));
        for (Rect2i candidate : candidates) {
            if (candidate.getX() >= minimumX && candidate.getX() <= maximumX
                    && candidate.getY() >= minimumY && candidate.getY() <= maximumY
                    && !overlaps(candidate, target)
                    && (exportTarget == null || !overlaps(candidate, exportTarget))) {
                return candidate;
            }
        }
        return new Rect2i(maximumX, maximumY, cardWidth, cardHeight);
    }

    private static boolean overlaps(Rect2i left, Rect2i right) {
        // Rectangles closer than 8 pixels count as overlapping. A card whose left edge is exactly
        // 8 pixels right of the other's right edge does not overlap.
        return left.getX() < right.getX() + right.getWidth() + 8
                && right.getX() < left.getX() + left.getWidth() + 8
                && left.getY() < right.getY() + right.getHeight() + 8
                && right.getY() < left.getY() + left.getHeight() + 8;
    }

    void tick() {
        // Once a qualifying bee is open on the root screen, the waiting step is re-entered so it
        // switches to its own page.
        if (awaitingBee && ordinaryBee() && Minecraft.getInstance().screen == root) {
            awaitingBee = false;
            move(step);
        }
    }

    private boolean ordinaryBee() {
        // True when a document is open and its id differs from the one excluded id. Any other bee
        // counts.
        return root.editingDocument() != null
                && !"productivebees:myriadcreations".equals(root.editingDocument().get("id").getAsString());
    }

    private Rect2i locate(DesignerFormScreen screen, boolean childPage) {
        // exportTarget is reset on every call and set again only for the deliver step.
        exportTarget = null;
        if (!childPage && !awaitingBee && STEPS[step].equals("deliver")) {
            Rect2i apply = actionBounds(screen, "apply");
            Rect2i export = actionBounds(screen, "local_export");
            // Without publish permission, export is the target and apply the secondary highlight.
            // Otherwise apply is the target with export as secondary, or export alone if apply is
            // absent.
            if (!root.canPublish && export != null) {
                exportTarget = apply;
                return export;
            }
            exportTarget = export;
            if (apply != null) {
                return apply;
            }
            exportTarget = null;
            return export;
        }
        String label = awaitingBee ? "search" : BUTTONS[step];
        // Steps on the catalog page, and any waiting step, ask the root for their target by label.
        if (!childPage && (awaitingBee || PAGES[step] == 0)) {
            return root.tutorialCatalogTarget(label);
        }
        Rect2i fallback = !childPage && !awaitingBee && !LOCATIONS[step].isEmpty()
                ? screen.locationBounds(LOCATIONS[step]) : null;
        // For the attributes and jei steps, the first flower field that is present replaces the
        // location bounds as the fallback.
        if (!childPage && !awaitingBee
                && (STEPS[step].equals("attributes") || STEPS[step].equals("jei"))) {
            for (String part : new String[]{"flowerItem", "flowerBlock", "flowerTag",
                    "flowerFluid", "flowerResource"}) {
                Rect2i bounds = screen.locationBounds("definition/" + part);
                if (bounds != null) {
                    fallback = bounds;
                    break;
                }
            }
        }
        // The jei step prefers the ghost target next to the flower value field whenever one
        // exists.
        if (!childPage && !awaitingBee && STEPS[step].equals("jei")) {
            Rect2i value = screen.locationBounds("definition/flower_value");
            if (value != null) {
                fallback = value;
                Rect2i ghost = screen.ghostTargetBounds(value);
                if (ghost != null) {
                    return ghost;
                }
            }
        }
        AbstractWidget closest = null;
        int bestDistance = Integer.MAX_VALUE;
        for (GuiEventListener child : screen.children()) {
            // A visible, active search field is matched by its message before the position filter.
            // It is therefore found even outside the content area or on a child page.
            if (label.equals("search") && child instanceof EditBox field && field.visible && field.active
                    && field.getMessage().getString().equals(DesignerFormScreen.tr("search").getString())) {
                return bounds(field);
            }
            if (!(child instanceof AbstractWidget widget) || !widget.visible || !widget.active
                    || widget instanceof DesignerTabIndicator
                    || widget.getY() < screen.contentTop || widget.getBottom() > screen.editorBottom()) {
                continue;
            }
            if (!childPage && !label.isEmpty() && widget.getMessage().getString().equals(DesignerFormScreen.tr(label).getString())) {
                return bounds(widget);
            }
            // Without a label match, the nearest widget is chosen in three cases: on a child page,
            // nearest the content top; for edit boxes on the appearance step; or whenever a
            // fallback exists, vertically nearest it and only among widgets horizontally inside
            // it.
            if (childPage || !awaitingBee && STEPS[step].equals("appearance") && widget instanceof EditBox
                    || fallback != null) {
                int distance = fallback == null ? widget.getY() - screen.contentTop
                        : Math.abs(widget.getY() - fallback.getY());
                if (fallback != null && (widget.getX() < fallback.getX()
                        || widget.getRight() > fallback.getX() + fallback.getWidth())) {
                    continue;
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    closest = widget;
                }
            }
        }
        // With no candidate widget, the location bounds are returned, and these may be null,
        // leaving nothing highlighted.
        return closest == null ? fallback : bounds(closest);
    }

    private static Rect2i actionBounds(DesignerFormScreen screen, String resourceName) {
        for (GuiEventListener child : screen.children()) {
            // Unlike locate, this also matches inactive widgets, so a disabled apply or export
            // button can still be pointed at.
            if (child instanceof AbstractWidget widget && widget.visible
                    && widget.getY() >= screen.contentTop
                    && widget.getBottom() <= screen.editorBottom()
                    && widget.getMessage().getString().equals(
                    DesignerFormScreen.tr(resourceName).getString())) {
                return bounds(widget);
            }
        }
        return null;
    }

    private String completionLocation() {
        return root.canPublish ? "review_apply" : "review_local_export";
    }

    private void complete() {
        // Shows the review page and focuses the final action both before and after finish, whose
        // root rebuild comes in between.
        root.tutorialPage(5);
        root.focusLocation(completionLocation(), false);
        finish();
        root.focusLocation(completionLocation(), false);
    }

    private static Rect2i bounds(AbstractWidget widget) {
        return new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
    }

    private void control(GuiGraphics graphics, int left, int width, String resourceName,
                         boolean enabled, boolean primary, int mouseX, int mouseY) {
        DesignerPalette colors = DesignerTheme.colors();
        // Hover shows only on enabled buttons. An enabled primary button always uses the accent
        // fill, with contrasting text.
        boolean hovered = enabled && mouseX >= left && mouseX < left + width
                && mouseY >= buttonY && mouseY < buttonY + 21;
        int fill = hovered ? colors.hover() : colors.card();
        if (primary && enabled) {
            fill = colors.accent();
        }
        DesignerGuideOverlay.box(graphics, left, buttonY, width, 21, 6, fill);
        Font font = DesignerFonts.body();
        String label = font.plainSubstrByWidth(DesignerFormScreen.tr(resourceName).getString(), width - 8);
        int textColor = enabled ? colors.text() : colors.muted();
        if (primary && enabled) {
            textColor = DesignerPalette.contrast(fill);
        }
        graphics.drawString(font, label, left + (width - font.width(label)) / 2, DesignerFonts.centeredY(font, label, buttonY, 21), textColor, false);
    }

    boolean click(DesignerFormScreen screen, double mouseX, double mouseY, int method) {
        // Clicks outside the card pass through. Any click inside is consumed, but only method 0 on
        // the button row triggers an action.
        if (card == null || !card.contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        if (method != 0 || mouseY < buttonY || mouseY >= buttonY + 21) {
            return true;
        }
        int buttonWidth = (card.getWidth() - 32) / 3;
        for (int button = 0; button < 3; button++) {
            // Same left edges as render: x + 10 plus the index times (button width + 6).
            int left = card.getX() + 10 + button * (buttonWidth + 6);
            if (mouseX >= left && mouseX < left + buttonWidth) {
                action(screen, button);
                return true;
            }
        }
        return true;
    }

    boolean key(DesignerFormScreen screen, int key, int modifiers) {
        // Escape ends the tutorial outright, and Alt+Left and Alt+Right act as Back and Next.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            finish();
            return true;
        }
        if ((modifiers & GLFW.GLFW_MOD_ALT) != 0
                && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
            action(screen, key == GLFW.GLFW_KEY_LEFT ? 1 : 2);
            return true;
        }
        return false;
    }

    private void action(DesignerFormScreen screen, int button) {
        // Button 0 is Skip. On a child page, either other button closes that page instead of
        // changing step. Back needs step > 0, and Next is blocked while waiting for a bee.
        if (button == 0) {
            finish();
        } else if (screen != root) {
            screen.onClose();
        } else if (button == 1 && step > 0) {
            move(step - 1);
        } else if (button == 2 && !awaitingBee) {
            move(step + 1);
        }
    }

    void finish() {
        root.tutorial = null;
        DesignerPreferences.set("tutorial_seen", true);
        root.rebuild();
        // Saving reports a status key, and only a result other than the saved key is shown on the
        // root.
        DesignerPreferences.save(status -> {
            if (!status.equals("designer.status.preferences_saved")) {
                root.status = status;
            }
        });
    }
}
