/*
 * Draws the player's 36 main inventory slots as a panel inside the editor and lets a left click
 * pick up a single item to drag. layout must run before bounds, slotBounds, press or render,
 * because x and y start at 0. press stores a one-item copy, release hands that copy back and
 * clears it, and render draws either the dragged item or the hovered item's tooltip.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Client-only visual inventory used by the editor. It is an editor overlay,
 * not a container.
 */
final class DesignerInventoryTray {
    /**
     * Slot pitch in pixels, so nine columns span 162 px.
     */
    private static final int SIZE = 18;
    private int x;
    private int y;
    private ItemStack dragging = ItemStack.EMPTY;

    void layout(int panelX, int panelWidth, int bottom) {
        // Centers the nine-column grid; for example, a panelWidth of 200 gives x = panelX + 19.
        x = panelX + (panelWidth - SIZE * 9) / 2;
        // Places the four 18 px rows plus 14 px of margin above the bottom, so y = bottom - 86.
        y = bottom - SIZE * 4 - 14;
    }

    /**
     * Extends the grid by a 7 px margin on the left and a 14 px title band on top; 176 by 96 fits
     * the 162 px grid and the 76 px of rows including the hotbar gap.
     */
    Rect2i bounds() { return new Rect2i(x - 7, y - 14, 176, 96); }
    Rect2i slotBounds(int index) {
        // Only the 36 main inventory indexes have slots here.
        if (index < 0 || index >= 36) throw new IllegalArgumentException("Invalid inventory slot: " + index);
        // Hotbar slots 0-8 are drawn as the bottom row, slightly apart from the main inventory.
        int row = index < 9 ? 3 : (index - 9) / 9;
        int gap = row == 3 ? 4 : 0;
        // Index 13 lands in row 0, column 4, at (x + 72, y); hotbar index 2 lands in row 3, column
        // 2, at (x + 36, y + 58).
        return new Rect2i(x + index % 9 * SIZE, y + row * SIZE + gap, SIZE, SIZE);
    }
    int top() { return y; }

    boolean press(double pointerX, double pointerY, int button) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the left button starts a drag, and only while a player exists.
        if (button != 0 || minecraft.player == null) return false;
        for (int slot = 0; slot < 36; slot++) if (slotBounds(slot).contains((int) pointerX, (int) pointerY)) {
            // Copies one item without changing the inventory; an empty slot yields an empty stack,
            // so nothing is dragged, yet the click is still consumed.
            dragging = minecraft.player.getInventory().items.get(slot).copyWithCount(1);
            return true;
        }
        return false;
    }

    boolean isDragging() { return !dragging.isEmpty(); }
    ItemStack dragged() { return dragging; }
    /**
     * Returns the dragged stack and clears it, so isDragging is false afterwards.
     */
    ItemStack release() { ItemStack result = dragging; dragging = ItemStack.EMPTY; return result; }

    void render(GuiGraphics graphics, int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        DesignerTheme.panel(graphics, "panel", x - 7, y - 14, 176, 96);
        Font font = DesignerFonts.body();
        graphics.drawString(font, Component.translatable("container.inventory"), x + 1, y - 10, DesignerFormScreen.MUTED, false);
        ItemStack hovered = ItemStack.EMPTY;
        for (int index = 0; index < 36; index++) {
            Rect2i bounds = slotBounds(index);
            DesignerTheme.panel(graphics, "slot", bounds.getX(), bounds.getY(), SIZE, SIZE);
            // Without a player, every slot is drawn empty.
            ItemStack stack = minecraft.player == null ? ItemStack.EMPTY
                    : minecraft.player.getInventory().items.get(index);
            graphics.renderItem(stack, bounds.getX() + 1, bounds.getY() + 1);
            graphics.renderItemDecorations(minecraft.font, stack, bounds.getX() + 1, bounds.getY() + 1);
            if (bounds.contains(mouseX, mouseY)) {
                hovered = stack;
                graphics.fill(bounds.getX() + 1, bounds.getY() + 1, bounds.getX() + SIZE - 1,
                        bounds.getY() + SIZE - 1, 0x30FFFFFF);
                graphics.renderOutline(bounds.getX(), bounds.getY(), SIZE, SIZE, DesignerFormScreen.ACCENT);
            }
        }
        if (isDragging()) {
            graphics.pose().pushPose();
            // Raising z by 400 draws the dragged item above the slot items and the panels.
            graphics.pose().translate(0.0F, 0.0F, 400.0F);
            graphics.renderItem(dragging, mouseX - 8, mouseY - 8);
            graphics.pose().popPose();
        } else if (!hovered.isEmpty()) graphics.renderTooltip(font, hovered, mouseX, mouseY);
    }
}
