/*
 * Shows a side-configuration window with two views. A grid of resource-type buttons appears first,
 * then a GuiResourceSideConfigPage for the chosen type with a back button. The selected field
 * drives both views: -1 means the choice grid, and any other value indexes the parallel types and
 * icons lists. applyVisibility resizes the window, keeps it on screen and toggles which children
 * are visible. Once closed, the window ignores later select and showChoices calls. nativeType
 * separately works out which transmission type a Mekanism side-configuration window is dedicated
 * to.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.tab.GuiConfigTypeTab;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.lib.transmitter.TransmissionType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class GuiResourceSideConfig extends GuiWindow {
    public static final int WIDTH = 156;
    public static final int HEIGHT = 158;

    private final AbstractContainerScreen<?> screen;
    /**
     * Types and icons are filled together, so index i in one matches index i in the other.
     */
    private final List<ResourceNativeType> types = new ArrayList<>();
    private final List<ItemStack> icons = new ArrayList<>();
    private final List<GuiElement> choices = new ArrayList<>();
    private final int selectionHeight;
    private final GuiResourceSideConfigPage page;
    private final MekanismButton back;
    private boolean closed;
    private int selected = -1;

    public GuiResourceSideConfig(IGuiWrapper gui, int x, int y, MekanismTileContainer<?> container,
            AbstractContainerScreen<?> screen, SelectedWindowData data) {
        super(gui, x, y, WIDTH, HEIGHT, data);
        this.screen = screen;
        this.interactionStrategy = InteractionStrategy.ALL;
        for (ResourceNativeType type : ResourceNativeType.values()) {
            // Energy and chemical are skipped, along with any type that is unavailable or has no
            // icon. The list can therefore end up empty.
            if (type != ResourceNativeType.ENERGY && type != ResourceNativeType.CHEMICAL && type.available()) {
                ItemStack icon = ResourceSideIcons.icon(type);
                if (!icon.isEmpty()) {
                    types.add(type);
                    icons.add(icon);
                }
            }
        }
        // Each row of up to 3 buttons adds 30 px, with at least one row. For example, 4 types give
        // (4 + 2) / 3 = 2 rows, so the height is 128. Zero types still give 98.
        selectionHeight = 68 + Math.max(1, (types.size() + 2) / 3) * 30;
        for (int slot = 0; slot < types.size(); slot++) {
            int index = slot;
            int columns = Math.min(3, types.size());
            int row = index / 3;
            // Each row is centred on its own width. With 4 types, row 0 is 86 px wide and starts
            // at 35. Row 1 holds one button 26 px wide at 65, because index 3 % 3 is 0.
            int rowSlots = Math.min(3, types.size() - row * 3);
            int width = rowSlots * 30 - 4;
            MekanismButton button = addChild(new MekanismButton(gui,
                    relativeX + (WIDTH - width) / 2 + index % columns * 30,
                    relativeY + 44 + row * 30, 26, 26, Component.empty(),
                    (element, mouseX, mouseY) -> {
                        select(index);
                        return true;
                    }, null) {
                @Override
                public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
                    super.renderForeground(graphics, mouseX, mouseY);
                    // The 5 px offset centres a 16 px item icon on the 26 px button.
                    graphics.renderItem(icons.get(index), relativeX + 5, relativeY + 5);
                }
            });
            button.setTooltip(Tooltip.create(tr("type." + types.get(index).id()).copy()
                    .append("\n").append(tr("configure"))));
            choices.add(button);
        }
        this.page = addChild(new GuiResourceSideConfigPage(gui, relativeX, relativeY, container, screen,
                () -> selected < 0 ? null : types.get(selected),
                () -> gui instanceof GuiMekanism mekanism
                        && mekanism.getWindows().stream().findFirst().orElse(null) == this));
        this.back = addChild(new MekanismButton(gui, relativeX + 12, relativeY + HEIGHT - 26, 132, 20,
                tr("back"), (element, mouseX, mouseY) -> {
                    showChoices();
                    return true;
                }, null));
        // This runs last because applyVisibility dereferences page and back, which are only
        // assigned just above.
        applyVisibility();
    }

    /**
     * Among the tabs, the type of the last hidden one wins. Failing that, it is the first tab's
     * type, and with no tabs at all it is ITEM.
     */
    public static TransmissionType nativeType(GuiSideConfiguration<?> side) {
        TransmissionType first = null;
        TransmissionType hidden = null;
        for (GuiElement child : (List<GuiElement>) (List) side.children()) {
            if (child instanceof GuiConfigTypeTab tab) {
                if (first == null) first = tab.getTransmissionType();
                if (!tab.visible) hidden = tab.getTransmissionType();
            }
        }
        if (hidden != null) return hidden;
        return first == null ? TransmissionType.ITEM : first;
    }

    public void select(int index) {
        // Selections after close and out-of-range indices are dropped without effect.
        if (closed || index < 0 || index >= types.size()) return;
        selected = index;
        applyVisibility();
    }

    public void showChoices() {
        if (closed) return;
        selected = -1;
        applyVisibility();
    }

    private void applyVisibility() {
        height = selected < 0 ? selectionHeight : HEIGHT;
        // The window's top is clamped to between 0 and screen.height − height, then the whole
        // window is moved by the difference. For example, on a 200 px screen, switching to the 158
        // px page at y = 100 moves it up by 58.
        int y = Math.max(0, Math.min(getY(), screen.height - height));
        if (y != getY()) move(0, y - getY());

        for (GuiElement element : choices) element.visible = selected < 0;
        page.show(selected >= 0);
        back.visible = selected >= 0;
    }

    private static Component tr(String key) {
        return Component.translatable("resource.productivebeesgenesis.sides." + key);
    }

    @Override
    public void close() {
        closed = true;
        super.close();
    }

    @Override
    public void onWindowClose() {
        closed = true;
        super.onWindowClose();
    }

    private void drawLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth) {
        // Text only shrinks to fit and is never enlarged. Math.max(1, …) avoids dividing by zero
        // for empty text. For example, 180 px of text with a maximum of 120 gives a scale of about
        // 0.67.
        float scale = Math.min(1.0F, (float) maxWidth / Math.max(1, font().width(text)));
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font(), text, 0, 0, 0xFF30383D, false);
        graphics.pose().popPose();
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        // Labels belong only to the choice view. The page draws its own content.
        if (selected >= 0) return;
        drawLabel(graphics, tr("title"), relativeX + 24, relativeY + 8, WIDTH - 36);
        drawLabel(graphics, tr(types.isEmpty() ? "empty" : "choose"), relativeX + 12, relativeY + 26, WIDTH - 24);
        // The hint follows the current height, so it stays 18 px above the bottom at any number of
        // rows.
        drawLabel(graphics, tr("native_hint"), relativeX + 12, relativeY + height - 18, WIDTH - 24);
    }
}
