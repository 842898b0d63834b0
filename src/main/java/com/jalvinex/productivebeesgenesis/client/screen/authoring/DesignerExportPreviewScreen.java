/*
 * Shows a preview of a prepared export or installation before anything is written. It lists the
 * bundle's files, sorted by path, with type, size and any install operation, and summarizes the
 * bees read from the bundle's credits metadata. Any file can be opened in a JSON view. init
 * rebuilds the whole form from the fields query, writing, result and installationFailed, so every
 * state change ends in rebuild(). Confirming runs write, which checks the zip name for exports and
 * passes the bundle to DesignerProjectFiles.writeExport. Its success and error callbacks store the
 * outcome and rebuild only while this screen is still shown, and tick keeps the confirm label in
 * step with the name field.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerExportName;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerInstallation;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class DesignerExportPreviewScreen extends DesignerFormScreen {
    private final DesignerFormScreen parent;
    private final DesignerProjectFiles.PreparedExport preview;
    private final Consumer<Path> exported;
    /**
     * True when the prepared export carries an install plan; it picks the texts, hides the name
     * field and shows per-file operations.
     */
    private final boolean installation;
    private final boolean applyToWorld;
    /**
     * Holds the "name" property bound to the name field; it is only filled for exports, which is
     * why updateName is only called when installation is false.
     */
    private final JsonObject options = new JsonObject();
    private final List<Map.Entry<String, String>> files;
    private final List<PreviewFile> fileDetails;
    private final List<PreviewBee> bees;
    /**
     * Search text kept across rebuilds; init filters the file list from it each time.
     */
    private String query = "";
    /**
     * While true, every widget is disabled and onClose does nothing, so the user cannot leave
     * during a write.
     */
    private boolean writing;
    /**
     * Set only by a failed install; it keeps the install button disabled and switches its tooltip
     * to the retry hint.
     */
    private boolean installationFailed;
    /**
     * Path returned by a successful write; once set, the path and folder button are shown, and
     * confirm and edit boxes stay disabled.
     */
    private Path result;
    private Button confirm;
    /**
     * Last name shown on the confirm button, so the label is only rebuilt when the name text
     * changes.
     */
    private String displayedName = "";

    DesignerExportPreviewScreen(DesignerFormScreen parent, DesignerProjectFiles.PreparedExport preview, String initialName, Consumer<Path> exported) {
        this(parent, preview, initialName, exported, false);
    }

    DesignerExportPreviewScreen(DesignerFormScreen parent, DesignerProjectFiles.PreparedExport preview, String initialName, Consumer<Path> exported, boolean applyToWorld) {
        super(tr(preview.installation() == null ? "export_preview" : "install_preview"));
        this.editorParent = this.parent = parent;
        this.preview = preview;
        this.exported = exported;
        this.applyToWorld = applyToWorld;
        this.installation = preview.installation() != null;
        if (!this.installation) {
            options.addProperty("name", initialName);
        }
        // Sorted by key so the list order is stable across rebuilds, e.g. "assets/..." before
        // "data/...".
        files = preview.files().entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
        // Maps each planned path to its lowercased operation name, which later forms the
        // "install_operation." translation key.
        Map<String, String> operations = new HashMap<>();
        if (installation) {
            for (BeeDesignerInstallation.FileChange change : preview.installation().changes()) {
                operations.put(change.path(), change.operation().toString().toLowerCase(Locale.ROOT));
            }
        }
        // Exports pass an empty operation so rows show no operation prefix.
        fileDetails = files.stream().map(file -> new PreviewFile(file.getKey(), file.getValue(), installation ? operations.get(file.getKey()) : "")).toList();
        bees = readBees(preview);
    }

    @Override
    protected boolean showsInventory() {
        return false;
    }

    @Override
    protected void init() {
        begin();
        String previewKey = installation ? "install_preview_help" : "export_preview_help";
        // The apply-to-world help replaces the normal export or install help.
        note("", tr(applyToWorld ? "export_apply_preview_help" : previewKey));
        if (installationFailed) {
            note("", tr("install_retry_preview"));
        }
        note("collection_format", tr("option." + preview.format()));
        note("", tr("collection_contents." + preview.format()));
        DesignerCompatibilityNotes.add(this, preview.compatibility());
        if (installation) {
            BeeDesignerInstallation.Plan plan = preview.installation();
            note("", Component.translatable("designer.install_target", plan.target().toString()));
            note("", Component.translatable("designer.install_plan_counts",
                    plan.createCount(), plan.replaceCount(), plan.unchangedCount()));
            // The backup directory only matters when existing files will be replaced.
            if (plan.replaceCount() > 0) {
                note("", Component.translatable("designer.install_backup_plan", plan.backupDirectory().toString()));
            }
        } else {
            field("export_file_name", options, "name", "");
            note("", tr("export_file_name_help"));
        }
        if (!installation && preview.format().endsWith("datapack")) {
            note("", tr("export_names_companion"));
        }
        note("", Component.translatable("designer.export_list_summary",
                bees.size(), files.size(), formatBytes(preview.bytes())));
        String language = minecraft.options.languageCode;
        // Joins at most three bee labels; with 5 bees this shows three names plus the "more" text
        // with 5 - 3 = 2.
        String beeSummary = String.join(" · ", bees.stream().limit(3).map(bee -> bee.label(language)).toList());
        if (bees.size() > 3) {
            beeSummary += " · " + Component.translatable("designer.export_list_more", bees.size() - 3).getString();
        }
        // Copied to a final local because the row lambda below captures it.
        final String summary = beeSummary;
        rows.add(new Row("", (x, y, width) -> {
            DesignerTheme.InlineText text = addRenderableWidget(
                    new DesignerTheme.InlineText(x + 4, y, width - 8, 20, Component.literal(summary)));
            text.setColor(FOREGROUND);
            text.setTooltip(Tooltip.create(Component.literal(summary)));
        }));
        // The full list is only offered when the one-line summary was cut short.
        if (bees.size() > 3) {
            group("export_list_selected", true, () -> {
                for (PreviewBee bee : bees) {
                    note("", Component.literal(bee.label(language)));
                }
            });
        }
        if (result != null) {
            note("", Component.literal(result.toString()));
            rows.add(new Row("", (x, y, width) -> button(x, y, width,
                    tr(installation ? "open_instance_folder" : "open_exports_folder"),
                    () -> DesignerProjectFiles.openDirectory(result.getParent(), false, status -> this.status = status))));
        }
        section(installation ? "install_contents" : "export_contents");
        // Search only appears for more than 12 files; each edit resets to page 0 and rebuilds so
        // the filter is applied again.
        if (files.size() > 12) {
            rows.add(new Row("", (x, y, width) -> {
                EditBox search = searchField(y, width, query, value -> {
                    query = value;
                    page = 0;
                    rebuild();
                });
                search.setHint(tr("export_list_search"));
                search.setTooltip(Tooltip.create(tr("export_list_search")));
            }, 30, true));
        }
        // Matched with contains against the lowercased full path; an empty query matches every
        // file.
        String needle = query.toLowerCase(Locale.ROOT).trim();
        List<PreviewFile> visible = fileDetails.stream()
                .filter(file -> file.search().contains(needle)).toList();
        if (visible.isEmpty()) {
            note("", tr("export_list_empty"));
        }
        for (PreviewFile file : visible) {
            rows.add(new Row("", (x, y, width) -> addRenderableWidget(
                    new FileRow(x, y, width, file, () -> openFile(file.path()))).active = !writing,
                    32, true));
        }
        finishRows();
        // Runs after finishRows so it also reaches the footer-less rows created above.
        if (writing) {
            children().stream()
                    .filter(AbstractWidget.class::isInstance)
                    .map(AbstractWidget.class::cast)
                    .forEach(widget -> widget.active = false);
        }
        // After a successful write the name can no longer be edited.
        if (result != null) {
            children().stream()
                    .filter(EditBox.class::isInstance)
                    .map(EditBox.class::cast)
                    .forEach(field -> field.active = false);
        }
        // The footer is split into two equal buttons with a 6 px gap.
        int width = (contentWidth - 6) / 2;
        String confirmKey = applyToWorld ? "install_and_apply_confirm" : "install_confirm";
        // Exports start with an empty label; updateName fills it in at the end of init.
        confirm = primaryButton(left, footerY(), width,
                installation ? tr(confirmKey) : Component.empty(), this::write);
        if (applyToWorld) {
            confirm.setTooltip(Tooltip.create(tr("export_apply_preview_help")));
        }
        if (installation) {
            if (installationFailed) {
                confirm.setTooltip(Tooltip.create(tr("install_retry_preview")));
            } else if (!applyToWorld) {
                confirm.setTooltip(Tooltip.create(tr("install_confirm_help")));
            }
            // An install can be started once: it stays off while writing, after a failure and
            // after success.
            confirm.active = !writing && !installationFailed && result == null;
        }
        button(left + width + 6, footerY(), width, tr("back"), this::onClose).active = !writing;
        // Cleared because the confirm button was just recreated, so updateName must set its label
        // again.
        displayedName = "";
        if (!installation) {
            updateName();
        }
    }

    /**
     * JSON and .mcmeta files are reparsed and pretty-printed; any other file is shown as stored.
     */
    private void openFile(String path) {
        String raw = preview.files().get(path);
        if (path.endsWith(".json") || path.endsWith(".mcmeta")) {
            raw = new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(raw));
        }
        minecraft.setScreen(new DesignerJsonScreen(this, raw, path));
    }

    /**
     * Picks the credits file path by format, parses its "bees" array into id and per-language
     * names, and returns them sorted by id. The two install formats search for credits.json under
     * any path prefix and throw if none is present.
     */
    private static List<PreviewBee> readBees(DesignerProjectFiles.PreparedExport preview) {
        String metadata = "data/productivebeesgenesis/bee_designer/credits.json";
        if (preview.format().equals("portable")) {
            metadata = "bee-collection.json";
        } else if (preview.format().endsWith("kubejs")) {
            metadata = "kubejs/" + metadata;
        } else if (preview.format().equals("install_datapack")
                || preview.format().equals("install_world_datapack")) {
            metadata = preview.files().keySet().stream()
                    .filter(path -> path.endsWith("/data/productivebeesgenesis/bee_designer/credits.json"))
                    .findFirst().orElseThrow();
        }
        JsonObject document = JsonParser.parseString(preview.files().get(metadata)).getAsJsonObject();
        List<PreviewBee> entries = new ArrayList<>();
        for (JsonElement element : document.getAsJsonArray("bees")) {
            JsonObject entry = element.getAsJsonObject();
            Map<String, String> names = new HashMap<>();
            entry.getAsJsonObject("names").entrySet()
                    .forEach(name -> names.put(name.getKey(), name.getValue().getAsString()));
            entries.add(new PreviewBee(entry.get("id").getAsString(), Map.copyOf(names)));
        }
        return entries.stream().sorted(Comparator.comparing(PreviewBee::id)).toList();
    }

    private static String formatBytes(long bytes) {
        // 1023 gives "1023 B", 1536 gives "1.5 KiB", 1048576 gives "1.0 MiB".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0 * 1024.0));
    }

    // Cuts text to the given pixel width, ending with an ellipsis when it doesn't fit.
    private static String shorten(String text, int maxWidth) {
        Font font = DesignerFonts.body();
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Leaves room for the ellipsis; Math.max keeps the width at zero when maxWidth is narrower
        // than the ellipsis itself.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    private record PreviewBee(String id, Map<String, String> names) {
        String label(String language) {
            // Falls back from the client language to en_us, then to ""; a blank name shows only
            // the id, otherwise "Name [id]".
            String name = names.getOrDefault(language, names.getOrDefault("en_us", ""));
            return name.isBlank() ? id : name + " [" + id + "]";
        }
    }

    private record PreviewFile(String path, String name, String directory, String type,
                               String glyph, long bytes, String search, String operation) {
        PreviewFile(String path, String content, String operation) {
            // With no '/' in the path, lastIndexOf gives -1, so the name is the whole path; the
            // size counts UTF-8 bytes of the content.
            this(path, path.substring(path.lastIndexOf('/') + 1), directory(path), type(path),
                    glyph(path), content.getBytes(StandardCharsets.UTF_8).length,
                    path.toLowerCase(Locale.ROOT), operation);
        }

        private static String directory(String path) {
            int separator = path.lastIndexOf('/');
            return separator < 0 ? "" : path.substring(0, separator);
        }

        /**
         * Strips a kubejs/ prefix and then one bee-designer pack root (plain datapack, a world's
         * datapack or the resource pack) before classifying. E.g.
         * "saves/W/datapacks/bee-designer/data/ns/productivebees/x.json" reduces to
         * "data/ns/productivebees/x.json", then to "productivebees/x.json", giving "bee".
         */
        private static String type(String path) {
            String relative = path.startsWith("kubejs/") ? path.substring("kubejs/".length()) : path;
            if (relative.startsWith("datapacks/bee-designer/")) {
                relative = relative.substring("datapacks/bee-designer/".length());
            } else if (relative.startsWith("saves/") && relative.contains("/datapacks/bee-designer/")) {
                relative = relative.substring(relative.indexOf("/datapacks/bee-designer/")
                        + "/datapacks/bee-designer/".length());
            } else if (relative.startsWith("resourcepacks/bee-designer/")) {
                relative = relative.substring("resourcepacks/bee-designer/".length());
            }
            if (relative.startsWith("assets/") && relative.contains("/lang/") && relative.endsWith(".json")) {
                return "names";
            }
            if (relative.startsWith("server_scripts/") && relative.endsWith(".js")) {
                return "script";
            }
            if (relative.startsWith("data/")) {
                // Skips the namespace segment after "data/" so the check sees the folder inside
                // the namespace.
                String logical = relative.substring(relative.indexOf('/', "data/".length()) + 1);
                if (logical.startsWith("productivebees/")) {
                    return "bee";
                }
                if (logical.startsWith("recipe/")) {
                    return "recipe";
                }
            }
            // Checked after the names, script and data cases, so only remaining paths ending in
            // /index.json become "project".
            if (relative.endsWith("/index.json")) {
                return "project";
            }
            if (relative.endsWith(".txt")) {
                return "text";
            }
            return "metadata";
        }

        private static String glyph(String path) {
            // Order matters: a .js file is "JS" even if it sits under /lang/.
            if (path.endsWith(".js")) {
                return "JS";
            }
            if (path.contains("/lang/")) {
                return "Aa";
            }
            return path.endsWith(".txt") ? "T" : "{}";
        }
    }

    /**
     * Precomputes the shortened texts and widths once in the constructor, since the row width is
     * fixed for the row's life.
     */
    private static final class FileRow extends DesignerTheme.Action {
        private final String filename;
        private final String detail;
        private final String size;
        private final String glyph;
        private final int sizeWidth;
        private final int glyphWidth;

        FileRow(int x, int y, int width, PreviewFile file, Runnable open) {
            super(x, y, width, Component.literal(file.path()), open);
            height = 32;
            net.minecraft.client.gui.Font font = DesignerFonts.body();
            size = formatBytes(file.bytes());
            sizeWidth = font.width(size);
            // Leaves room for the size text on the right plus 48 px for the icon and padding.
            filename = shorten(file.name(), width - sizeWidth - 48);
            String type = tr("export_list_type_" + file.type()).getString();
            if (!file.operation().isEmpty()) {
                type = tr("install_operation." + file.operation()).getString() + " · " + type;
            }
            String directory = file.directory();
            // When type and directory don't fit, keeps the first and last folders:
            // "data/ns/recipe" becomes "data/…/recipe".
            if (font.width(type + " · " + directory) > width - 40 && directory.contains("/")) {
                directory = directory.substring(0, directory.indexOf('/') + 1) + "…/"
                        + directory.substring(directory.lastIndexOf('/') + 1);
            }
            detail = shorten(type + (directory.isEmpty() ? "" : " · " + directory), width - 40);
            glyph = file.glyph();
            glyphWidth = font.width(glyph);
            // The tooltip gives the full path, the unshortened type and the exact byte count.
            setTooltip(Tooltip.create(Component.literal(file.path()).append("\n")
                    .append(Component.translatable("designer.export_list_file_details",
                            type, file.bytes())).append("\n").append(tr("export_list_open"))));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // renderSurface returns the pressed offset, which shifts every line below down while
            // the row is held.
            int pressedOffset = renderSurface(graphics);
            DesignerPalette colors = DesignerTheme.colors();
            net.minecraft.client.gui.Font font = DesignerFonts.body();
            int iconX = getX() + 9;
            int iconY = getY() + 6 + pressedOffset;
            // Two fills draw a 16 by 20 icon box with a one-pixel border.
            graphics.fill(iconX, iconY, iconX + 16, iconY + 20, colors.border());
            graphics.fill(iconX + 1, iconY + 1, iconX + 15, iconY + 19, colors.panel());
            // Centers the glyph in the 16 px icon box.
            graphics.drawString(font, glyph, iconX + (16 - glyphWidth) / 2, iconY + 6,
                    active ? colors.accent() : colors.muted(), false);
            graphics.drawString(font, filename, getX() + 32, getY() + 5 + pressedOffset, textColor(), false);
            graphics.drawString(font, size, getRight() - sizeWidth - 8, getY() + 5 + pressedOffset, colors.muted(), false);
            graphics.drawString(font, detail, getX() + 32, getY() + 18 + pressedOffset, colors.muted(), false);
        }
    }

    /**
     * Called from init and every tick, so the button text follows the name field as it is typed;
     * the active state is recomputed on each call.
     */
    private void updateName() {
        String name = options.get("name").getAsString();
        if (!displayedName.equals(name)) {
            displayedName = name;
            confirm.setMessage(Component.translatable(applyToWorld ? "designer.export_and_apply_named"
                    : "designer.export_named", name + ".zip"));
        }
        confirm.active = !writing && result == null;
    }

    @Override
    public void tick() {
        if (!installation) {
            updateName();
        }
    }

    /**
     * The name is checked before writing is set, so an invalid name leaves the screen idle and
     * only shows the error text. The callbacks rebuild only if this screen is still current, and
     * the final rebuild shows the disabled, in-progress state at once.
     */
    private void write() {
        try {
            String name = installation ? "" : BeeDesignerExportName.validate(options.get("name").getAsString());
            writing = true;
            status = installation ? "designer.installing_client" : "designer.status.exporting";
            DesignerProjectFiles.writeExport(preview, name, path -> {
                writing = false;
                result = path;
                exported.accept(path);
                String key = installation ? "designer.install_complete" : "designer.status.exported";
                // A world datapack install uses its own completion message in place of the install
                // one.
                if (preview.format().equals("install_world_datapack")) {
                    key = "designer.world_install_complete";
                }
                status = Component.translatable(key, path.toString()).getString();
                if (minecraft.screen == this) {
                    rebuild();
                }
            }, error -> {
                writing = false;
                // Only installs are locked after a failure; a failed export can be confirmed
                // again.
                installationFailed = installation;
                status = error;
                if (minecraft.screen == this) {
                    rebuild();
                }
            });
        } catch (IllegalArgumentException error) {
            status = error.getMessage();
        }
        rebuild();
    }

    @Override
    public void onClose() {
        if (!writing) {
            minecraft.setScreen(parent);
        }
    }
}
