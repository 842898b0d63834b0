package com.jalvinex.productivebeesgenesis.client.screen;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2FingerprintCache;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2InputFilter;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;
import com.jalvinex.productivebeesgenesis.network.AeInputSettingsPayload;
import com.jalvinex.productivebeesgenesis.network.EditAeInputConfigPayload;
import com.jalvinex.productivebeesgenesis.network.EditAeInputConfigPayload.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import mekanism.client.gui.GuiMekanism;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The window of a machine's ME input filter, in pages of 18 rows (the server's filter holds up to
 * 64 pages). It opens with at least the configured number of pages; the arrows page through them.
 * It shows the settings the server sent last: the item input and component switches, the tag
 * filter, the filter's mode and global switches, and the rows. A row clicked in the list is edited
 * below it. Each change goes to the server, which answers with the new settings.
 */
public final class GuiAeInputConfig extends GuiWindow {
    /** The filter's most pages. */
    private static final int MAX_PAGES = 64;
    private static final int ROWS_PER_PAGE = 18;

    private final IAe2InputHost host;
    private final List<MekanismButton> rows = new ArrayList<>();
    private final MekanismButton itemInput, nbtIgnore, mode, precise, unlimitedAll, networkStock, rowUnlimited, rowNetworkStock;
    private final GuiTextField reserve, tags, beeType, amount, rowReserve;
    /** The settings the server sent last; null until they arrive. */
    @Nullable
    private Ae2OutputStateHolder settings;
    private int pages = 1;
    private int page;
    private int selected;

    public GuiAeInputConfig(GuiMekanism<?> gui, int x, int y, IAe2InputHost host, @Nullable SelectedWindowData windowData) {
        super(gui, x, y, 232, 230, windowData);
        this.host = host;
        itemInput = button(6, 18, 70, () -> flip(Setting.ITEM_INPUT, settings.isAeItemInputEnabled()));
        nbtIgnore = button(80, 18, 72, () -> flip(Setting.NBT_IGNORE, settings.isAeInputNbtIgnore()));
        mode = button(156, 18, 70, () -> send(Setting.MODE, 0, (filter().getMode().ordinal() + 1) % Ae2InputFilter.FilterMode.values().length, ""));
        precise = button(6, 34, 70, () -> flip(Setting.PRECISE, filter().isPrecise()));
        unlimitedAll = button(80, 34, 72, () -> flip(Setting.UNLIMITED_ALL, filter().isUnlimitedAll()));
        networkStock = button(156, 34, 70, () -> flip(Setting.NETWORK_STOCK, filter().isGlobalNetworkStock()));
        reserve = field(6, 50, 70, "reserve_all", text -> number(Setting.RESERVE, 0, text));
        tags = field(80, 50, 146, "tags", text -> send(Setting.TAG_FILTER, 0, 0L, text));
        for (int i = 0; i < ROWS_PER_PAGE; i++) {
            int index = i;
            rows.add(button(6 + i / 9 * 112, 66 + i % 9 * 12, 108, () -> selected = page * ROWS_PER_PAGE + index));
        }
        button(50, 178, 44, () -> send(Setting.ROW_ITEM, selected, 0L, ""))
                .setMessage(Component.translatable("productivebeesgenesis.gui.ae_input_config.cursor"));
        button(98, 178, 40, () -> send(Setting.ROW_CLEAR, selected, 0L, ""))
                .setMessage(Component.translatable("productivebeesgenesis.gui.ae_input_config.clear"));
        beeType = field(142, 179, 84, "bee_type", text -> send(Setting.ROW_BEE_TYPE, selected, 0L, text));
        amount = field(6, 195, 50, "amount", text -> number(Setting.ROW_AMOUNT, selected, text));
        rowReserve = field(60, 195, 50, "reserve", text -> number(Setting.ROW_RESERVE, selected, text));
        rowUnlimited = button(114, 194, 56, () -> flip(Setting.ROW_UNLIMITED, selectedRow().unlimited()));
        rowNetworkStock = button(174, 194, 52, () -> flip(Setting.ROW_NETWORK_STOCK, selectedRow().networkStock()));
        button(6, 212, 14, () -> page = Math.max(0, page - 1)).setMessage(Component.literal("<"));
        // Paging past the last page adds a page, up to the filter's limit.
        button(212, 212, 14, () -> {
            page = Math.min(MAX_PAGES - 1, page + 1);
            pages = Math.max(pages, page + 1);
        }).setMessage(Component.literal(">"));
    }

    /** Shows the settings in the open window of their machine. */
    public static void receive(AeInputSettingsPayload payload) {
        if (Minecraft.getInstance().screen instanceof GuiMekanism<?> gui) {
            for (GuiWindow window : gui.getWindows()) {
                if (window instanceof GuiAeInputConfig config && config.host.productivebeesgenesis$getAe2BlockPos().equals(payload.pos())) {
                    config.accept(payload.settings());
                }
            }
        }
    }

