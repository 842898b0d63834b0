/*
 * Builds the client screen for a Mekanism factory that runs centrifuge recipes, sizing it and
 * placing every widget from a process count read once in the constructor. addGuiElements adds the
 * sorting, upgrade, power, energy, progress, fluid and return-button widgets, then moves some
 * Mekanism tabs into place. On each containerTick a MultiFluidTabSyncWatcher compares the tile's
 * synced multi-fluid mode with its last state and calls addMultiFluidTab or
 * removeMultiFluidTabAndWindow. The multiFluidTanksTab field is shared by those two methods so the
 * tab is never added twice and can be re-added after removal.
 */
package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.apiary.client.GuiPbUpgradeTab;
import com.jalvinex.productivebeesgenesis.mek.AbstractMekCentrifugeFactory;
import com.jalvinex.productivebeesgenesis.mek.FactoryLayoutHelper;
import com.jalvinex.productivebeesgenesis.mek.IMultiFluidTankHost;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifugeFactory;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.recipes.cache.CachedRecipe;
import mekanism.client.gui.GuiConfigurableTile;
import mekanism.client.gui.element.bar.GuiVerticalPowerBar;
import mekanism.client.gui.element.progress.GuiProgress;
import mekanism.client.gui.element.tab.GuiEnergyTab;
import mekanism.client.gui.element.tab.GuiRedstoneControlTab;
import mekanism.client.gui.element.tab.GuiSortingTab;
import mekanism.client.gui.element.tab.GuiWarningTab;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.slot.ContainerSlotType;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.inventory.warning.IWarningTracker;
import mekanism.common.inventory.warning.WarningTracker;
import mekanism.common.tile.factory.TileEntityFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.NotNull;

public class GuiMekCentrifugeFactory extends GuiConfigurableTile<TileEntityFactory<?>, MekanismTileContainer<TileEntityFactory<?>>> implements CompactStackCountScreen {

    /**
     * Self-suppliers passed to the tab constructors read these fields when called, so they return
     * the tab once the assignment has finished.
     */
    private GuiPbUpgradeTab<AbstractMekCentrifugeFactory> pbUpgradeTab;
    private GuiMultiFluidTanksTab<IMultiFluidTankHost> multiFluidTanksTab;
    private MultiFluidTabSyncWatcher multiFluidTabWatcher;
    /** Process columns: a Mekanism Extras factory runs more than Mekanism's tier field says. */
    private final int processes;

    public GuiMekCentrifugeFactory(MekanismTileContainer<TileEntityFactory<?>> container, Inventory inv, Component title) {
        super(container, inv, title);
        // Tiles implementing PbRecipeContext report their own process count; any other tile falls
        // back to Mekanism's tier value.
        processes = tile instanceof PbRecipeContext context ? context.processes() : tile.tier.processes;
        imageHeight = 227;
        inventoryLabelY = 125;
        // The width grows from the value the superclass constructor set, so every later x position
        // must be computed after this line.
        imageWidth += FactoryLayoutHelper.getImageWidthAddition(processes);
        int invX = FactoryLayoutHelper.getInventoryLabelX(processes);
        // A result of -1 means the label is centred: with imageWidth 200 and a title 60 pixels
        // wide, inventoryLabelX becomes 100 - 30 = 70.
        if (invX == -1) {
            inventoryLabelX = imageWidth / 2 - Minecraft.getInstance().font.width(playerInventoryTitle) / 2;
        } else {
            inventoryLabelX = invX;
        }
        titleLabelY = 4;
        dynamicSlots = true;
    }

