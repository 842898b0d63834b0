/*
 * Attaches an extra resource tab to Mekanism container screens whose tile is the genesis apiary or
 * a centrifuge recognized by ResourceHiveHost. It also routes server replies to whichever resource
 * window or side-config page is currently registered. Windows register through opened/openedSides
 * and unregister through closed/closedSides. Any new screen opening clears both references, so
 * replies meant for an old screen are dropped. Only one side-config page is kept: registering
 * another deactivates the previous one.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync;
import com.jalvinex.productivebeesgenesis.resource.ResourceSideConfigSync;

import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT)
public final class ResourceMachinePanel {
    private static GuiResourceWindow window;
    private static GuiResourceSideConfigPage sidesWindow;

    private ResourceMachinePanel() {}

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        // After clearing, a reply that arrives once the player has navigated away finds no window
        // to reach.
        window = null;
        sidesWindow = null;
    }

    static void opened(GuiResourceWindow opened) {
        window = opened;
    }

    static void closed(GuiResourceWindow closed) {
        // Only the registered window can clear itself, so a stale window closing late leaves a
        // newer one in place.
        if (window == closed) window = null;
    }

    public static void accept(ResourceMenuSync.Reply reply) {
        if (window != null) window.accept(reply);
    }

    static void openedSides(GuiResourceSideConfigPage opened) {
        // Registering the same page again does not deactivate it.
        if (sidesWindow != null && sidesWindow != opened) sidesWindow.deactivate();
        sidesWindow = opened;
    }

    static void closedSides(GuiResourceSideConfigPage closed) {
        if (sidesWindow == closed) sidesWindow = null;
    }

    public static void acceptSides(ResourceSideConfigSync.Reply reply) {
        if (sidesWindow != null) sidesWindow.accept(reply);
    }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || !(screen instanceof IGuiWrapper gui)
                || !(screen.getMenu() instanceof MekanismTileContainer<?> container)) return;
        TileEntityMekanism tile = container.getTileEntity();
        if (!(tile instanceof TileEntityMekApiary) && !ResourceHiveHost.isMekCentrifuge(tile)) return;
        // Tab slots are tried from y = 62 downward in steps of 28.
        int y = findTabY(screen, gui, 62);
        // The tab's supplier refers back to the tab itself, so it is filled in after construction.
        GuiResourceTab[] slot = new GuiResourceTab[1];
        GuiResourceTab tab = new GuiResourceTab(gui, (MekanismTileContainer) container, screen, y,
                () -> slot[0]);
        slot[0] = tab;
        // Added through the event so the tab becomes one of the screen's listeners.
        event.addListener(tab);
    }

    private static int findTabY(AbstractContainerScreen<?> screen, IGuiWrapper gui, int preferred) {
        int y;
        // For example, if a right-edge element covers y 60–88, the slot at 62 overlaps it (60 < 90
        // and 88 > 60), so 90 is tried next; there 88 > 88 fails, so 90 is returned.
        for (y = preferred; y < gui.getYSize() + 112; y += 28) {
            boolean occupied = false;
            for (GuiEventListener child : screen.children()) {
                // An element blocks a slot when it lies in the strip from one pixel left of the
                // GUI's right edge to 28 pixels past it, and overlaps the slot's 28-pixel range
                // extended 2 pixels upward.
                if (child instanceof GuiElement element
                        && element.getRelativeX() >= gui.getXSize() - 1
                        && element.getRelativeX() < gui.getXSize() + 28
                        && element.getRelativeY() < y + 28
                        && element.getRelativeBottom() > y - 2) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) return y;
        }
        // If every slot below ySize + 112 is taken, the first y past that limit is returned, so
        // the tab is still placed.
        return y;
    }
}
