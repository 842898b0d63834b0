package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The window of a machine's ME input filter, in pages of 18 rows (the server's filter holds up to
 * 64 pages). It opens with at least the configured number of pages; the arrows page through them.
 */
public final class GuiAeInputConfig extends GuiWindow {
    /** The filter's most pages. */
    private static final int MAX_PAGES = 64;

    private final IAe2InputHost host;
    private int pages = 1;
    private int page;

    public GuiAeInputConfig(GuiMekanism<?> gui, int x, int y, IAe2InputHost host, @Nullable SelectedWindowData windowData) {
        super(gui, x, y, 176, 200, windowData);
        this.host = host;
        addChild(new MekanismButton(gui, relativeX + 6, relativeY + 180, 14, 14, Component.literal("<"), (element, mouseX, mouseY) -> {
            page = Math.max(0, page - 1);
            return true;
        }, null));
        addChild(new MekanismButton(gui, relativeX + 156, relativeY + 180, 14, 14, Component.literal(">"), (element, mouseX, mouseY) -> {
            page = Math.min(pages - 1, page + 1);
            return true;
        }, null));
    }

    /** Shows at least this many pages (1 to 64). */
    public void setMinPages(int minPages) {
        pages = Math.max(pages, Math.clamp(minPages, 1, MAX_PAGES));
    }

    public IAe2InputHost host() {
        return host;
    }

    public int page() {
        return page;
    }

    public int pages() {
        return pages;
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.ae_input_config.title"), relativeX + 8, relativeY + 6, 0xFF404040, false);
        String pageText = (page + 1) + "/" + pages;
        graphics.drawString(font(), pageText, relativeX + (width - font().width(pageText)) / 2, relativeY + 183, 0xFF404040, false);
    }
}
