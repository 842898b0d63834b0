/*
 * Extends Mekanism's side configuration window for machines that ResourceSidePersistence.machine
 * accepts. When the window is built without a chemical tab, the constructor hook records the
 * window's own content, adds a hidden chemical side page, and adds a chemical tab. It also adds a
 * page tab at the right edge and, when AE2 is loaded, AE output and input buttons for matching
 * tiles. Each updateTabs call refreshes those buttons and swaps the visibility of the chemical
 * page and the recorded content according to currentType. While the chemical page shows,
 * renderForeground is skipped.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.resource.GuiResourceSideConfigPage;
import com.jalvinex.productivebeesgenesis.client.resource.GuiResourceSideConfigTab;
import com.jalvinex.productivebeesgenesis.client.screen.AeInputButton;
import com.jalvinex.productivebeesgenesis.client.screen.AeOutputButton;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceSidePersistence;

import java.util.List;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.button.GuiCloseButton;
import mekanism.client.gui.element.button.GuiPinButton;
import mekanism.client.gui.element.tab.GuiConfigTypeTab;
import mekanism.client.gui.element.window.GuiSideConfiguration;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GuiSideConfiguration.class, remap = false)
public abstract class ResourceSideConfigurationMixin extends GuiWindow {
	@Shadow @Final private List<GuiConfigTypeTab> configTabs;
	@Shadow private TransmissionType currentType;
	/**
	 * Null unless the constructor added a chemical page; updateTabs and renderForeground treat
	 * null as "replacement inactive".
	 */
	@Unique private GuiResourceSideConfigPage productivebeesgenesis$chemicalPage;
	/**
	 * Snapshot taken before the page and tab are added, so it holds only the window's own
	 * elements, not its type tabs, close button or pin button.
	 */
	@Unique private List<GuiElement> productivebeesgenesis$nativeContent;
	@Unique private AeOutputButton productivebeesgenesis$aeOutput;
	@Unique private AeInputButton productivebeesgenesis$aeInput;
	protected ResourceSideConfigurationMixin(final IGuiWrapper gui, final int x, final int y, final int width, final int height, final SelectedWindowData windowData) { super(gui, x, y, width, height, windowData); }

	@Inject(method = "<init>", at = @At("TAIL"))
	private void productivebeesgenesis$installResourceEntry(IGuiWrapper gui, int x, int y, TileEntityMekanism tile, SelectedWindowData windowData, CallbackInfo ci) {
		// Other tiles, non-Mekanism screens and menus that are not tile containers return here,
		// leaving every unique field null, so the later hooks only no-op.
		if (!ResourceSidePersistence.machine(tile) || !(gui instanceof GuiMekanism screen) || !((Object) screen.getMenu() instanceof MekanismTileContainer<?> container)) return;
		var configuration = (GuiSideConfiguration) (Object) this;
		if (configTabs.stream().noneMatch(tab -> tab.getTransmissionType() == TransmissionType.CHEMICAL)) {
			productivebeesgenesis$nativeContent = children().stream().filter(child -> !(child instanceof GuiConfigTypeTab) && !((Object) child instanceof GuiCloseButton) && !(child instanceof GuiPinButton)).toList();
			// The page counts as active only while this window is first in the screen's window
			// list.
			productivebeesgenesis$chemicalPage = addChild(new GuiResourceSideConfigPage(gui, relativeX, relativeY, container, screen, () -> ResourceNativeType.CHEMICAL, () -> screen.getWindows().stream().findFirst().orElse(null) == configuration));
			productivebeesgenesis$chemicalPage.show(false);
			// The chemical tab sits 28 pixels below the energy tab. With no energy tab it falls
			// back to relativeY + 58, which gives relativeY + 86.
			int tabY = configTabs.stream().filter(tab -> tab.getTransmissionType() == TransmissionType.ENERGY).mapToInt(GuiElement::getRelativeY).findFirst().orElse(relativeY + 58) + 28;
			GuiConfigTypeTab chemicalTab = addChild(new GuiConfigTypeTab(gui, TransmissionType.CHEMICAL, relativeX - 26, tabY, configuration, true));
			// Also stored in the shadowed configTabs list, which the placement loop below reads.
			configTabs.add(chemicalTab);
		}
		int pageTabY = relativeY + 2;
		// Each tab at or right of the window's right edge pushes the page tab to 28 pixels below
		// it. For example, a tab at relativeY + 30 moves it from relativeY + 2 to relativeY + 58.
		for (GuiConfigTypeTab tab : configTabs) if (tab.getRelativeX() >= relativeX + width) pageTabY = Math.max(pageTabY, tab.getRelativeY() + 28);
		// The one-element array lets the supplier given to the constructor refer to the tab still
		// being built.
		final GuiResourceSideConfigTab[] pageTab = new GuiResourceSideConfigTab[1];
		pageTab[0] = new GuiResourceSideConfigTab(gui, container, screen, relativeX + width, pageTabY, false, () -> pageTab[0]);
		addChild(pageTab[0]);
		// The AE buttons need AE2 loaded and the menu's tile to be the same object this window
		// configures.
		if (Ae2IntegrationLoader.isAe2Loaded() && container.getTileEntity() == tile) {
			// Both buttons read currentType through a supplier, so they follow tab switches
			// without being rebuilt.
			if (tile instanceof IAe2OutputHostBase) productivebeesgenesis$aeOutput = addChild(new AeOutputButton(screen, relativeX + 120, relativeY + 6, container, () -> currentType));
			if (tile instanceof IAe2InputHost) productivebeesgenesis$aeInput = addChild(new AeInputButton(screen, relativeX + 120, relativeY + 24, container, () -> currentType));
		}
	}

	@Inject(method = "updateTabs", at = @At("TAIL"))
	private void productivebeesgenesis$showChemicalPage(CallbackInfo ci) {
		// Refreshing runs even when no chemical page was added.
		if (productivebeesgenesis$aeOutput != null) productivebeesgenesis$aeOutput.refreshState();
		if (productivebeesgenesis$aeInput != null) productivebeesgenesis$aeInput.refreshState();
		if (productivebeesgenesis$chemicalPage == null) return;
		boolean chemical = currentType == TransmissionType.CHEMICAL;
		for (GuiElement child : productivebeesgenesis$nativeContent) child.visible = !chemical;
		productivebeesgenesis$chemicalPage.show(chemical);
	}

	/**
	 * Cancelling at HEAD skips the window's whole foreground drawing while the chemical page is
	 * shown.
	 */
	@Inject(method = "renderForeground", at = @At("HEAD"), cancellable = true)
	private void productivebeesgenesis$chemicalHeading(GuiGraphics graphics, int mouseX, int mouseY, CallbackInfo ci) { if (productivebeesgenesis$chemicalPage != null && currentType == TransmissionType.CHEMICAL) ci.cancel(); }
}
