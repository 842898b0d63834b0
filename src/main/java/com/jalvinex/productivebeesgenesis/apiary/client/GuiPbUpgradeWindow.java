package com.jalvinex.productivebeesgenesis.apiary.client;

import com.jalvinex.productivebeesgenesis.apiary.IPbUpgradeHost;
import com.jalvinex.productivebeesgenesis.apiary.PbUpgradeType;

import java.util.ArrayList;
import java.util.List;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.slot.GuiVirtualSlot;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.slot.VirtualInventoryContainerSlot;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/**
 * Lists the Productive Bees upgrades a machine takes, one row each with the installed count
 * against its limit and the install or removal progress. The upgrade input slot shows a grey
 * picture of the first upgrade the machine can still take, as Mekanism's own upgrade slot does. The
 * input and output slots are the menu's slots for this window.
 */
final class GuiPbUpgradeWindow extends GuiWindow {
    static final int WIDTH = 156;
    private static final int ROW = 12;

    private final IPbUpgradeHost host;
    private final List<PbUpgradeType> types = new ArrayList<>();

    GuiPbUpgradeWindow(IGuiWrapper gui, int x, int y, IPbUpgradeHost host, @Nullable SelectedWindowData windowData) {
        super(gui, x, y, WIDTH, 0, windowData);
        this.host = host;
        for (PbUpgradeType type : PbUpgradeType.values()) {
            if (host.isPbUpgradeSupported(type)) {
                types.add(type);
                PbSlotHintTexture.register(hint(type), itemTexture(type));
            }
        }
        setHeight(36 + types.size() * ROW);
        for (Slot slot : ((MenuAccess<?>) gui).getMenu().slots) {
            if (slot instanceof VirtualInventoryContainerSlot virtual && virtual.getWindowData().equals(windowData)) {
                boolean input = virtual.getInventorySlot() == host.getPbUpgradeInputSlot();
                addChild(new GuiVirtualSlot(gui, relativeX + (input ? 8 : WIDTH - 24), relativeY + 16, virtual));
            }
        }
    }

    /** Where the grey copy of the upgrade's item texture is registered. */
    static ResourceLocation hint(PbUpgradeType type) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(type.item());
        return ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "pb_slot_hint/" + item.getNamespace() + "/" + item.getPath());
    }

    private static ResourceLocation itemTexture(PbUpgradeType type) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(type.item());
        return item.withPath(path -> "textures/item/" + path + ".png");
    }

    /** The upgrade the machine can still take first, whose hint the empty input slot shows. */
    @Nullable
    PbUpgradeType nextHint() {
        for (PbUpgradeType type : types) {
            if (host.getPbUpgradeInstalledCount(type) < host.getPbUpgradeLimit(type)) return type;
        }
        return null;
    }

    @Override
    public void drawBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.drawBackground(graphics, mouseX, mouseY, partialTicks);
        PbUpgradeType hint = nextHint();
        if (hint != null) graphics.blit(hint(hint), relativeX + 8, relativeY + 16, 0, 0, 16, 16, 16, 16);
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.pb_upgrades"), relativeX + 8, relativeY + 4, 0xFF404040, false);
        int y = relativeY + 34;
        for (PbUpgradeType type : types) {
            Component name = type.createStack(1).getHoverName();
            graphics.drawString(font(), name.getString() + ": " + host.getPbUpgradeInstalledCount(type) + "/" + host.getPbUpgradeLimit(type),
                    relativeX + 8, y, 0xFF404040, false);
            y += ROW;
        }
        float installing = host.getClientInstallingProgress();
        float removing = host.getClientUninstallingProgress();
        if (installing > 0 || removing > 0) {
            graphics.drawString(font(), Math.round(Math.max(installing, removing) * 100) + "%", relativeX + 30, relativeY + 20, 0xFF404040, false);
        }
    }
}
