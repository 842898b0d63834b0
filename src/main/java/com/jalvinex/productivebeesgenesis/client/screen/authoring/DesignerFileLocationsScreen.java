/*
 * Shows the designer's working folders on this machine and, when a singleplayer world is running,
 * that world's designer folders, each with a copy-path and an open-folder button. addLocations is
 * static and takes any DesignerFormScreen, so other forms can embed the same list; this screen
 * only wraps it with a Done button. Workspace folders and the instance datapack folder are opened
 * with creation allowed, while the recent-export and world folders are passed with creation turned
 * off.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

/** Local project, export, and world folders with open/copy actions. */
final class DesignerFileLocationsScreen extends DesignerFormScreen {
    private final Screen parent;

    DesignerFileLocationsScreen(Screen parent) {
        super(tr("file_locations"));
        this.parent = parent;
        this.editorParent = parent;
    }

    @Override
    protected void init() {
        begin();
        addLocations(this);
        finishRows();
        button(left + contentWidth - 100, footerY(), 100, Component.translatable("gui.done"), this::onClose);
    }

    static void addLocations(DesignerFormScreen screen) {
        // Most paths sit under the workspace; only the installed datapacks folder is resolved
        // against the game directory.
        Path workspace = DesignerProjectFiles.workspace();
        screen.note("", tr("files_instance_help"));
        folder(screen, "files_workspace", workspace, "files_workspace_help", true);
        folder(screen, "files_drafts", workspace.resolve("drafts"), "files_drafts_help", true);
        folder(screen, "files_recycle", workspace.resolve("drafts-archive"), "files_recycle_help", true);
        folder(
            screen,
            "files_datapack",
            workspace.resolve("productivebeesgenesis/bee_designer/exports"),
            "files_datapack_help",
            true);
        folder(screen, "files_kubejs", workspace.resolve("kubejs-exports"), "files_kubejs_help", true);
        folder(screen, "files_collections", workspace.resolve("collections"), "files_collections_help", true);
        folder(
            screen,
            "files_installed_datapacks",
            Minecraft.getInstance().gameDirectory.toPath().resolve("datapacks/bee-designer"),
            "files_installed_datapacks_help",
            true);
        folder(screen, "files_machines", workspace.resolve("machine-exports"), "files_machines_help", true);
        folder(screen, "files_themes", workspace.resolve("themes"), "files_themes_help", true);
        folder(screen, "files_sources", workspace.resolve("machine-sources"), "files_sources_help", true);
        // lastExport is null when nothing has been exported, and the section is then left out;
        // otherwise its parent folder is offered, with the file name shown below it.
        Path recent = DesignerProjectFiles.lastExport();
        if (recent != null) {
            folder(screen, "files_recent_export", recent.getParent(), "files_recent_export_help", false);
            screen.note("", Component.literal(recent.getFileName().toString()));
        }
        screen.section("files_world");
        IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
        // With no integrated server the world lives on a remote server, not on this machine, so
        // only its relative layout is shown as plain text.
        if (server == null) {
            screen.note("", tr("files_remote_help"));
            screen.note("", Component.literal("<world>/productivebeesgenesis/bee_designer/exports"));
            screen.note("", Component.literal("<world>/datapacks"));
        } else {
            // The world root is made absolute and normalized so the shown and copied paths are
            // complete.
            Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            screen.note("", tr("files_world_help"));
            folder(
                screen,
                "files_world_exports",
                world.resolve("productivebeesgenesis/bee_designer/exports"),
                "files_world_exports_help",
                false);
            folder(screen, "files_world_datapacks", world.resolve("datapacks"), "files_world_datapacks_help", false);
            folder(
                screen,
                "files_world_history",
                world.resolve("productivebeesgenesis/bee_designer"),
                "files_world_history_help",
                false);
        }
    }

    private static void folder(
        DesignerFormScreen screen, String key, Path path, String summary, boolean createIfMissing) {
        screen.section(key);
        screen.note("", tr(summary));
        screen.note("", Component.literal(path.toString()));
        screen.rows.add(new Row("", (x, y, width) -> {
            // Two equal buttons with a 6-pixel gap; e.g. a 200-pixel row gives 97-pixel buttons at
            // x and x + 103.
            int second = (width - 6) / 2;
            screen.button(x, y, second, tr("copy_path"), () -> {
                // The path is captured when the row is built, so the button copies exactly the
                // path shown above it.
                Minecraft.getInstance().keyboardHandler.setClipboard(path.toString());
                screen.status = "designer.status.path_copied";
            });
            screen.button(x + second + 6, y, second, tr("open_folder"),
                () -> DesignerProjectFiles.openDirectory(path, createIfMissing, error -> screen.status = error));
        }, 20, true));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