    private void accept(CompoundTag tag) {
        settings = new Ae2OutputStateHolder();
        settings.loadSettings(tag);
        setMinPages(Math.ceilDiv(filter().getRowCount(), ROWS_PER_PAGE));
        refresh();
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

    /** Buttons and fields act once the machine's settings arrived. */
    private MekanismButton button(int x, int y, int width, Runnable press) {
        return addChild(new MekanismButton(gui(), relativeX + x, relativeY + y, width, 14, Component.empty(), (element, mouseX, mouseY) -> {
            if (settings != null) {
                press.run();
                refresh();
            }
            return true;
        }, null));
    }

    /** A field that sends its text when enter is pressed; its tooltip names it. */
    private GuiTextField field(int x, int y, int width, String name, Consumer<String> enter) {
        GuiTextField field = addChild(new GuiTextField(gui(), this, relativeX + x, relativeY + y, width, 12));
        field.setMaxLength(512);
        field.setTooltip(Tooltip.create(Component.translatable("productivebeesgenesis.gui.ae_input_config." + name)));
        field.setEnterHandler(() -> {
            if (settings != null) {
                enter.accept(field.getText());
            }
        });
        return field;
    }

    /** The filter as last sent; an empty one while the machine's waits to load. */
    private Ae2InputFilter filter() {
        Ae2InputFilter filter = settings.getAeInputFilter();
        return filter == null ? new Ae2InputFilter() : filter;
    }

    private Ae2InputFilter.Row selectedRow() {
        return filter().getRow(selected);
    }

    /** Switches a setting; the selected row goes along, and counts for the row settings only. */
    private void flip(Setting setting, boolean on) {
        send(setting, selected, on ? 0L : 1L, "");
    }

    /** Sends a typed whole number. */
    private void number(Setting setting, int row, String text) {
        try {
            send(setting, row, Long.parseLong(text.strip()), "");
        } catch (NumberFormatException notNumber) {
            // Other text is not sent.
        }
    }

    private void send(Setting setting, int row, long value, String text) {
        PacketDistributor.sendToServer(new EditAeInputConfigPayload(host.productivebeesgenesis$getAe2BlockPos(), setting, row, value, text));
    }

    /** Labels the buttons and fills the fields not being typed in from the settings, once they arrived. */
    private void refresh() {
        if (settings == null) {
            return;
        }
        Ae2InputFilter filter = filter();
        Ae2InputFilter.Row row = selectedRow();
        itemInput.setMessage(toggle("item_input", settings.isAeItemInputEnabled()));
        nbtIgnore.setMessage(toggle("nbt_ignore", settings.isAeInputNbtIgnore()));
        mode.setMessage(Component.translatable("productivebeesgenesis.gui.ae_input_config.mode." + filter.getMode().name().toLowerCase(Locale.ROOT)));
        precise.setMessage(toggle("precise", filter.isPrecise()));
        unlimitedAll.setMessage(toggle("unlimited_all", filter.isUnlimitedAll()));
        networkStock.setMessage(toggle("network_stock_all", filter.isGlobalNetworkStock()));
        rowUnlimited.setMessage(toggle("unlimited", row.unlimited()));
        rowNetworkStock.setMessage(toggle("network_stock", row.networkStock()));
        for (int i = 0; i < ROWS_PER_PAGE; i++) {
            rows.get(i).setMessage(Component.literal(font().plainSubstrByWidth(rowText(page * ROWS_PER_PAGE + i), 104)));
        }
        fill(reserve, Long.toString(filter.getGlobalReserve()));
        fill(tags, settings.getAeTagFilter().ids());
        fill(beeType, Ae2InputFilter.isDirectFingerprint(row.fingerprint()) ? "" : row.fingerprint());
        fill(amount, Long.toString(row.amount()));
        fill(rowReserve, Long.toString(row.reserve()));
    }

    private static Component toggle(String name, boolean on) {
        return Component.translatable("productivebeesgenesis.gui.ae_input_config." + name,
                Component.translatable("productivebeesgenesis.gui.ae_input_config." + (on ? "on" : "off")));
    }

    private static void fill(GuiTextField field, String text) {
        if (!field.isFocused()) {
            field.setText(text);
        }
    }

    /** The row's number, its amount and what it names (an item's name or a bee-type row as typed). */
    private String rowText(int index) {
        Ae2InputFilter.Row row = filter().getRow(index);
        String named = row.fingerprint();
        if (Ae2InputFilter.isDirectFingerprint(named)) {
            named = Ae2FingerprintCache.stack(named, Minecraft.getInstance().level.registryAccess()).getHoverName().getString();
        }
        return (index + 1) + (row.unlimited() ? " *" : row.amount() > 0 ? " x" + row.amount() : "") + " " + (named.isEmpty() ? "-" : named);
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.ae_input_config.title"), relativeX + 8, relativeY + 6, 0xFF404040, false);
        if (settings != null && settings.getAeInputFilter() == null) {
            graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.ae_input_config.waiting"), relativeX + 8, relativeY + 68, 0xFF404040, false);
        }
        graphics.drawString(font(), Component.translatable("productivebeesgenesis.gui.ae_input_config.row", selected + 1), relativeX + 8, relativeY + 181, 0xFF404040, false);
        String pageText = (page + 1) + "/" + pages;
        graphics.drawString(font(), pageText, relativeX + (width - font().width(pageText)) / 2, relativeY + 215, 0xFF404040, false);
    }
}
