/*
 * Collects drop targets registered through add and answers queries about them in screen space.
 * Each target pairs a stored rectangle with an acceptance test and a choice callback. add wraps
 * that callback so a successful choice rebuilds the screen only if it is still the one shown, and
 * a RuntimeException becomes the screen's status text. targetArea scrolls and vertically clips
 * row-owned targets, and visibleTargetArea then applies the transition's horizontal offset and
 * clips to the content width. ghostTargets and ghostTargetBounds work from the visible area, while
 * drop tests the mouse against targetArea.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;

/**
 * Holds ghost drop targets for the designer form.
 */
final class DesignerGhostTargets {
    private final DesignerFormScreen screen;
    /**
     * For targets owned by a row view the stored area is unscrolled; targetArea subtracts the
     * scroll position when it is read.
     */
    final List<DesignerFormScreen.GhostTarget> targets = new ArrayList<>();

    DesignerGhostTargets(DesignerFormScreen screen) {
        this.screen = screen;
    }

    void add(int x, int y, int width, int height, boolean replacing, Predicate<Object> accepts,
                     Consumer<Object> chosen) {
        targets.add(new DesignerFormScreen.GhostTarget(new Rect2i(x, y, width, height), accepts,
                object -> {
                    // The rebuild follows accept, so a callback that throws skips the rebuild and
                    // only sets the status message.
                    try {
                        chosen.accept(object);
                        if (Minecraft.getInstance().screen == screen) {
                            screen.rebuild();
                        }
                    } catch (RuntimeException e) {
                        screen.status = e.getMessage();
                    }
                }, replacing));
    }

    List<DesignerFormScreen.GhostTarget> ghostTargets() {
        // No target is offered while a dropdown is open or the transition is leaving.
        if (screen.hasDropdown() || screen.transition.leaving()) {
            return List.of();
        }
        return targets.stream()
                .map(target -> new DesignerFormScreen.GhostTarget(
                        screen.screenArea(visibleTargetArea(target)),
                        target.accepts(), target.chosen(), target.replacing()))
                .filter(target -> target.area().getWidth() > 0 && target.area().getHeight() > 0)
                .toList();
    }

    Rect2i ghostTargetBounds(Rect2i beforeRow) {
        Rect2i closest = null;
        int nearest = Integer.MAX_VALUE;
        for (DesignerFormScreen.GhostTarget target : targets) {
            Rect2i area = visibleTargetArea(target);
            if (area.getWidth() <= 0 || area.getHeight() <= 0) {
                continue;
            }
            // With a null row, every visible target qualifies and the topmost wins. Otherwise a
            // target must lie horizontally inside the row and overlap it vertically; for example,
            // a row at y 100 with height 20 accepts a target at y 110 with height 10 at distance
            // 10. On ties the earlier target is kept.
            if (beforeRow == null
                    || area.getX() >= beforeRow.getX()
                    && area.getX() + area.getWidth() <= beforeRow.getX() + beforeRow.getWidth()
                    && area.getY() < beforeRow.getY() + beforeRow.getHeight()
                    && area.getY() + area.getHeight() > beforeRow.getY()) {
                int current = beforeRow == null ? area.getY() - screen.contentTop
                        : Math.abs(area.getY() - beforeRow.getY());
                if (current < nearest) {
                    closest = area;
                    nearest = current;
                }
            }
        }
        return closest;
    }

    Rect2i targetArea(DesignerFormScreen.GhostTarget target) {
        // Targets belonging to a row view scroll with it and are clipped to the editor;
        // any other target keeps its stored area.
        for (DesignerFormLayout.RowView row : screen.formLayout.rowViews.values()) {
            if (row.targets().contains(target)) {
                // The scroll is floored, so 12.7 becomes 12. For example, a stored y of 50 and
                // height of 20 become 38 to 58. With contentTop 40, that clips to top 40 and
                // height 18, and the height never drops below 0.
                int top = Math.max(screen.contentTop,
                        target.area().getY() - (int) Math.floor(screen.formLayout.scroll.position()));
                int bottom = Math.min(screen.editorBottom(), target.area().getY()
                        + target.area().getHeight() - (int) Math.floor(screen.formLayout.scroll.position()));
                return new Rect2i(target.area().getX(), top,
                        target.area().getWidth(), Math.max(0, bottom - top));
            }
        }
        return target.area();
    }

    Rect2i visibleTargetArea(DesignerFormScreen.GhostTarget target) {
        Rect2i area = targetArea(target);
        for (DesignerFormLayout.RowView row : screen.formLayout.rowViews.values()) {
            if (row.targets().contains(target)) {
                float offset = screen.transition.contentOffsetX();
                // Flooring the left edge and ceiling the right keeps partly covered pixels. The
                // result is clipped to the range from left to left plus contentWidth.
                int x = Math.max(screen.left, (int) Math.floor(area.getX() + offset));
                int right = Math.min(screen.left + screen.contentWidth,
                        (int) Math.ceil(area.getX() + area.getWidth() + offset));
                return new Rect2i(x, area.getY(), Math.max(0, right - x), area.getHeight());
            }
        }
        return area;
    }

    boolean drop(double mouseX, double mouseY, Object value) {
        // Iterates over a copy so a callback that changes the list does not disturb the loop. The
        // first target in registration order that contains the point and accepts the value wins.
        for (DesignerFormScreen.GhostTarget target : List.copyOf(targets)) {
            if (targetArea(target).contains((int) mouseX, (int) mouseY) && target.accepts().test(value)) {
                target.chosen().accept(value);
                return true;
            }
        }
        return false;
    }
}
