/*
 * Shows the draft history's snapshots newest first, each as a button. A button's label marks the
 * entry at the history cursor and summarizes at most three field changes. Clicking one passes
 * history.select for that entry to the restored consumer and returns to the parent screen.
 * fieldName and valueName turn raw change paths and values into readable text through a chain of
 * translation-key lookups, falling back to the raw path or the option label.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

final class DesignerEditHistoryScreen extends DesignerFormScreen {
    private final Screen parent;
    private final DesignerDraftHistory history;
    private final Consumer<JsonObject> restored;

    DesignerEditHistoryScreen(Screen parent, DesignerDraftHistory history,
            Consumer<JsonObject> restored) {
        super(tr("edit_history"));
        this.parent = parent;
        this.editorParent = parent;
        this.history = history;
        this.restored = restored;
    }

    @Override
    protected void init() {
        begin();
        note("", tr("edit_history_help"));
        List<Long> times = history.times();
        // Entries show only the local time of day.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm:ss")
                .withZone(ZoneId.systemDefault());
        // Walks backwards so the newest snapshot is listed first.
        for (int index = times.size() - 1; index >= 0; index--) {
            final int entry = index;
            List<DesignerDraftHistory.Change> changes = history.changes(index);
            // An empty change list marks the initial state. Beyond three changes the label is cut
            // short, but the tooltip still lists them all.
            String summary = changes.isEmpty() ? tr("history_initial").getString()
                    : changes.stream().limit(3)
                    .map(change -> fieldName(change.path()) + ": "
                            + valueName(change.before()) + " → " + valueName(change.after()))
                    .collect(Collectors.joining("；"));
            // Entry numbers are 1-based, and "● " flags the entry equal to history.cursor().
            String label = (index == history.cursor() ? "● " : "")
                    + (index + 1) + " · " + format.format(Instant.ofEpochMilli(times.get(index)))
                    + " · " + summary;
            rows.add(new Row("", (x, y, width) -> {
                DesignerTheme.Action action = addRenderableWidget(new DesignerTheme.Action(
                        x, y, width, Component.literal(label), () -> {
                            // The selected snapshot goes to the consumer before the screen
                            // switches back.
                            restored.accept(history.select(entry));
                            minecraft.setScreen(parent);
                        }));
                // The tooltip shows every change with its raw path on the next line. It falls back
                // to the summary when there are no changes.
                String detail = changes.stream().map(change -> fieldName(change.path()) + ": "
                        + valueName(change.before()) + " → " + valueName(change.after())
                        + "\n" + change.path()).collect(Collectors.joining("\n"));
                action.setTooltip(Tooltip.create(Component.literal(
                        detail.isEmpty() ? summary : detail)));
            }));
        }
        finishRows();
        button(left, footerY(), 80, tr("back"), this::onClose);
    }

    static String fieldName(String path) {
        // Takes the text after the last '.' or '/'. With neither present, -1 + 1 = 0 keeps the
        // whole path, and "attributes.speed" gives "speed".
        String last = path.substring(Math.max(path.lastIndexOf('.'), path.lastIndexOf('/')) + 1);
        if (path.startsWith("names.") || path.startsWith("names/")) {
            return tr("localized_name").getString() + " " + last;
        }
        // Aliases point some segment names at existing designer keys; any other name maps to
        // itself.
        String mapped = Map.ofEntries(
                Map.entry("weather_tolerance", "weatherTolerance"),
                Map.entry("attributes", "genes_section"),
                Map.entry("parentDeathChance", "parent_death"),
                Map.entry("processingTime", "processing_time"),
                Map.entry("flowerBlock", "flower"), Map.entry("flowerItem", "flower"),
                Map.entry("flowerFluid", "flower"), Map.entry("flowerTag", "tag_id"),
                Map.entry("duration", "machine_processing_time"), Map.entry("eu", "machine_eu"),
                Map.entry("time", "machine_processing_time"),
                Map.entry("priority", "machine_priority"),
                Map.entry("renderProgress", "machine_render_progress"),
                Map.entry("render_progress", "machine_render_progress")).getOrDefault(last, last);
        String key = "designer." + mapped;
        if (Language.getInstance().has(key)) return tr(mapped).getString();
        String root = path.split("[./]", 2)[0];
        // Second try: the history key with array indexes stripped, so "items[2]" becomes "items".
        String historyKey = "designer.history.field." + mapped.replaceAll("\\[\\d+\\]", "");
        if (Language.getInstance().has(historyKey)) return tr(historyKey).getString();
        // Last tries: the first path segment, then the raw path itself.
        String rootKey = "designer.history.field." + root;
        return Language.getInstance().has(rootKey) ? tr(rootKey).getString() : path;
    }

    static String valueName(String value) {
        // "∅" is the marker for an unset value.
        if (value.equals("∅")) return tr("history_unset").getString();
        if (value.equals("{}") || value.equals("[]")) return tr("history_empty_value").getString();
        if (value.equals("true") || value.equals("false")) {
            return tr(value.equals("true") ? "on" : "off").getString();
        }
        // Anything else is shown as its option label.
        return option(value).getString();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