    @Override
    protected void addGuiElements() {
        super.addGuiElements();
        addRenderableWidget(new GuiSortingTab(this, tile));
        // The upgrade tab is added only for AbstractMekCentrifugeFactory tiles; for other tiles
        // pbUpgradeTab stays null.
        if (tile instanceof AbstractMekCentrifugeFactory) {
            AbstractMekCentrifugeFactory pbFactoryTile = (AbstractMekCentrifugeFactory) tile;
            pbUpgradeTab = addRenderableWidget(new GuiPbUpgradeTab<>(this, pbFactoryTile, () -> pbUpgradeTab));
        }
        if (FactoryLayoutHelper.isEMHighTier(processes)) {
            // The bar is aligned with the first POWER slot in the menu, and the layout helper's
            // energy slot x is used only when no such slot exists.
            int posX = menu.getInventoryContainerSlots().stream().filter(s -> s.getSlotType() == ContainerSlotType.POWER).findFirst()
                    .map(s -> s.x).orElse(FactoryLayoutHelper.getEnergySlotX(processes));
            // The bar sits 5 pixels right of that slot, 9 pixels below the inventory label and is
            // 52 pixels tall.
            GuiVerticalPowerBar verticalPowerBar = addRenderableWidget(new GuiVerticalPowerBar(this, tile.getEnergyContainer(), posX + 5, inventoryLabelY + 9, 52));
            verticalPowerBar.warning(WarningTracker.WarningType.NOT_ENOUGH_ENERGY, tile.getWarningCheck(CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_ENERGY, 0));
        } else {
            GuiVerticalPowerBar verticalPowerBar = addRenderableWidget(GuiMekCentrifugeFactoryHelper.createStandardPowerBar(this, tile.getEnergyContainer(), imageWidth));
            verticalPowerBar.warning(WarningTracker.WarningType.NOT_ENOUGH_ENERGY, tile.getWarningCheck(CachedRecipe.OperationTracker.RecipeError.NOT_ENOUGH_ENERGY, 0));
        }
        addRenderableWidget(GuiMekCentrifugeFactoryHelper.createEnergyTab(this, tile.getEnergyContainer(), tile::getLastUsage));
        // Only the first GuiEnergyTab among all children is moved, including any added by
        // super.addGuiElements, and it moves 24 pixels down.
        for (GuiEventListener widget : children()) {
            if (widget instanceof GuiEnergyTab) {
                ((GuiEnergyTab) widget).move(0, 24);
                break;
            }
        }
        int xStart = FactoryLayoutHelper.getBaseX(processes);
        int xIncrement = FactoryLayoutHelper.getBaseXMult(processes);
        // Each lambda receives a process index, so bar i shows process i's progress and its own
        // no-output warning.
        for (GuiProgress progress : GuiMekCentrifugeFactoryHelper.createProgressBars(this, tile, processes,
                i -> tile.getScaledProgress(1, i),
                i -> tile.getWarningCheck(CachedRecipe.OperationTracker.RecipeError.INPUT_DOESNT_PRODUCE_OUTPUT, i),
                xStart, xIncrement)) {
            addRenderableWidget(progress);
        }
        if (tile instanceof TileEntityMekCentrifugeFactory) {
            TileEntityMekCentrifugeFactory centrifugeTile = (TileEntityMekCentrifugeFactory) tile;
            // The gauge is given suppliers rather than tanks, so it reads the tile's current tanks
            // each time it asks.
            addRenderableWidget(GuiMekCentrifugeFactoryHelper.createFluidGauge(this,
                    centrifugeTile::getFluidOutputTank,
                    () -> tile.getFluidTanks(null),
                    FactoryLayoutHelper.getFluidTankX(processes),
                    FactoryLayoutHelper.getFluidTankY(processes)));
        }
        // The factory method may return null, and then no return button is added.
        CentrifugeInputReturnButton ctrInputRetBtn = CentrifugeInputReturnButton.createForFactory(this, imageWidth, tile.getBlockPos());
        if (ctrInputRetBtn != null) {
            addRenderableWidget(ctrInputRetBtn);
        }

        // At build time the tab exists only when the synced mode is already on; later changes are
        // handled by the watcher.
        if (tile instanceof IMultiFluidTankHost && ((IMultiFluidTankHost) tile).isMultiFluidModeSynced()) {
            multiFluidTanksTab = addRenderableWidget(new GuiMultiFluidTanksTab<>(this, (IMultiFluidTankHost) tile, () -> multiFluidTanksTab));
        }

        if (tile instanceof IMultiFluidTankHost) {
            // The watcher is created for any IMultiFluidTankHost and seeded with the current mode,
            // so its first tick does not treat the initial state as a change.
            multiFluidTabWatcher = new MultiFluidTabSyncWatcher();
            multiFluidTabWatcher.init(((IMultiFluidTankHost) tile).isMultiFluidModeSynced());
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Multi-fluid mode: add/remove tab based on synced mode
        if (multiFluidTabWatcher != null && tile instanceof IMultiFluidTankHost) {
            multiFluidTabWatcher.tick((IMultiFluidTankHost) tile, this::addMultiFluidTab, this::removeMultiFluidTabAndWindow);
        }
    }

    /**
     * The null check stops a second tab being added if the add callback fires while a tab is
     * present.
     */
    private void addMultiFluidTab() {
        if (multiFluidTanksTab == null && tile instanceof IMultiFluidTankHost) {
            multiFluidTanksTab = addRenderableWidget(new GuiMultiFluidTanksTab<>(this, (IMultiFluidTankHost) tile, () -> multiFluidTanksTab));
        }
    }

    private void removeMultiFluidTabAndWindow() {
        // Nothing to remove when no tab is shown, so repeated remove callbacks are harmless.
        if (multiFluidTanksTab == null) return;

        GuiMultiFluidTanksWindow windowToClose = null;
        // The loop runs over a copy of the window list, and only the first multi-fluid tanks
        // window found is closed.
        List<GuiWindow> guiWindows = new ArrayList<>(getWindows());
        for (GuiWindow window : guiWindows) {
            if (window instanceof GuiMultiFluidTanksWindow) {
                windowToClose = (GuiMultiFluidTanksWindow) window;
                break;
            }
        }
        if (windowToClose != null) {
            windowToClose.close();
        }
        removeWidget(multiFluidTanksTab);
        // Clearing the field lets addMultiFluidTab create a fresh tab when the mode turns on
        // again.
        multiFluidTanksTab = null;
    }

    protected void addWarningTab(IWarningTracker warningTracker) {
        // The warning tab is shifted 8 pixels up from its default position.
        addRenderableWidget(new GuiWarningTab(this, warningTracker, true)).move(0, -8);
    }

    @Override
    protected void addGenericTabs() {
        super.addGenericTabs();
        // After the generic tabs exist, only the first redstone control tab is moved 6 pixels up.
        for (GuiEventListener widget : children()) {
            if (widget instanceof GuiRedstoneControlTab) {
                ((GuiRedstoneControlTab) widget).move(0, -6);
                break;
            }
        }
    }

    @Override
    protected void drawForegroundText(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title and inventory labels are drawn first, so anything the superclass draws in the
        // foreground appears on top of them.
        this.renderTitleText(guiGraphics);
        this.renderInventoryText(guiGraphics);
        super.drawForegroundText(guiGraphics, mouseX, mouseY);
    }
}
