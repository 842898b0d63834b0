/*
 * Shows one page of revision history, fetched asynchronously, as one button per entry that opens
 * that revision. Previous, next and refresh buttons call query, which sends a request and records
 * its id. receive and failed act only when their id matches the latest request, and then call
 * rebuild. tick turns a request outstanding for over ten seconds into a failure.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;

/** Lists the paged revision history requested through the designer client. */
final class DesignerHistoryScreen extends DesignerFormScreen {
  private final BeeDesignerScreen parent;
  private JsonObject history;
  private int historyPage;
  /**
   * Id of the latest request; replies carrying any other id are ignored, so a stale page cannot
   * overwrite a newer one.
   */
  private long request;
  private boolean loading;
  /**
   * Stays zero until the first query, which is how init sends the first request only once.
   */
  private long requestedAt;

  DesignerHistoryScreen(BeeDesignerScreen parent) {
    super(tr("history"));
    this.parent = parent;
    editorParent = parent;
  }

  @Override
  protected void init() {
    begin();
    note("", tr("history_help"));
    // Only queries automatically before any request has been made, so rebuilding during loading or
    // after a failure does not resend.
    if (history == null) {
      if (!loading && requestedAt == 0L) {
        query();
      }
      note("", tr(loading ? "history_loading" : "history_retry"));
    } else {
      if (history.getAsJsonArray("entries").isEmpty()) {
        note("", tr("history_empty"));
      }
      for (var element : history.getAsJsonArray("entries")) {
        JsonObject entry = element.getAsJsonObject();
        rows.add(new DesignerFormScreen.Row("", (x, y, width) -> button(x, y, width,
          Component.literal(entry.get("modified").getAsString() + " · " + entry.get("revision").getAsString()),
          () -> minecraft.setScreen(new DesignerRevisionScreen(this, parent, entry.get("revision").getAsString())))));
      }
    }
    finishRows();
    button(left, footerY(), 24, Component.literal("‹"), () -> {
      historyPage--;
      query();
    }).active = historyPage > 0;
    button(left + 30, footerY(), 24, Component.literal("›"), () -> {
      historyPage++;
      query();
    }).active = history != null && historyPage + 1 < history.get("pages").getAsInt();
    button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.done"), this::onClose);
    button(left + 60, footerY(), 80, tr("refresh"), () -> {
      query();
      rebuild();
    }).active = !loading;
  }

  private void query() {
    JsonObject arguments = new JsonObject();
    arguments.addProperty("page", historyPage);
    request = BeeDesignerClient.request("history", arguments);
    // A negative id means no request went out, so loading stays false and the status shows a
    // session error instead.
    loading = request >= 0;
    requestedAt = System.currentTimeMillis();
    status = loading ? "designer.history_loading" : "designer.error.designer_session";
  }

  void receive(long requestId, JsonObject response) {
    if (requestId == request) {
      loading = false;
      status = "";
      history = response;
      // The page index comes from the response rather than the one requested.
      historyPage = response.get("page").getAsInt();
      rebuild();
    }
  }

  void failed(long requestId, String translationKey) {
    if (requestId == request) {
      loading = false;
      status = translationKey;
      rebuild();
    }
  }

  @Override
  public void tick() {
    // Passes the current request id, so failed accepts it and shows the retry text.
    if (loading && System.currentTimeMillis() - requestedAt > 10_000L) {
      failed(request, "designer.history_retry");
    }
  }

  @Override
  public void onClose() {
    minecraft.setScreen(parent);
  }
}
