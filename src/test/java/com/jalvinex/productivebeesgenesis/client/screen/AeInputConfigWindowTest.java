package com.jalvinex.productivebeesgenesis.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.util.PbCombItemRefs;
import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.StorageCell;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.tab.window.GuiSideConfigurationTab;
import mekanism.client.gui.element.text.GuiTextField;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The ME input window of a centrifuge on an ME grid, driven as a player does (tag "client-ae2":
 * host.mods=ae2). The grid is the machine's own: AE2 reaches it through the machine's grid node,
 * and the test gives it power and a storage cell. Without a filter the machine would pull what
 * the cell got first.
 */
@Tag("client-ae2")
class AeInputConfigWindowTest {

    @Test
    void aWhitelistRowSetFromTheCursorItemIsAllTheMachinePullsFromMe() {
        try (ClientHost host = new ClientHost(AeInputConfigWindowTest::recipes)) {
            AEItemKey honeycomb = item("minecraft:honeycomb");
            AEItemKey milky = item("productivebees:honeycomb_milky");
            Grid grid = openWindow(host, honeycomb, milky);
            host.onServer(() -> {
                host.player.containerMenu.setCarried(milky.toStack(1));
                return null;
            });
            press(host, "Cursor");
            enter(host, "Amount", "16");
            host.untilShown("1 x16");
            // A refused amount: the server sends the machine's settings back, and the field shows its amount again.
            enter(host, "Amount", "-5");
            host.until("the machine's amount in the field", () -> field(host, "Amount").getText().equals("16"));
            whitelistAndInput(host);

            TileEntityMekCentrifuge machine = machine(host);
            host.until("the machine to pull milky combs", () -> host.onServer(() -> machine.inputSlot(0).getStack().is(milky.getItem())));
            assertEquals(100L, host.onServer(() -> stored(grid, honeycomb)));
            assertEquals(16L, host.onServer(() -> machine.productivebeesgenesis$getAe2StateHolder().getAeInputFilter().getRow(0).amount()));
        }
    }

    @Test
    void aRowTypedAsABeeTypePullsThatBeesCombs() {
        try (ClientHost host = new ClientHost(AeInputConfigWindowTest::recipes)) {
            AEItemKey gold = comb("productivebees:gold");
            AEItemKey stone = comb("productivebees:stone");
            Grid grid = openWindow(host, gold, stone);
            enter(host, "Bee type", "productivebees:stone");
            whitelistAndInput(host);

            TileEntityMekCentrifuge machine = machine(host);
            host.until("the machine to pull stone combs", () -> host.onServer(() -> stone.matches(machine.inputSlot(0).getStack())));
            assertEquals(100L, host.onServer(() -> stored(grid, gold)));
        }
    }

    // ==================== Shared steps ====================

    /**
     * A data pack with centrifuge recipes for the plain and the milky honeycomb and for every
     * configurable honeycomb (each gives stone).
     */
    private static void recipes(Path world) {
        try {
            Path recipes = Files.createDirectories(world.resolve("datapacks/test/data/test/recipe"));
            Files.writeString(world.resolve("datapacks/test/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"\"}}");
            for (String comb : new String[] {"minecraft:honeycomb", "productivebees:honeycomb_milky", "productivebees:configurable_honeycomb"}) {
                Files.writeString(recipes.resolve(comb.substring(comb.indexOf(':') + 1) + ".json"), """
                        {"type":"productivebees:centrifuge","ingredient":{"item":"%s"},
                         "outputs":[{"item":{"item":"minecraft:stone"}}]}""".formatted(comb));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Places the centrifuge on a powered grid whose cell holds 100 of each kind (in this order),
     * opens the machine's side configuration and presses "I"; returns once the window shows the
     * machine's settings.
     */
    private static Grid openWindow(ClientHost host, AEItemKey... stock) {
        host.boundCentrifuge();
        host.until("the machine's grid node", () -> host.onServer(() -> node(host) != null));
        Grid grid = host.onServer(() -> {
            Grid machineGrid = (Grid) node(host).getGrid();
            machineGrid.getEnergyService().setMaxStoredPower(100_000);
            machineGrid.getEnergyService().injectPower(100_000, Actionable.MODULATE);
            StorageCell cell = StorageCells.getCellInventory(AEItems.ITEM_CELL_256K.stack(), null);
            for (AEItemKey key : stock) cell.insert(key, 100, Actionable.MODULATE, IActionSource.empty());
            machineGrid.getStorageService().mount(cell);
            return machineGrid;
        });
        host.use(ClientHost.MACHINE);
        host.until(GuiMekMachine.class);
        host.click(host.widget(GuiSideConfigurationTab.class));
        AeInputButton open = host.widget(AeInputButton.class);
        host.until("the I button to be active", () -> open.active);
        host.click(open);
        host.untilShown("No filter");
        return grid;
    }

    /** Whitelist mode (the mode button steps through blacklist first), then item input on. */
    private static void whitelistAndInput(ClientHost host) {
        press(host, "No filter");
        host.untilShown("Blacklist");
        press(host, "Blacklist");
        host.untilShown("Whitelist");
        press(host, "Input: off");
        host.untilShown("Input: on");
    }

    private static IGridNode node(ClientHost host) {
        var nodeHost = host.level().getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, ClientHost.MACHINE, Direction.UP);
        return nodeHost == null ? null : nodeHost.getGridNode(Direction.UP);
    }

    private static TileEntityMekCentrifuge machine(ClientHost host) {
        return host.onServer(() -> (TileEntityMekCentrifuge) host.level().getBlockEntity(ClientHost.MACHINE));
    }

    /** Clicks the window's button whose label starts with the text. */
    private static void press(ClientHost host, String label) {
        host.click(host.widgets(MekanismButton.class).stream().filter(button -> button.getMessage().getString().startsWith(label))
                .findFirst().orElseGet(() -> fail("no button " + label + " on " + host.describe())));
    }

    /** Clicks the field whose tooltip starts with the text, types over what it holds and presses enter. */
    private static void enter(ClientHost host, String tooltip, String text) {
        GuiTextField field = field(host, tooltip);
        host.click(field);
        assertTrue(field.isFocused());
        while (!field.getText().isEmpty()) key(host, GLFW.GLFW_KEY_BACKSPACE);
        text.chars().forEach(character -> host.minecraft.keyboardHandler.charTyped(0L, character, 0));
        key(host, GLFW.GLFW_KEY_ENTER);
        host.frame();
    }

    /** The field whose tooltip starts with the text. */
    private static GuiTextField field(ClientHost host, String tooltip) {
        return host.widgets(GuiTextField.class).stream()
                .filter(candidate -> candidate.getTooltip() != null && candidate.getTooltip().toString().startsWith(tooltip))
                .findFirst().orElseGet(() -> fail("no field " + tooltip + " on " + host.describe()));
    }

    private static void key(ClientHost host, int key) {
        host.minecraft.keyboardHandler.keyPress(0L, key, 0, 1, 0);
        host.minecraft.keyboardHandler.keyPress(0L, key, 0, 0, 0);
    }

    private static long stored(Grid grid, AEItemKey key) {
        KeyCounter counter = new KeyCounter();
        grid.getStorageService().getInventory().getAvailableStacks(counter);
        return counter.get(key);
    }

    private static AEItemKey item(String id) {
        return AEItemKey.of(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))));
    }

    private static AEItemKey comb(String beeType) {
        ItemStack comb = new ItemStack(PbCombItemRefs.honeycomb());
        comb.set(PbDataComponents.beeType(), ResourceLocation.parse(beeType));
        return AEItemKey.of(comb);
    }
}
