/*
 * Shows where a bee designer document's source files come from, and loads that list without
 * blocking the client thread. `init` rebuilds the rows from the current state (an error, still
 * loading, or entries grouped by kind) and starts `request` only once. `request` reads language
 * files on the client, then builds a snapshot on the integrated server thread or from the document
 * alone. It locates the files on a background executor and returns to the client thread, where
 * stale results are dropped by comparing the `query` token. `removed` bumps that token so replies
 * still in flight are ignored.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerOrigins;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSources;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

final class DesignerOriginsScreen extends DesignerFormScreen {
private final Screen parent;
private final JsonObject document;
private List<BeeDesignerOrigins.FileSource> entries = List.of();
private boolean completed;
private boolean started;
private long query;
private String failure = "";

DesignerOriginsScreen(Screen parent, JsonObject document) {
    super(tr("source_files"));
    this.parent = parent;
    // A Gson deep copy, so later changes to the caller's object do not alter the id or names used
    // in the lookup.
    this.document = document.deepCopy();
    editorParent = parent;
}

@Override protected void init() {
    begin();
    note("", Component.literal(document.get("id").getAsString()));
    note("", tr("origin_files_help"));
    note("", Component.translatable("designer.origin_translation_key", BeeDesignerDocument.translationKey(document.get("id").getAsString())));
    // `init` runs again on every `rebuild`, so this chain picks what to show from the fields set
    // by `request` and `failed`; a failure message wins over both other states.
    if (!failure.isEmpty()) note("", Component.translatable("designer.origin_files_failed", failure));
    else if (!completed) note("", tr("origin_files_loading"));
    else {
        if (entries.isEmpty()) note("", tr("origin_files_empty"));
        // This fixed list sets the order of the sections; an entry whose kind is not in it is not
        // shown.
        for (String kind : List.of("definition", "compatibility", "recipe", "editor_document", "language", "kube_script", "notice")) {
            var group = entries.stream().filter(source -> source.kind().equals(kind)).toList();
            if (group.isEmpty()) continue;
            section("origin_kind_" + kind);
            group.forEach(this::source);
        }
    }
    finishRows();
    button(left + contentWidth - 100, footerY(), 100, Component.translatable("gui.done"), this::onClose);
    // `started` stops rebuilds from sending another request; `removed` clears it so a reopened
    // screen asks again.
    if (!started) request();
}

private void source(BeeDesignerOrigins.FileSource source) {
    if (!source.resource().isEmpty()) note("", Component.translatable("designer.origin_resource", source.resource()));
    if (!source.sourcePack().isEmpty()) note("", Component.translatable("designer.origin_pack", source.sourcePack()));
    if (!source.note().isEmpty()) note("", tr(source.note()));
    // Entries without a file end here, so they get no copy-path or open-folder buttons.
    if (source.file() == null) return;
    note("", Component.literal(source.file().toString()));
    if (!source.archiveEntry().isEmpty()) note("", Component.translatable("designer.origin_archive_entry", source.archiveEntry()));
    if (source.line() > 0) note("", Component.translatable("designer.origin_script_line", source.line()));
    rows.add(new Row("", (x, y, w) -> {
    // Two equal buttons with a 6-pixel gap: for w = 206, half = 100 and the second button starts
    // at x + 106.
    int half = (w - 6) / 2;
    button(x, y, half, tr("copy_path"), () -> {minecraft.keyboardHandler.setClipboard(source.file().toString()); status = "designer.status.path_copied";});
    button(x + half + 6, y, half, tr("open_folder"), () -> DesignerProjectFiles.openDirectory(source.file().getParent(), false, status -> this.status = status));
    }, 20, true));
}

private void request() {
    started = true;
    // Each new request or screen removal increments `query`, so a callback holding an older token
    // knows it is stale.
    long token = ++query;
    ClientPacketListener connection = minecraft.getConnection();
    var server = minecraft.getSingleplayerServer();
    // Order is kept and duplicates are dropped: the current language comes first, then zh_cn and
    // en_us, so a current en_us appears only once.
    var languages = new LinkedHashSet<String>(List.of(minecraft.options.languageCode, "zh_cn", "en_us"));
    // Adds at most eight language keys from the document's "names".
    if (document.has("names")) document.getAsJsonObject("names").keySet().stream().limit(8).forEach(languages::add);
    var requestedLanguages = List.copyOf(languages);
    CompletableFuture<BeeDesignerOrigins.Snapshot> snapshot = new CompletableFuture<>();
    List languageFiles;
    try {
        // Runs synchronously before any async step; a RuntimeException here, or while scheduling
        // on the server, is reported at once and no future is chained.
        languageFiles = BeeDesignerOrigins.languages(minecraft.getResourceManager(), document, requestedLanguages);
        if (server == null) snapshot.complete(BeeDesignerOrigins.remote(document));
        else server.execute(() -> {
        try {snapshot.complete(BeeDesignerOrigins.snapshot(server, document, requestedLanguages));}
        catch (RuntimeException error) {snapshot.completeExceptionally(error);}
        });
    } catch (RuntimeException error) {
        failed(token, error);
        return;
    }
    // `locate` does I/O on the background executor; the checked IOException is wrapped so it
    // reaches `whenComplete` as the error.
    snapshot.thenCompose(value -> CompletableFuture.supplyAsync(() -> {
    try {return new Located(value.generation(), BeeDesignerOrigins.locate(value, languageFiles));}
    catch (IOException error) {throw new CompletionException(error);}
    }, Util.backgroundExecutor()))
        .whenComplete((label, error) -> minecraft.execute(() -> {
        // Ignore results that arrive after the screen, connection or request has changed
        if (query != token || minecraft.screen != this || minecraft.getConnection() != connection || minecraft.getSingleplayerServer() != server) return;
        if (error != null) {failed(token, error); return;}
        completed = true;
        // In singleplayer the snapshot's generation must still equal the current
        // `BeeDesignerSources.generation`; if sources were reloaded meanwhile, a message is shown
        // instead of outdated entries.
        if (server == null || label.generation() == BeeDesignerSources.generation) entries = label.entries();
        else failure = tr("origin_reload_changed").getString();
        rebuild();
        }));
}

private void failed(long token, Throwable error) {
    if (query != token || minecraft.screen != this) return;
    while (error instanceof java.util.concurrent.CompletionException && error.getCause() != null) error = error.getCause();
    ProductiveBeesGenesis.LOGGER.warn("Cannot locate bee designer source files for {}", document.get("id"), error);
    completed = true;
    // Falls back to the class name so `failure` is never empty, which keeps `init` on the failure
    // branch.
    failure = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    rebuild();
}

@Override public void removed() {super.removed(); query++; started = false;}
@Override public void onClose() {minecraft.setScreen(parent);}

/**
 * Carries the snapshot's generation with the located entries so the client-thread handler can
 * compare it with the current one.
 */
private record Located(long generation, List<BeeDesignerOrigins.FileSource> entries) {}
}
