/*
 * Runs the client-side editor for bee definitions, in which one mutable JSON object, `document`,
 * is edited across seven tabs, and a separate `myriad` object is edited on the last tab. `init`
 * builds the rows for the current tab, and child screens and callbacks change `document` in place.
 * Requests go out through `BeeDesignerClient`, and their replies come back through `receive`,
 * which matches each reply to a stored request id. `advanceEditGeneration` must run before
 * `document` is replaced or rewritten as a whole, because the generation it bumps, together with
 * `EditIdentity` snapshots and the draft-save sequence, is how late replies and save callbacks
 * recognise that they are stale. Drafts are saved from `tickDraft`, Ctrl+S and confirmation
 * dialogs. Dirty state comes from comparing the document's fingerprint with the applied
 * fingerprint.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerLifecycle;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMyriad;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.jalvinex.productivebeesgenesis.util.PBConstants;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/** Tabs carry the object through creation, editing, review, publication reporting, and reconciliation. */
public final class BeeDesignerScreen extends DesignerFormScreen {
	/**
	 * The array index is the tab number. Tabs 0 (library) and 6 (myriad) work without a document,
	 * while tabs 1–5 are editor pages that `navigate` and `init` only allow once a document is
	 * loaded.
	 */
	private static final String[] TABS = {
		"library", "basics", "attributes", "acquisition", "production", "review", "myriad"
	};
	/**
	 * Gates the Apply, reconcile and myriad-save buttons, and decides whether `onClose` prompts to
	 * save unsaved myriad changes.
	 */
	final boolean canPublish;
	private final DesignerDraftHistory history = new DesignerDraftHistory();
	private final DesignerPreview preview = new DesignerPreview();
	private final DesignerMyriadPage myriadPage = new DesignerMyriadPage();
	private final DesignerLibraryPage library = new DesignerLibraryPage();
	private final DesignerReviewPage review = new DesignerReviewPage();
	private final DesignerIdentityField identityField = new DesignerIdentityField();
	DesignerTutorialScreen tutorial;
	/**
	 * The draft being edited; null means only the library and myriad tabs are reachable. Several
	 * checks compare it by reference (`==`), so code that edits it in place keeps pending
	 * callbacks valid, while replacing it invalidates them.
	 */
	private JsonObject document;
	/**
	 * Edited on tab 6 and loaded lazily the first time that tab opens; it counts as dirty while
	 * its fingerprint differs from its own "baseline" string.
	 */
	private JsonObject myriad;
	/**
	 * The last check result; `hasDiagnostic` uses it only while its "fingerprint" still equals the
	 * document's current fingerprint.
	 */
	private JsonObject diagnostics;
	/**
	 * The last status body from the server; its "busy", "uncertain" and "phase" fields drive
	 * `publishing`, the reconcile offer and the myriad warning.
	 */
	private JsonObject publication;
	/**
	 * Text of the document at the last save confirmed as unchanged; comparing it with
	 * `document.toString()` tells auto-save and `changeDocument` whether a save is still needed.
	 */
	private String savedDraft = "";
	/**
	 * A copy of the document taken the last time `tickDraft` saw a change, with its fingerprint
	 * cached so `dirty()` need not recompute it while nothing has changed.
	 */
	private JsonObject observed;
	private String observedFingerprint = "";
	/**
	 * Fingerprint of the version applied on the server, or "" when the baseline is "new";
	 * `dirty()` compares against it.
	 */
	private String applied = "";
	/**
	 * The applied version used as the "before" side of the change list; it stays null when the
	 * loaded document is not itself that version.
	 */
	private JsonObject appliedDocument;
	/**
	 * Caches the change list until the document differs from this copy.
	 */
	private JsonObject changesSnapshot;
	private List<DesignerDraftHistory.Change> changedFields = List.of();
	private int tab;
	private long changedAt;
	/**
	 * Id of the outstanding "detail" request, or -1 when none is pending; `receive` drops detail
	 * and myriad replies carrying any other id.
	 */
	private long detailRequest = -1;
	/**
	 * Bumped by `advanceEditGeneration`; async callbacks capture it and do nothing once it has
	 * moved on.
	 */
	private long editGeneration = 0;
	/**
	 * Snapshot of the edit state taken when the detail request was sent; the reply is used only if
	 * `currentEdit` still accepts it.
	 */
	private EditIdentity detailIdentity;
	/**
	 * Id the pending detail reply must name, since the server may answer for a different bee.
	 */
	private String detailTarget = "";
	/**
	 * Identify the outstanding apply: the same document object, a copy of it as submitted, the
	 * generation and the request id. `acceptApplied` merges the server result only while all of
	 * them still match.
	 */
	private JsonObject submittedDocument;
	private JsonObject submittedSnapshot;
	private long submittedGeneration;
	private long submittedRequest = -1;
	/**
	 * Random token sent with each apply; `publication_state` events carrying another token are
	 * ignored, and the token is passed on to complete the batch record after the post-apply save.
	 */
	private UUID publicationToken;
	/**
	 * Time of the last status poll; `tick` polls every 1.5 s while publishing.
	 */
	private long statusAt;
	/**
	 * Time of the latest detected change; while non-zero, history takes a snapshot once 500 ms
	 * pass without further changes.
	 */
	private long historyAt;
	private long lastAutoSaveAt;
	/**
	 * True while a draft save started by this screen is in flight; auto-save waits for it to
	 * finish.
	 */
	private boolean draftSaving;
	/**
	 * Suspends `tickDraft` while the loaded draft is being deleted, so auto-save cannot write it
	 * back.
	 */
	private boolean discardingDraft;
	/**
	 * Each save takes the next number, and its callback acts only if its number is still the
	 * latest. Bumping the number therefore invalidates every save in flight.
	 */
	private long draftSaveSequence;
	/**
	 * Pending identity-field input at the last confirmed save, compared like `savedDraft`.
	 */
	private String savedPending = "";
	private boolean initialized;
	/**
	 * Set when a rebuild had to wait for a dropdown, drag or leave animation to finish; `tick`
	 * retries it.
	 */
	private boolean refreshPending;
	/**
	 * Asks the next refresh to reload the library, because draft files changed while tab 0 was
	 * shown.
	 */
	private boolean draftsRefreshPending;
	/**
	 * True while an apply, reconcile or myriad save is outstanding; it disables editing actions
	 * and turns on status polling.
	 */
	private boolean publishing;
	/**
	 * Keeps `finishDetailRequest` from clearing `publishing` until a status reply reports the
	 * server is no longer busy.
	 */
	private boolean reconciling;
	private boolean advanced;
	private boolean reviewOverview = true;
	/**
	 * Tell `receive("detail")` what to do with the next detail reply: open a copy, restore a
	 * deleted bee, or merge an imported document. `advanceEditGeneration` clears them.
	 */
	private boolean copyAfterLoad;
	private boolean restoreAfterLoad;
	private boolean deletionConfirmed;
	private JsonObject importAfterLoad;
	/**
	 * True when the pending import came from a local draft file, so the result is recorded as
	 * already saved.
	 */
	private boolean localDraftAfterLoad;
	/**
	 * Recovery entries set aside from an imported document until it is loaded; they are put back
	 * by `restoreRecovery`.
	 */
	private JsonArray recoveryAfterLoad;
	/**
	 * Id of the recovery entry whose editor is currently open; when this screen is shown again
	 * with it still set, `tickDraft` opens the next recovery editor.
	 */
	private String activeRecovery;
	/**
	 * Fingerprint of the document as last submitted for apply; cleared when the apply reply
	 * arrives.
	 */
	private String submitted = "";
	/**
	 * Fingerprint of `myriad` as sent for saving; a later reply keeps the user's newer edits when
	 * the two no longer match.
	 */
	private String submittedMyriad = "";
	/**
	 * Runs after a successful myriad save, but only if myriad is no longer dirty and this screen
	 * is shown; `onClose` uses it to close after saving.
	 */
	private Runnable afterMyriadSaved;
	private long myriadSaveRequest = -1;
	/**
	 * Created only by `editorTools`; `tick` refreshes whether they are active, so they stay null
	 * in compact layouts.
	 */
	private Button undoButton;
	private Button redoButton;

	public BeeDesignerScreen(boolean canPublish) {
		super(tr("title"));
		this.canPublish = canPublish;
	}

	/**
	 * Passes request id 0, so a body reporting "detail_pending" is accepted only if it matches the
	 * detail state rules in `updatePublication`.
	 */
	void initialPublication(JsonObject publication) {
		updatePublication(0, publication);
	}

	boolean isPublishing() {
		return publishing;
	}

	/**
	 * A status reply that reports a pending detail read is accepted only when it answers the
	 * current detail request for the same target; anything else is an older read and is dropped.
	 */
	private void updatePublication(long request, JsonObject publication) {
		if (publication.has("detail_pending") && (request != detailRequest
			|| !detailTarget.equals(publication.get("detail_pending").getAsString()))) return;
		this.publication = publication;
		boolean loadingDetail = publication.has("detail_loading")
			&& publication.get("detail_loading").getAsBoolean();
		// `&&` binds tighter than `||`, so an outstanding myriad save always counts as publishing,
		// while "busy" counts only when it does not come from a detail read. For example, busy
		// true with detail_loading true and no myriad save gives false.
		publishing = myriadSaveRequest >= 0 || publication.get("busy").getAsBoolean()
			&& !publication.has("detail_pending") && !loadingDetail;
		// Reconciling ends once the server reports it is idle, which lets `finishDetailRequest`
		// clear `publishing` later.
		if (!publication.get("busy").getAsBoolean()) reconciling = false;
		if (publication.has("initializing") && publication.get("initializing").getAsBoolean()) {
			status = "designer.status.initializing";
		} else if (publication.has("detail_pending")) {
			status = "designer.status.reading_pending";
		} else if (publication.get("uncertain").getAsBoolean()) {
			status = BeeDesignerDocument.text(publication, "message",
				"designer.batch_import_unknown");
		} else if (status.equals("designer.status.initializing")
			|| status.equals("designer.status.reading_pending")) {
			status = detailRequest >= 0 ? "designer.status.loading" : "";
		}
	}

	/**
	 * Clears detail tracking and patches the cached status, so a busy flag raised only by this
	 * detail load no longer makes the screen look busy.
	 */
	private void finishDetailRequest() {
		detailRequest = -1;
		detailIdentity = null;
		detailTarget = "";
		if (publication != null) {
			publication.remove("detail_pending");
			if (publication.has("detail_loading") && publication.get("detail_loading").getAsBoolean()) {
				publication.addProperty("detail_loading", false);
				publication.addProperty("busy", false);
			}
		}
		// Publishing stays on while an apply, a myriad save or a reconcile is still outstanding.
		if (submittedRequest < 0 && myriadSaveRequest < 0 && !reconciling) publishing = false;
		if (status.equals("designer.status.loading") || status.equals("designer.status.reading_pending")) {
			status = "";
		}
	}

	@Override
	protected boolean showsInventory() {
		// Only the acquisition (3) and production (4) tabs show the player inventory.
		return tab == 3 || tab == 4;
	}

	@Override
	protected void init() {
		begin();
		// Records the current document into history on every rebuild, so edits made on child
		// screens become an undo step.
		if (document != null) history.capture(document);
		// The first `init` only asks for the library catalog and publication status; later
		// rebuilds reuse the replies.
		if (!initialized) {
			initialized = true;
			library.request();
			BeeDesignerClient.request("status", new JsonObject());
		}
		boolean sidebar = hasSidebar();
		boolean inlinePreview = hasInlinePreview();
		// True only on tabs 1–5 with a document loaded; this decides whether the undo/redo and
		// tool controls appear.
		boolean editor = document != null && tab > 0 && tab < 6;
		// The sidebar layout (frame at least 760×248) stacks the seven steps 24 px apart and marks
		// a step with "!" when it has a current error.
		if (sidebar) {
			for (int i = 0; i < TABS.length; i++) {
				final int target = i;
				Component label = tr(TABS[i]);
				if (hasDiagnostic(i)) {
					label = label.copy().append(Component.literal("  !")
						.withColor(DesignerTheme.colors().error() & 0xFFFFFF));
				}
				DesignerTheme.Step step = addRenderableWidget(new DesignerTheme.Step(
					frameLeft + 8, frameTop + 34 + i * 24, 106, i, i == tab, label,
					() -> { navigate(target); }));
				step.active = i == 0 || i == 6 || document != null;
			}
			// Content starts to the right of the 106 px sidebar; 138 px are removed from the width
			// to cover the sidebar plus margins.
			left = frameLeft + 122;
			contentWidth = frameWidth - 138;
		} else {
			// Without a sidebar the tabs run horizontally, with the same enabling rule as the
			// sidebar steps.
			tabs(left, frameTop + 30, contentWidth, TABS[tab], TABS,
				name -> name.equals("library") || name.equals("myriad") || document != null,
				name -> navigate(Arrays.asList(TABS).indexOf(name)));
			contentTop = frameTop + 54;
		}
		// In compact height the tools collapse into a menu; while publishing, only undo and redo
		// are disabled in it.
		if (editor && compactHeight()) {
			titleWidth -= 26;
			menu(frameLeft + frameWidth - 130, frameTop + 5, 24, "editor_tools",
				new String[] {
					"undo", "redo", "preview", advanced ? "simple_fields" : "advanced",
					"edit_history", "source_files", "collection_export" },
				value -> !publishing || !value.equals("undo") && !value.equals("redo"), this::editorTool);
		} else if (editor) {
			// Otherwise the tool row takes 24 px, and an inline preview takes 154 px of width.
			editorTools(contentTop);
			contentTop += 24;
			if (inlinePreview) contentWidth -= 154;
		}
		// A document holding unrestored recovery entries offers to reopen them or to discard all
		// of them; discarding also clears the identity input and saves the draft.
		if (document != null && document.has("_editor_recovery")) {
			note("", tr("recovery_pending_help"));
			rows.add(new Row("", (x, y, width) -> {
				int half = (width - 4) / 2;
				button(x, y, half, tr("recovered_json"), () -> restoreRecovery(false));
				button(x + half + 4, y, half, tr("discard_recovery"), () -> minecraft.setScreen(
					new DesignerConfirmationScreen(value -> resumeEditing(() -> {
						if (value) {
							document.remove("_editor_recovery");
							activeRecovery = null;
							identityField.clear();
							saveDraft();
							rebuild();
						}
					}), tr("discard_recovery"), tr("discard_recovery_help"))));
			}));
		}
		// A deleted document replaces the editor tabs with a deletion notice, plus Restore and
		// Apply buttons.
		if (document != null && BeeDesignerLifecycle.deleted(document) && tab > 0 && tab < 6) {
			rows.add(new Row("", (x, y, width) -> addRenderableWidget(new DesignerBeeButton(
				x, y, width, document.get("id").getAsString(), () -> { }))));
			// Retired ids use the retired wording; a purged document overrides it depending on
			// whether its changes have been applied yet.
			String deleteKey = BeeDesignerClient.retired(document.get("id").getAsString())
				? "delete_retired" : "delete_pending";
			if (BeeDesignerLifecycle.purged(document)) {
				deleteKey = dirty() ? "recycle_purge_pending" : "recycle_purge_complete";
			}
			note("", tr(deleteKey));
			note("", tr("delete_world_assets"));
			if (!BeeDesignerLifecycle.purged(document) || dirty()) {
				note("", tr("delete_application_help"));
			}
			rows.add(new Row("", (x, y, width) -> {
				int half = (width - 4) / 2;
				Button restore = button(x, y, half, tr("restore_bee"),
					() -> loadForRestore(document.get("id").getAsString()));
				// Restore is disabled once the document is purged.
				restore.active = !BeeDesignerLifecycle.purged(document);
				Button apply = primaryButton(x + half + 4, y, half, tr("apply"), this::confirmApply);
				apply.active = canPublish && !publishing;
			}));
		} else switch (tab) {
			case 0 -> {
				// An uncertain publication offers reconcile at the top of the library.
				if (publication != null && publication.get("uncertain").getAsBoolean()) {
					note("", tr("unknown_publish_help"));
					rows.add(new Row("", (x, y, width) -> {
						Button reconcile = primaryButton(x, y, width, tr("reconcile"), this::reconcile);
						reconcile.active = canPublish && !publishing;
					}));
				}
				DesignerBatchImportScreen.addPending(this);
				library.add(this);
			}
			case 1 -> {
				// Native bees allow editing of recipes only, so the basics and attributes tabs
				// show just a help note.
				if (BeeDesignerNativeBees.recipesOnly(document)) note("", tr("native_bee_help"));
				else DesignerBeeFields.appearance(this, document, advanced);
			}
			case 2 -> {
				if (BeeDesignerNativeBees.recipesOnly(document)) note("", tr("native_bee_help"));
				else DesignerBeeFields.attributes(this, document.getAsJsonObject("definition"), advanced);
			}
			case 3 -> recipes(false);
			case 4 -> recipes(true);
			case 5 -> {
				// The review tab has two subpages; switching between them resets paging.
				tabs(left, contentTop, contentWidth, reviewOverview ? "overview" : "checks",
					new String[] {"overview", "checks"}, value -> true, value -> {
						reviewOverview = value.equals("overview");
						page = 0;
						rebuild();
					});
				contentTop += 24;
				if (reviewOverview) DesignerOverviewPage.add(this, document,
					value -> navigateLocation(value, false));
				else review.add(this, document, diagnostics, publication, canPublish, publishing,
					value -> {
						// "confirm_apply" goes through the confirmation flow, and any other action
						// is sent directly by `submit`.
						if (value.equals("confirm_apply")) confirmApply();
						else submit(value);
					}, this::locate);
			}
			case 6 -> myriad();
			// Only tabs 0–6 exist; any other value means `tab` was set wrongly.
			default -> throw new IllegalStateException("Unknown editor page");
		}
		finishRows();
		if (tab == 0) library.positioned(this);
		// The preview controls are added only when at least 180 px of height are available below
		// the content top.
		if (inlinePreview && editorBottom() - contentTop >= 180) {
			preview.controls(this, frameLeft + frameWidth - 160, editorBottom() - 66, 148, false);
		}
		int footerY = footerY();
		if (document != null && tab > 0 && tab < 6) {
			// Four equal footer buttons, each at least 30 px wide; for example, a content width of
			// 412 gives (412−12)/4 = 100.
			int width = Math.max(30, (contentWidth - 12) / 4);
			button(left, footerY, width, tr("back"), () -> navigate(tab - 1));
			button(left + width + 4, footerY, width, tr("save_draft"), this::saveDraft);
			// On the review tab the Next button runs a check instead; it stays disabled while
			// publishing.
			primaryButton(left + (width + 4) * 2, footerY, width, tr(tab == 5 ? "check" : "next_step"), () -> {
				if (tab == 5) submit("check");
				else navigate(tab + 1);
			}).active = !publishing;
			button(left + (width + 4) * 3, footerY, width, Component.translatable("gui.done"), () -> navigate(0));
		} else if (tab != 6) {
			button(left + contentWidth - 100, footerY, 100, tr("close_editor"), this::onClose);
		}
		// A sidebar layout too small for the inline preview gets a preview button below the steps
		// that opens a full-screen preview.
		if (!inlinePreview && document != null && sidebar) {
			button(frameLeft + 8, frameTop + 210, 106, tr("preview"),
				() -> minecraft.setScreen(new DesignerPreviewScreen(this, document)));
		}
	}

	private boolean hasSidebar() {
		// The sidebar layout needs a frame of at least 760×248.
		return frameWidth >= 760 && frameHeight >= 248;
	}

	private boolean hasInlinePreview() {
		// The inline preview needs a frame of at least 620×248 and appears only on editor tabs
		// 1–5.
		return frameWidth >= 620 && frameHeight >= 248 && document != null && tab > 0 && tab < 6;
	}

	/**
	 * The undo and redo glyph buttons sit 25 px apart; other tools are placed from left+50 as long
	 * as they fit before the last 31 px, which are kept for the overflow menu. Each tool is
	 * max(40, text width + 14) px wide. The loop does not stop at the first tool that fails to
	 * fit, so a shorter tool further down the list can still be shown.
	 */
	private void editorTools(int y) {
		undoButton = button(left, y, 22, Component.literal("\u21b6"),
			() -> restore(-1));
		undoButton.setTooltip(Tooltip.create(tr("undo")));
		redoButton = button(left + 25, y, 22, Component.literal("\u21b7"),
			() -> restore(1));
		redoButton.setTooltip(Tooltip.create(tr("redo")));
		int x = left + 50;
		List<String> visible = new ArrayList<>();
		String advancedKey = advanced ? "simple_fields" : "advanced";
		for (String key : new String[] {
			"preview", advancedKey, "edit_history", "source_files", "collection_export" }) {
			int toolWidth = Math.max(40, font.width(tr(key)) + 14);
			if (x + toolWidth <= left + contentWidth - 31) {
				button(x, y, toolWidth, tr(key), () -> editorTool(key));
				visible.add(key);
				x += toolWidth + 4;
			}
		}
		String[] hidden = Arrays.stream(
			new String[] { "preview", advancedKey, "edit_history", "source_files", "collection_export" })
			.filter(key -> !visible.contains(key)).toArray(String[]::new);
		if (hidden.length > 0) menu(left + contentWidth - 26, y, 26, "editor_tools", hidden,
			value -> true, this::editorTool);
	}

	/**
	 * History records the document first, so the current state can be picked in the history
	 * screen. The chosen entry then replaces the document but keeps the current baseline. The
	 * generation is advanced before the swap so pending work for the old object is dropped.
	 */
	private void editorTool(String key) {
		if (key.equals("edit_history")) {
			history.capture(document);
			minecraft.setScreen(new DesignerEditHistoryScreen(this, history, value -> {
				JsonElement baseline = document.get("baseline");
				advanceEditGeneration();
				document = value;
				document.add("baseline", baseline);
				diagnostics = null;
			}));
		} else if (key.equals("source_files")) minecraft.setScreen(new DesignerOriginsScreen(this, document));
		else if (key.equals("collection_export")) minecraft.setScreen(
			new DesignerCollectionScreen(this, List.of(document.get("id").getAsString()), document));
		else editAction(key);
	}

	private void editAction(String id) {
		switch (id) {
			case "undo" -> restore(-1);
			case "redo" -> restore(1);
			case "copy" -> minecraft.setScreen(new NewBeeScreen(this, document));
			case "preview" -> minecraft.setScreen(new DesignerPreviewScreen(this, document));
			// Any key not handled above, in practice "advanced" or "simple_fields", toggles
			// advanced fields.
			default -> {
				advanced = !advanced;
				page = 0;
				rebuild();
			}
		}
	}

	void rememberExportSelection(List<String> selectedIds) {
		library.rememberExportSelection(selectedIds);
	}

	/**
	 * Myriad recipes-only documents have no basics, attributes or production pages, so those
	 * targets are redirected to the myriad tab. Out-of-range targets, and editor tabs without a
	 * document, are ignored.
	 */
	void navigate(int target) {
		if (document != null && BeeDesignerMyriad.recipesOnly(document)
			&& (target == 1 || target == 2 || target == 4)) target = 6;
		if (target < 0 || target >= TABS.length || document == null && target > 0 && target < 6) return;
		if (document != null) history.capture(document);
		// The sign of the comparison picks the page animation direction: −1 back, +1 forward.
		int direction = Integer.compare(target, tab);
		// A "located" breadcrumb applies only to the tab it was set on.
		if (target != tab && status.startsWith("designer.located|")) status = "";
		tab = target;
		page = 0;
		if (tab == 0) {
			draftsRefreshPending = false;
			library.request();
		}
		// Myriad data is requested only once; after that, replies update it.
		if (tab == 6 && myriad == null) BeeDesignerClient.request("myriad", new JsonObject());
		rebuild();
		animatePage(direction);
	}

	void prepareTutorial() {
		library.prepareTutorial();
	}

	Rect2i tutorialCatalogTarget(String target) {
		return library.guideTarget(this, target);
	}

	void tutorialPage(int target) {
		// The tutorial opens the checks subpage of the review tab rather than the overview.
		if (target == 5) reviewOverview = false;
		navigate(target);
	}

	private void recipes(boolean production) {
		DesignerRecipesPage.add(this, document, production, this::openRecipe, this::confirmRemove);
	}

	/**
	 * History records the document before and after the removal, so undo steps over exactly that
	 * removal. The screen always returns here, whatever the answer.
	 */
	private void confirmRemove(String name, Runnable action) {
		minecraft.setScreen(new DesignerConfirmationScreen(value -> {
			if (value) {
				history.capture(document);
				action.run();
				history.capture(document);
			}
			minecraft.setScreen(this);
		}, tr("remove_recipe"), Component.literal(name)));
	}

	private void openRecipe(String phase) {
		JsonObject value = document.getAsJsonObject("recipes").getAsJsonObject(phase);
		// Recipes with a machine host open the machine editor, along with their "machine_sources"
		// entry when the document has one.
		if (BeeDesignerMachineRecipes.host(value) != null) {
			JsonObject source = document.has("machine_sources")
				? document.getAsJsonObject("machine_sources").getAsJsonObject(phase)
				: null;
			minecraft.setScreen(new DesignerMachineRecipeScreen(this, value, phase, source));
		} else minecraft.setScreen(new DesignerRecipeScreen(this, value, phase));
	}

	private void myriad() {
		// A myriad publication in an uncertain state is flagged so the myriad page can warn about
		// it.
		boolean unknown = publication != null
			&& BeeDesignerDocument.text(publication, "phase", "").equals("myriad_uncertain");
		myriadPage.add(this, myriad, canPublish && !publishing, unknown, this::saveMyriad, this::onClose);
	}

	/**
	 * Loads the myriad creations entry as a recipes-only document; the generation is advanced
	 * first so the reply is judged against the new state.
	 */
	void openMyriadRecipes() {
		advanceEditGeneration();
		JsonObject request = new JsonObject();
		request.addProperty("id", PBConstants.MYRIADCREATIONS_TYPE_STRING);
		request.addProperty("recipes_only", true);
		copyAfterLoad = false;
		restoreAfterLoad = false;
		importAfterLoad = null;
		BeeDesignerClient.cancelRequest(detailRequest);
		detailRequest = BeeDesignerClient.request("detail", request);
		detailIdentity = editIdentity(this);
		detailTarget = request.get("id").getAsString();
		status = "designer.status.loading";
	}

	private void saveMyriad() {
		try {
			// The submitted fingerprint lets a later myriad reply tell whether the user kept
			// editing after saving.
			submittedMyriad = BeeDesignerDocument.fingerprint(myriad);
			myriadSaveRequest = BeeDesignerClient.request("myriad_save", myriad);
			// A negative request id means no designer session exists; the exception carries the
			// status key shown to the user.
			if (myriadSaveRequest < 0) throw new IllegalStateException("designer.error.designer_session");
			publishing = true;
			statusAt = System.currentTimeMillis();
			status = "designer.status.applying";
			rebuild();
		} catch (RuntimeException error) {
			status = error.getMessage();
			afterMyriadSaved = null;
			submittedMyriad = "";
			myriadSaveRequest = -1;
			publishing = false;
		}
	}

	/**
	 * Reconcile has its own flow; every other type sends the document. A "check" does not set
	 * publishing, while every other type does.
	 */
	private void submit(String type) {
		if (type.equals("reconcile")) {
			reconcile();
			return;
		}
		try {
			history.capture(document);
			JsonObject value = document;
			if (type.equals("apply")) {
				// The publication capacity check may throw; its message then becomes the status,
				// and nothing is sent.
				DesignerBatchImportScreen.requirePublicationCapacity(
					Set.of(document.get("id").getAsString()));
				publicationToken = UUID.randomUUID();
				// The token goes on a copy, so it never becomes part of the edited document.
				value = document.deepCopy();
				value.addProperty("_publication_token", publicationToken.toString());
			}
			long request = BeeDesignerClient.request(type, value);
			if (request < 0) throw new IllegalStateException("designer.error.designer_session");
			// Apply state is recorded only after the request id has been checked, so a failed send
			// leaves no outstanding apply behind.
			if (type.equals("apply")) {
				submitted = BeeDesignerDocument.fingerprint(document);
				submittedDocument = document;
				submittedSnapshot = document.deepCopy();
				submittedGeneration = editGeneration;
				submittedRequest = request;
				DesignerBatchImportScreen.rememberPublication(publicationToken, document);
			}
			publishing = !type.equals("check");
			status = "designer.status.waiting";
			rebuild();
		} catch (RuntimeException error) {
			status = error.getMessage();
		}
	}

	private void reconcile() {
		// An uncertain myriad publication has to be settled on the myriad tab instead of by a
		// reconcile request.
		if (publication != null && BeeDesignerDocument.text(publication, "phase", "").equals("myriad_uncertain")) {
			navigate(6);
			status = "designer.error.myriad_unknown";
			return;
		}
		BeeDesignerClient.request("reconcile", new JsonObject());
		publishing = true;
		reconciling = true;
		status = "designer.phase.reconciling";
		rebuild();
	}

	/**
	 * Pending identity input must be committed first. Deleted documents then follow the delete
	 * flow. A document with recovery entries cannot be applied and reopens recovery. Only then is
	 * the normal confirmation shown.
	 */
	private void confirmApply() {
		if (!pendingDraftState().isEmpty()) {
			navigateLocation("id", true);
			status = "designer.identity_input_pending";
			return;
		}
		if (BeeDesignerLifecycle.deleted(document)) {
			// Purging with changes that are not yet applied needs the dedicated purge confirmation
			// before anything is sent.
			if (BeeDesignerLifecycle.purged(document) && !deletionConfirmed && dirty()) {
				minecraft.setScreen(new DesignerDeleteScreen(
					this, this, document.get("id").getAsString(), true));
				return;
			}
			// A confirmed or retired deletion only needs the final apply confirmation; otherwise
			// the delete screen asks for confirmation first.
			if (deletionConfirmed || BeeDesignerClient.retired(document.get("id").getAsString())) {
				minecraft.setScreen(new DesignerConfirmationScreen(value -> resumeEditing(() -> {
					if (value) submit("apply");
				}), tr("apply"), tr(BeeDesignerLifecycle.purged(document)
					? "recycle_purge_apply_help" : "delete_apply_help")
					.copy().append("\n\n").append(tr("reload_warning"))));
			} else minecraft.setScreen(new DesignerDeleteScreen(
				this, document.get("id").getAsString()));
		} else if (document.has("_editor_recovery")) {
			status = "designer.resolve_recovery_before_apply";
			restoreRecovery(false);
		} else {
			// The confirmation text shows the bee id and the number of recipe entries.
			minecraft.setScreen(new DesignerConfirmationScreen(value -> resumeEditing(() -> {
				if (value) submit("apply");
			}), tr("apply"), Component.translatable("designer.confirm_apply",
				document.get("id").getAsString(),
				document.getAsJsonObject("recipes").size())
				.append("\n\n").append(tr("reload_warning"))));
		}
	}

	EditIdentity editIdentity() {
		return editIdentity(minecraft.screen);
	}

	/**
	 * Captures the generation, the document reference and its text, the screen and the pending
	 * identity input, so a later call can tell whether anything moved on.
	 */
	private EditIdentity editIdentity(Screen current) {
		String pending = current instanceof DesignerFormScreen form
			? DesignerDraftSnapshot.pendingState(this, form) : "";
		return new EditIdentity(editGeneration, document,
			document == null ? "" : document.toString(), current, pending);
	}

	/**
	 * True only when nothing changed since the snapshot: the same generation, the same document
	 * object and text, the same screen still shown, and the same pending input. A null snapshot is
	 * never current.
	 */
	boolean currentEdit(EditIdentity invocation) {
		return invocation != null && invocation.matches(editGeneration, document)
			&& minecraft.screen == invocation.page()
			&& invocation.pending().equals(invocation.page() instanceof DesignerFormScreen form
				? DesignerDraftSnapshot.pendingState(this, form) : "");
	}

	/**
	 * Marks all async work for the previous edit state as stale: it cancels the detail load,
	 * clears the after-load flags and bumps the save sequence, so in-flight draft saves are
	 * ignored. Callers that need the flags afterwards, such as `loadBee`, save and restore them
	 * around this call.
	 */
	private void advanceEditGeneration() {
		editGeneration++;
		BeeDesignerClient.cancelRequest(detailRequest);
		detailRequest = -1;
		detailIdentity = null;
		copyAfterLoad = false;
		restoreAfterLoad = false;
		importAfterLoad = null;
		localDraftAfterLoad = false;
		recoveryAfterLoad = null;
		draftSaveSequence++;
		draftSaving = false;
	}

	/**
	 * The draft file is read asynchronously; the result is dropped if the edit state changed
	 * since, or if the file names a different bee.
	 */
	void loadLocalDraft(String id, DesignerFormScreen owner, boolean copy) {
		advanceEditGeneration();
		EditIdentity invocation = editIdentity(owner);
		DesignerProjectFiles.draft(id, document -> {
			if (!currentEdit(invocation)) return;
			if (document == null || !id.equals(BeeDesignerDocument.text(document, "id", ""))) return;
			if (copy) minecraft.setScreen(new NewBeeScreen(this, document));
			else importDocument(document, true);
		}, message -> {
			if (currentEdit(invocation)) owner.status = message;
		});
	}

	/**
	 * The server result is taken only for the exact document object and generation that were
	 * submitted, and only for the same id.
	 */
	boolean acceptApplied(JsonObject applied) {
		if (document == null || submittedDocument != document || submittedGeneration != editGeneration
			|| !document.get("id").equals(applied.get("id"))) return false;
		// Server-normalized values are merged only into fields the user left unchanged since
		// submitting, so edits made while the apply ran survive.
		mergeNormalized(document, submittedSnapshot, applied);
		// The migration is dropped once the server no longer reports one, unless the user changed
		// it after submitting.
		if (!applied.has("identity_migration") && document.has("identity_migration")
			&& document.get("identity_migration").equals(submittedSnapshot.get("identity_migration"))) {
			document.remove("identity_migration");
		}
		document.add("baseline", applied.get("baseline").deepCopy());
		document.add("definition_path", applied.get("definition_path").deepCopy());
		this.applied = BeeDesignerDocument.fingerprint(applied);
		appliedDocument = applied.deepCopy();
		changesSnapshot = null;
		history.capture(document);
		return true;
	}

	/**
	 * A three-way merge into `edited`, where `source` is the state the server saw and `server` is
	 * its normalized reply. Server keys missing from both edited and source are added. Scalars are
	 * replaced only when edited still equals source. Containers of matching kinds recurse. A key
	 * present in only one of edited and source is left alone. Example: source {"name":"a"}, edited
	 * {"name":"a"}, server {"name":"A","size":2} gives {"name":"A","size":2}; had the user changed
	 * name to "b", it stays "b" and size is still added.
	 */
	static void mergeNormalized(JsonElement edited, JsonElement source, JsonElement server) {
		if (edited == null || source == null || server == null) return;
		if (edited.isJsonObject() && source.isJsonObject() && server.isJsonObject()) {
			JsonObject target = edited.getAsJsonObject();
			JsonObject base = source.getAsJsonObject();
			JsonObject normalized = server.getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : normalized.entrySet()) {
				JsonElement current = target.get(entry.getKey());
				JsonElement old = base.get(entry.getKey());
				if (current == null && old == null) target.add(entry.getKey(), entry.getValue().deepCopy());
				else if (current != null && old != null) {
					if (current.isJsonObject() && old.isJsonObject() && entry.getValue().isJsonObject()
						|| current.isJsonArray() && old.isJsonArray() && entry.getValue().isJsonArray()) {
						mergeNormalized(current, old, entry.getValue());
					} else if (current.equals(old) && !current.isJsonObject() && !current.isJsonArray()) {
						target.add(entry.getKey(), entry.getValue().deepCopy());
					}
				}
			}
			// Scalar keys that the server dropped are removed, unless the user changed them.
			// Dropped objects and arrays are kept.
			for (String key : List.copyOf(base.keySet())) {
				JsonElement current = target.get(key);
				if (!normalized.has(key) && current != null && current.equals(base.get(key))
					&& !current.isJsonObject() && !current.isJsonArray()) target.remove(key);
			}
		} else if (edited.isJsonArray() && source.isJsonArray() && server.isJsonArray()
			&& edited.equals(source)) {
			JsonArray target = edited.getAsJsonArray();
			JsonArray base = source.getAsJsonArray();
			JsonArray normalized = server.getAsJsonArray();
			// A length change by the server leaves the array as it is, because its positions no
			// longer line up.
			if (target.size() != normalized.size()) return;
			for (int i = 0; i < target.size(); i++) {
				JsonElement current = target.get(i);
				if (current.isJsonObject() || current.isJsonArray()) mergeNormalized(
					current, base.get(i), normalized.get(i));
				else target.set(i, normalized.get(i).deepCopy());
			}
		}
	}

	/**
	 * Replaces the whole edit state; the generation is advanced first so pending loads and saves
	 * for the previous document are dropped.
	 */
	public void setDocument(JsonObject document) {
		advanceEditGeneration();
		this.document = document;
		identityField.clear();
		deletionConfirmed = false;
		activeRecovery = null;
		history.reset(document);
		observed = document.deepCopy();
		observedFingerprint = BeeDesignerDocument.fingerprint(document);
		changedAt = System.currentTimeMillis();
		lastAutoSaveAt = changedAt;
		savedDraft = "";
		savedPending = "";
		// A "new" baseline means the bee was never applied, so there is no applied fingerprint to
		// compare against.
		String baseline = BeeDesignerDocument.text(document, "baseline", "new");
		applied = baseline.equals("new") ? "" : baseline;
		// The applied copy is known only when the loaded document is itself the applied version.
		appliedDocument = observedFingerprint.equals(applied) ? document.deepCopy() : null;
		changesSnapshot = null;
		diagnostics = null;
		// Documents limited to recipes open on acquisition (tab 3); all others open on basics (tab
		// 1).
		tab = BeeDesignerMyriad.recipesOnly(document) || BeeDesignerNativeBees.recipesOnly(document)
			? 3 : 1;
		page = 0;
		status = unfinishedDraft() ? "designer.status.draft" : "";
		minecraft.setScreen(this);
	}

	void renameIdentity(String value) {
		renameIdentityInline(value);
		identityField.clear();
		saveDraft();
	}

	void identityField() {
		identityField.add(this);
	}

	/**
	 * Renaming back to the id that a migration started from cancels the migration: its alias is
	 * removed, the alias map is dropped if empty, and the old definition path is restored.
	 */
	void renameIdentityInline(String value) {
		JsonObject before = document.deepCopy();
		JsonObject renamed = BeeDesignerIdentity.rename(document, value);
		if (renamed.has("identity_migration") && renamed.getAsJsonObject("identity_migration")
			.get("from").getAsString().equals(value)) {
			JsonObject migration = renamed.remove("identity_migration").getAsJsonObject();
			JsonObject aliases = renamed.getAsJsonObject("identity_aliases");
			aliases.remove(migration.get("definition_path").getAsString());
			if (aliases.isEmpty()) renamed.remove("identity_aliases");
			renamed.add("definition_path", migration.get("definition_path").deepCopy());
		}
		advanceEditGeneration();
		// The merge updates the document in place, so the object reference the rest of the screen
		// relies on stays the same.
		mergeNormalized(document, before, renamed);
		// The merge only removes scalar keys, so the migration and alias objects have to be
		// removed explicitly when the rename result no longer has them.
		if (!renamed.has("identity_migration")) {
			document.remove("identity_migration");
			if (!renamed.has("identity_aliases")) document.remove("identity_aliases");
		}
		diagnostics = null;
		changesSnapshot = null;
		status = "designer.status.draft";
	}

	void identityInputAccepted() {
		// Accepting the identity input settles its "id-input" recovery entry and clears
		// identity-related errors.
		resolveRecovery("id-input");
		if (status.equals("designer.error.id") || status.equals("designer.error.name_collision")
			|| status.equals("designer.identity_input_pending")) status = "designer.status.draft";
	}

	@Override
	protected String pendingDraftState() {
		return document == null ? "" : identityField.pending(document);
	}

	@Override
	protected void snapshotDraft(DesignerDraftSnapshot snapshot) {
		identityField.snapshot(snapshot, document);
	}

	public void loadBee(String id) {
		// The after-load flags are read before `advanceEditGeneration` clears them, then put back
		// so the reply can still act on them.
		boolean copy = copyAfterLoad;
		boolean restore = restoreAfterLoad;
		JsonObject imported = importAfterLoad;
		boolean local = localDraftAfterLoad;
		JsonArray recovery = recoveryAfterLoad;
		advanceEditGeneration();
		copyAfterLoad = copy;
		restoreAfterLoad = restore;
		importAfterLoad = imported;
		localDraftAfterLoad = local;
		recoveryAfterLoad = recovery;
		// A plain load of the myriad creations entry just opens the myriad tab; no detail request
		// is needed.
		if (id.equals(PBConstants.MYRIADCREATIONS_TYPE_STRING) && !copyAfterLoad
			&& !restoreAfterLoad && importAfterLoad == null) {
			BeeDesignerClient.cancelRequest(detailRequest);
			detailRequest = -1;
			status = "";
			navigate(6);
			return;
		}
		JsonObject request = new JsonObject();
		request.addProperty("id", id);
		request.addProperty("copy", copyAfterLoad);
		request.addProperty("lifecycle", restoreAfterLoad);
		request.addProperty("recipes_only",
			importAfterLoad != null && BeeDesignerMyriad.recipesOnly(importAfterLoad));
		detailRequest = BeeDesignerClient.request("detail", request);
		detailIdentity = editIdentity(this);
		detailTarget = request.get("id").getAsString();
		status = "designer.status.loading";
	}

	void copyBee(String id) {
		// A bee with a pending local draft is copied from that draft instead of from the server
		// version.
		if (DesignerDraftIndex.pending(id)) loadLocalDraft(id, this, true);
		else {
			copyAfterLoad = true;
			loadBee(id);
		}
	}

	/**
	 * When another page is on top, shows this page once that page has left and then runs the load
	 * again, and returns true: a reply that arrives while the page on top still plays its leave
	 * animation would be dropped as stale.
	 */
	private boolean showFirst(Runnable load) {
		if (minecraft.screen == this) return false;
		leaveTo(() -> {
			minecraft.setScreen(this);
			load.run();
		});
		return true;
	}

	void loadForRestore(String id) {
		// Running the load while another page is still leaving would make the reply look stale, so
		// the load is deferred until this screen is shown.
		if (showFirst(() -> loadForRestore(id))) return;
		restoreAfterLoad = true;
		loadBee(id);
	}

	/**
	 * The deletion is staged as already confirmed, so `confirmApply` goes straight to the final
	 * confirmation. `applied` is set to the baseline string even when it is "new". The screen then
	 * opens on the review tab and saves the draft.
	 */
	void stageDeletion(JsonObject document) {
		setDocument(document);
		applied = document.get("baseline").getAsString();
		deletionConfirmed = true;
		tab = 5;
		status = BeeDesignerLifecycle.purged(document) ? "designer.status.recycle_purge_staged"
			: "designer.status.delete_staged";
		saveDraft();
		rebuild();
	}

	/**
	 * Cases that end with `return` skip the refresh at the end; all others rebuild the screen, or
	 * refresh the library rows, if this screen is shown.
	 */
	public void receive(long request, String event, JsonObject body) {
		switch (event) {
			case "catalog" -> {
				// Replies for other catalog requests are ignored; a status that this reply
				// resolves is cleared.
				if (!library.receive(request, body)) return;
				if (library.resolvedStatus(status)) status = "";
			}
			case "detail" -> {
				if (request != detailRequest) return;
				// A reply for a different bee, or one arriving after the edit state moved on, only
				// ends the request; the document is not touched.
				if (detailIdentity == null || !currentEdit(detailIdentity)
					|| !detailTarget.equals(BeeDesignerDocument.text(body, "id", ""))) {
					finishDetailRequest();
					refreshFromServer();
					return;
				}
				finishDetailRequest();
				if (copyAfterLoad) {
					copyAfterLoad = false;
					minecraft.setScreen(new NewBeeScreen(this, body));
					return;
				}
				// The restored document differs from the applied body, so it shows as a change to
				// apply; it is saved as a draft at once.
				if (restoreAfterLoad) {
					restoreAfterLoad = false;
					setDocument(BeeDesignerLifecycle.restore(body));
					applied = BeeDesignerDocument.fingerprint(body);
					appliedDocument = body.deepCopy();
					changesSnapshot = null;
					status = "designer.status.restore_pending";
					saveDraft();
					return;
				} else if (importAfterLoad != null) {
					JsonObject imported = importAfterLoad;
					boolean imported_local = localDraftAfterLoad;
					JsonArray recovery = recoveryAfterLoad;
					// A local draft with no recovery entries whose fingerprint still equals its
					// baseline holds no edits, so the fresh server body replaces it.
					if (imported_local && (recovery == null || recovery.isEmpty())
						&& BeeDesignerDocument.fingerprint(imported).equals(
							BeeDesignerDocument.text(imported, "baseline", "new"))) {
						imported = body.deepCopy();
					}
					importAfterLoad = null;
					// Baseline and definition path always come from the server. A migrating
					// document keeps its own path, because that path belongs to the migration.
					imported.add("baseline", body.get("baseline"));
					if (!imported.has("identity_migration")) {
						imported.add("definition_path", body.get("definition_path"));
					}
					// A recipes-only myriad import takes definition and names from the server,
					// since the import edits only recipes.
					if (BeeDesignerMyriad.recipesOnly(imported)) {
						imported.add("definition", body.get("definition").deepCopy());
						imported.add("names", body.get("names").deepCopy());
						imported.remove("disabled_recipes");
					}
					setDocument(imported);
					// `setDocument` clears the set-aside recovery entries, so they are put back
					// afterwards for `restoreRecovery`.
					recoveryAfterLoad = recovery;
					applied = BeeDesignerDocument.fingerprint(body);
					appliedDocument = body.deepCopy();
					changesSnapshot = null;
					status = "designer.status.imported";
					restoreRecovery(imported_local);
					return;
				} else setDocument(body);
			}
			case "applied" -> {
				// Only the reply to this screen's own apply is handled.
				if (request != submittedRequest) return;
				boolean accepted = acceptApplied(body);
				submitted = "";
				submittedRequest = -1;
				submittedDocument = null;
				submittedSnapshot = null;
				publishing = false;
				if (accepted) {
					// Saving with `afterApply` set completes the batch publication record under
					// the current token.
					saveDraft(() -> { }, true);
					status = BeeDesignerLifecycle.deleted(body) ? "designer.status.delete_applied"
						: "designer.status.applied";
				}
				// Library and status are refreshed even when the result was not merged into the
				// document.
				library.request();
				BeeDesignerClient.request("status", new JsonObject());
			}
			case "publication_state" -> {
				if (publicationToken == null || !publicationToken.toString().equals(
					BeeDesignerDocument.text(body, "token", ""))) return;
				String phase = BeeDesignerDocument.text(body, "phase", "unknown");
				// Only terminal outcomes end publishing here; other phases wait for further
				// events.
				if (phase.equals("unknown") || phase.equals("uncertain") || phase.equals("rejected")) {
					publishing = false;
					status = BeeDesignerDocument.text(body, "message", "designer.batch_import_unknown");
				}
			}
			case "diagnostics" -> {
				diagnostics = body;
				// A check result opens the checks subpage of the review tab.
				reviewOverview = false;
				status = body.get("valid").getAsBoolean() ? "designer.status.valid"
					: "designer.check_failed";
				tab = 5;
				page = 0;
			}
			case "bee_data" -> {
				minecraft.setScreen(new DesignerJsonScreen(this, body,
					tr("runtime_data").getString(), true));
				// The JSON viewer replaces this screen, so no refresh is needed.
				return;
			}
			case "status" -> updatePublication(request, body);
			case "myriad" -> {
				// A myriad reply can answer a recipes-only detail load; it is checked against the
				// edit state the same way a detail reply is.
				if (request == detailRequest) {
					if (detailIdentity == null || !currentEdit(detailIdentity)) {
						finishDetailRequest();
						refreshFromServer();
						return;
					}
					finishDetailRequest();
				}
				// While a myriad save is outstanding, only the reply to that save is used.
				if (myriadSaveRequest >= 0 && request != myriadSaveRequest) return;
				// If the user edited myriad after submitting, the edits are kept and only the new
				// baseline is taken, so the object stays dirty.
				if (myriad != null && !submittedMyriad.isEmpty()
					&& !BeeDesignerDocument.fingerprint(myriad).equals(submittedMyriad)) {
					myriad.add("baseline", body.get("baseline"));
				} else myriad = body;
				publishing = false;
			}
			case "exported" -> {
				publishing = false;
				DesignerProjectFiles.exportedOnServer(body.get("path").getAsString());
				// Without a singleplayer server the export path is on the remote server, which
				// selects different wording.
				status = Component.translatable(minecraft.getSingleplayerServer() == null
					? "designer.status.exported_server" : "designer.status.exported",
					body.get("path").getAsString()).getString();
			}
			case "result" -> {
				// A failed detail load clears all after-load intent, so a later reply cannot act
				// on it.
				if (!body.get("success").getAsBoolean() && request == detailRequest) {
					finishDetailRequest();
					copyAfterLoad = false;
					restoreAfterLoad = false;
					importAfterLoad = null;
					status = body.get("message").getAsString();
					refreshFromServer();
					return;
				}
				// Library failures set the status and refresh only when this screen is shown.
				if (!body.get("success").getAsBoolean()
					&& library.failed(request, body.get("message").getAsString())) {
					status = body.get("message").getAsString();
					if (minecraft.screen == this) refreshFromServer();
					return;
				}
				if (myriadSaveRequest >= 0 && request != myriadSaveRequest) return;
				status = body.get("message").getAsString();
				if (status.equals("designer.error.delete_confirmation")) deletionConfirmed = false;
				// "applying" and "exporting" are progress messages, so publishing continues; any
				// other message ends it, and a failure also resets the myriad save and polls
				// status.
				if (!status.equals("designer.status.applying")
					&& !status.equals("designer.status.exporting")) {
					publishing = false;
					if (!body.get("success").getAsBoolean()) {
						afterMyriadSaved = null;
						submittedMyriad = "";
						myriadSaveRequest = -1;
						BeeDesignerClient.request("status", new JsonObject());
					}
				}
				// After a successful myriad save the pending callback runs at most once and skips
				// the refresh, since the callback may close the screen.
				if (body.get("success").getAsBoolean()
					&& status.equals("designer.status.myriad_saved")) {
					submittedMyriad = "";
					myriadSaveRequest = -1;
					Runnable callback = afterMyriadSaved;
					afterMyriadSaved = null;
					if (callback != null && !myriadDirty() && minecraft.screen == this) {
						callback.run();
						return;
					}
				}
			}
			default -> { return; }
		}
		if (minecraft.screen == this) refreshFromServer();
	}

	/**
	 * Rebuilding during a dropdown, a drag or a leave animation would disrupt it, so the refresh
	 * waits for `tick`. On the library tab with no draft changes, only the scrolling rows are
	 * refreshed.
	 */
	private void refreshFromServer() {
		if (hasDropdown() || library.gestureInProgress() || isWindowDragging()
			|| isInventoryDragging() || isLeaving()) {
			refreshPending = true;
			return;
		}
		refreshPending = false;
		boolean libraryOnly = tab == 0 && !draftsRefreshPending;
		if (draftsRefreshPending) {
			draftsRefreshPending = false;
			if (tab == 0) library.request();
		}
		if (libraryOnly) refreshScrollingRows();
		else rebuild();
	}

	private void locate(String path) {
		navigateLocation(path, true);
	}

	/**
	 * Picks the tab from the path and turns on advanced fields if the path needs them; it never
	 * turns them off. Recipe paths open the matching recipe, machine or production editor, and
	 * paths naming a whole recipe focus its row. Some top-level paths map to row names, and if
	 * focusing fails the advanced section is focused instead.
	 */
	void navigateLocation(String path, boolean blink) {
		if (document == null) return;
		tab = DesignerFieldNavigation.tab(document, path);
		advanced = advanced || DesignerFieldNavigation.advanced(path);
		page = 0;
		rebuild();
		String phase = DesignerFieldNavigation.recipeId(document, path);
		DesignerFormScreen owner = this;
		String focus = path;
		if (phase != null) {
			JsonObject object = document.getAsJsonObject("recipes").getAsJsonObject(phase);
			if (BeeDesignerMachineRecipes.host(object) != null) {
				JsonObject source = document.has("machine_sources")
					? document.getAsJsonObject("machine_sources").getAsJsonObject(phase)
					: null;
				openLocated(new DesignerMachineRecipeScreen(this, object, phase, source),
					path, path, blink);
				return;
			} else if (DesignerFieldNavigation.production(object)) {
				// Production recipes grouped in a node open that node's editor, with the recipe
				// path translated to a node path.
				String node = productionNode(phase);
				if (node != null) {
					openLocated(new DesignerProductionScreen(this, document, node),
						productionLocation(node, phase, path), path, blink);
					return;
				} else if (!path.equals("recipes/" + phase)) {
					openLocated(new DesignerRecipeScreen(this, object, phase), path, path, blink);
					return;
				} else focus = phase;
			} else if (!path.equals("recipes/" + phase)) {
				openLocated(new DesignerRecipeScreen(this, object, phase), path, path, blink);
				return;
			} else focus = phase;
		} else if (path.startsWith("production_nodes/")) {
			// Only the node name, the first segment after the prefix, selects the editor; the full
			// path is then focused there.
			String node = path.substring("production_nodes/".length()).split("/", 2)[0];
			if (document.has("production_nodes")
				&& document.getAsJsonObject("production_nodes").has(node)) {
				openLocated(new DesignerProductionScreen(this, document, node),
					path, path, blink);
				return;
			}
		} else if (path.equals("definition") || path.equals("id")) {
			focus = "identity";
		} else if (path.equals("acquisition")) {
			focus = "acquisition_recipes";
		} else if (path.equals("production")) {
			focus = "production_nodes";
		}
		if (!owner.focusLocation(focus, blink)) {
			owner.focusLocation(phase == null ? "definition/advanced"
				: "recipes/" + phase + "/advanced", blink);
		}
		owner.status = "designer.located|"
			+ DesignerFieldNavigation.breadcrumb(document, path).getString();
	}

	/**
	 * The target screen is shown only after this one has left, then focused, and given the
	 * breadcrumb as status.
	 */
	private void openLocated(DesignerFormScreen screen, String path, String breadcrumb,
			boolean blink) {
		leaveTo(() -> {
			minecraft.setScreen(screen);
			screen.focusLocation(path, blink);
			screen.status = "designer.located|"
				+ DesignerFieldNavigation.breadcrumb(document, breadcrumb).getString();
		});
	}

	/**
	 * Converts a recipe path to a node path. Example: phase "p1", path "recipes/p1/outputs/0/item"
	 * and a type starting "productivebeesgenesis:" give suffix "/outputs/0/item", the text after
	 * its second slash is "0/item", and the result is "production_nodes/N/resources/0/item". Paths
	 * mentioning processing map to the node's time.
	 */
	private String productionLocation(String node, String phase, String path) {
		String prefix = "production_nodes/" + node;
		String suffix = path.substring(("recipes/" + phase).length());
		JsonObject object = document.getAsJsonObject("recipes").getAsJsonObject(phase);
		if (suffix.startsWith("/outputs/") || suffix.startsWith("/results/")) {
			String category = object.get("type").getAsString().startsWith("productivebeesgenesis:")
				? "/resources/" : "/items/";
			return prefix + category + suffix.substring(suffix.indexOf('/', 1) + 1);
		}
		return suffix.contains("processing") ? prefix + "/time" : prefix + suffix;
	}

	/**
	 * Returns the first node, in JSON entry order, whose "recipe_ids" contain the phase, or null.
	 */
	private String productionNode(String phase) {
		if (!document.has("production_nodes")) return null;
		for (Map.Entry<String, JsonElement> node : document.getAsJsonObject(
			"production_nodes").entrySet()) {
			for (JsonElement id : node.getValue().getAsJsonObject().getAsJsonArray("recipe_ids")) {
				if (id.getAsString().equals(phase)) return node.getKey();
			}
		}
		return null;
	}

	/**
	 * Only errors count, and only when the check was run on the document exactly as it is now.
	 */
	private boolean hasDiagnostic(int target) {
		if (document == null || diagnostics == null
			|| !BeeDesignerDocument.fingerprint(document).equals(
				diagnostics.get("fingerprint").getAsString())) return false;
		for (JsonElement element : diagnostics.getAsJsonArray("issues")) {
			JsonObject issue = element.getAsJsonObject();
			if (issue.get("severity").getAsString().equals("error")
				&& DesignerFieldNavigation.tab(document, issue.get("path").getAsString()) == target) return true;
		}
		return false;
	}

	/**
	 * History records the document first, so the current state can be redone. The entry moved to
	 * keeps the current baseline, and old diagnostics are dropped.
	 */
	private void restore(int direction) {
		history.capture(document);
		JsonElement baseline = document.get("baseline");
		advanceEditGeneration();
		document = history.move(direction);
		identityField.clear();
		document.add("baseline", baseline);
		diagnostics = null;
		rebuild();
	}

	private void saveDraft() {
		saveDraft(() -> { });
	}

	private void saveDraft(Runnable afterSaved) {
		saveDraft(afterSaved, false);
	}

	/**
	 * Takes values before the async save, so the callbacks can tell whether the document, the
	 * pending input or the generation changed meanwhile.
	 */
	private void saveDraft(Runnable afterSaved, boolean afterApply) {
		JsonObject draftDocument = document;
		UUID token = afterApply ? publicationToken : null;
		long generation = editGeneration;
		String currentDocument = document.toString();
		DesignerFormScreen form = minecraft.screen instanceof DesignerFormScreen current
			? current : this;
		String currentSaved = savedDraft;
		String pending = DesignerDraftSnapshot.pendingState(this, form);
		JsonObject draft = DesignerDraftSnapshot.capture(this, form, document);
		draft.add("baseline", document.get("baseline").deepCopy());
		draftSaving = true;
		long saveRequest = ++draftSaveSequence;
		lastAutoSaveAt = System.currentTimeMillis();
		BeeDesignerClient.saveDraft(draft, message -> {
			// A newer save or a generation change makes this reply stale. Busy is cleared even if
			// the document object has since been replaced.
			if (saveRequest != draftSaveSequence || generation != editGeneration) return;
			draftSaving = false;
			if (document != draftDocument) return;
			DesignerFormScreen current = minecraft.screen instanceof DesignerFormScreen shown
				? shown : this;
			// unchanged is true when neither the document nor the pending input changed during the
			// save. Only then is the saved text recorded as the current saved state.
			boolean unchanged = document.toString().equals(currentDocument)
				&& pending.equals(DesignerDraftSnapshot.pendingState(this, current));
			// The status shows errors unless publishing; "draft_saved" is shown only when nothing
			// changed meanwhile and this is not the save after an apply.
			if (!publishing && (!message.equals("designer.status.draft_saved") || unchanged && !afterApply)) {
				status = message;
			}
			if (message.equals("designer.status.draft_saved")) {
				if (unchanged) {
					savedDraft = currentDocument;
					savedPending = pending;
					// If the previously saved draft had a different id, the bee was renamed, so
					// the old draft is archived under its old id.
					if (!currentSaved.isBlank()) {
						String previousId = JsonParser.parseString(currentSaved)
							.getAsJsonObject().get("id").getAsString();
						String currentId = draftDocument.get("id").getAsString();
						if (!previousId.equals(currentId)) {
							DesignerProjectFiles.archiveRenamedDraft(previousId, currentSaved,
								DesignerDraftIndex::refresh, value -> status = value);
						}
					}
				}
				if (token != null) DesignerBatchImportScreen.completePublication(token);
			}
		}, () -> {
			// `afterSaved` runs only if nothing changed since the save began and this screen is
			// still shown to a player.
			if (saveRequest == draftSaveSequence && generation == editGeneration
				&& document == draftDocument && document.toString().equals(currentDocument)
				&& minecraft.player != null && minecraft.screen == this
				&& pending.equals(DesignerDraftSnapshot.pendingState(this, this))) afterSaved.run();
		});
	}

	private boolean dirty() {
		if (document == null) return false;
		// The cached fingerprint is reused while the document still equals the last observed copy.
		String current = document.equals(observed) ? observedFingerprint
			: BeeDesignerDocument.fingerprint(document);
		return !current.equals(applied);
	}

	private boolean unfinishedDraft() {
		// A document is unfinished when it differs from the applied version, has recovery entries
		// or has pending identity input.
		return document != null && (dirty() || document.has("_editor_recovery")
			|| !pendingDraftState().isEmpty());
	}

	/**
	 * The generation is advanced first, so work for the current document stops. The user is asked
	 * before switching only when unfinished changes are not yet saved; answering yes saves and
	 * then runs the action.
	 */
	void changeDocument(Runnable action) {
		advanceEditGeneration();
		if (document != null && (!document.toString().equals(savedDraft)
			|| !DesignerDraftSnapshot.pendingState(this, this).equals(savedPending)) && unfinishedDraft()) {
			minecraft.setScreen(new DesignerConfirmationScreen(value -> resumeEditing(() -> {
				if (value) saveDraft(action);
			}), tr("switch_draft"), tr("switch_draft_help")));
		} else action.run();
	}

	/**
	 * Returns to this screen after the confirmation leaves, then runs the action.
	 */
	private void resumeEditing(Runnable action) {
		leaveTo(() -> {
			minecraft.setScreen(this);
			action.run();
		});
	}

	@Override
	public void tick() {
		if (tutorial != null) tutorial.tick();
		long now = System.currentTimeMillis();
		if (refreshPending && minecraft.screen == this) refreshFromServer();
		if (tab == 0) library.tick(this);
		if (undoButton != null) {
			undoButton.active = history.canUndo() && !publishing;
			redoButton.active = history.canRedo() && !publishing;
		}
		if (document != null) preview.update(document);
		// Status is polled every 1.5 s while publishing, since the outcome arrives only through
		// status and events.
		if (publishing && now - statusAt >= 1_500L) {
			statusAt = now;
			BeeDesignerClient.request("status", new JsonObject());
		}
	}

	/**
	 * Records changes by JSON equality with the last observed copy, and gives history a snapshot
	 * once 500 ms pass without changes. Auto-save runs when the interval has passed and there is
	 * something unsaved that differs from the last save; otherwise the timer only restarts.
	 */
	void tickDraft() {
		if (discardingDraft) return;
		long now = System.currentTimeMillis();
		if (document != null) {
			// When this screen is shown again after a recovery editor, the remaining recovery
			// entries are opened.
			if (activeRecovery != null && minecraft.screen == this) {
				activeRecovery = null;
				restoreRecovery(false);
			}
			boolean changed = !document.equals(observed);
			if (changed) {
				observed = document.deepCopy();
				observedFingerprint = BeeDesignerDocument.fingerprint(document);
				changedAt = now;
				historyAt = now;
			}
			if (historyAt != 0 && now - historyAt > 500) {
				historyAt = 0;
				history.capture(document);
			}
			if (DesignerPreferences.enabled("auto_save") && !draftSaving
				&& now - lastAutoSaveAt >= DesignerPreferences.number("auto_save_ms")) {
				String current = document.toString();
				String pending = minecraft.screen instanceof DesignerFormScreen form
					? DesignerDraftSnapshot.pendingState(this, form) : "";
				if ((unfinishedDraft() || !pending.isEmpty() || !savedPending.isEmpty())
					&& (!current.equals(savedDraft) || !pending.equals(savedPending))) saveDraft();
				else lastAutoSaveAt = now;
			}
		}
	}

	/**
	 * The editor is reset only when the discarded draft is the loaded document and that object is
	 * still loaded when the delete completes; the save sequence is bumped at once so in-flight
	 * saves do not rewrite it.
	 */
	void discardLocalDraft(String id, long baseline, Runnable completed, Consumer<String> failure) {
		JsonObject discarded = document;
		boolean loaded = discarded != null && discarded.get("id").getAsString().equals(id);
		if (loaded) {
			discardingDraft = true;
			draftSaveSequence++;
			draftSaving = false;
		}
		DesignerProjectFiles.discardDraft(id, baseline, () -> {
			discardingDraft = false;
			if (loaded && document == discarded) {
				advanceEditGeneration();
				document = null;
				observed = null;
				observedFingerprint = "";
				applied = "";
				appliedDocument = null;
				changesSnapshot = null;
				changedFields = List.of();
				savedDraft = "";
				savedPending = "";
				activeRecovery = null;
				diagnostics = null;
				historyAt = 0;
				tab = 0;
				preview.clear();
			}
			DesignerDraftIndex.refresh();
			completed.run();
		}, message -> {
			discardingDraft = false;
			failure.accept(message);
		});
	}

	void draftsUpdated() {
		if (tab == 0) {
			draftsRefreshPending = true;
			refreshFromServer();
		}
	}

	@Override
	protected void renderContent(GuiGraphics graphics, int mx, int my, float delta) {
		if (tab == 0) library.frame(this);
		super.renderContent(graphics, mx, my, delta);
		if (tab == 0) {
			library.renderFooter(this, graphics);
			library.renderSelection(this, graphics);
		}
		if (hasInlinePreview()) {
			int width = 148;
			int previewX = frameLeft + frameWidth - 12 - width;
			// The preview height is clamped to 32–230 px; for example, 300 px of space gives
			// 300−70 = 230.
			int height = Math.max(32, Math.min(editorBottom() - contentTop - 36 - 34, 230));
			preview.render(graphics, document, previewX, contentTop, width, height, mx, my);
		}
		renderDropdown(graphics, mx, my);
	}

	@Override
	protected Component idleStatus() {
		if (document == null) return Component.empty();
		return tr(unfinishedDraft() ? "unapplied_changes" : "active_revision");
	}

	/**
	 * Recomputes the change list only when the document differs from the cached copy.
	 */
	private List<DesignerDraftHistory.Change> currentChanges() {
		if (!document.equals(changesSnapshot)) {
			changesSnapshot = document.deepCopy();
			changedFields = DesignerDraftHistory.changes(appliedDocument, document);
		}
		return changedFields;
	}

	@Override
	protected Component statusTooltip(Component tooltip) {
		// Finished drafts keep the plain tooltip. Otherwise it lists the pending identity input
		// and at most six changes.
		if (!unfinishedDraft()) return tooltip;
		MutableComponent text = tooltip.copy();
		String input = pendingIdentityInput();
		if (input != null) {
			Component value = input.isEmpty() ? tr("identity_input_empty") : Component.literal(input);
			text.append("\n").append(Component.translatable("designer.identity_input_change",
				document.get("id").getAsString(), value));
		}
		for (DesignerDraftHistory.Change change : currentChanges().stream().limit(6).toList()) {
			text.append("\n" + DesignerEditHistoryScreen.fieldName(change.path()) + ": "
				+ DesignerEditHistoryScreen.valueName(change.before()) + " \u2192 "
				+ DesignerEditHistoryScreen.valueName(change.after()));
		}
		return text.append("\n").append(tr("changes_open"));
	}

	@Override
	protected boolean statusClicked() {
		if (!unfinishedDraft()) return false;
		minecraft.setScreen(new DesignerChangesScreen(this, currentChanges(), pendingIdentityInput()));
		return true;
	}

	/**
	 * Returns the part after the first line of the pending state, or null when there is none;
	 * "x\nfoo" gives "foo", and text without a newline is returned whole.
	 */
	private String pendingIdentityInput() {
		String pending = pendingDraftState();
		return pending.isEmpty() ? null : pending.substring(pending.indexOf('\n') + 1);
	}

	@Override
	protected boolean clickContent(double x, double y, int button) {
		if (tab == 0 && !hasDropdown() && !isInventoryDragging()
			&& library.press(this, x, y, button)) return true;

		return super.clickContent(x, y, button);
	}

	@Override
	protected boolean releaseContent(double x, double y, int button) {
		if (tab == 0 && library.release(this, x, y, button)) return true;

		return super.releaseContent(x, y, button);
	}

	@Override
	protected boolean dragContent(double x, double y, int button, double dx, double dy) {
		// A window drag goes to the base class before the library or preview can take it.
		if (isWindowDragging()) return super.dragContent(x, y, button, dx, dy);
		if (tab == 0 && button == 0 && library.drag(this, x, y)) return true;
		if (hasDropdown() || isInventoryDragging()) return super.dragContent(x, y, button, dx, dy);
		if (hasInlinePreview()) {
			int previewX = frameLeft + frameWidth - 12 - 148;
			int previewY = contentTop;
			// Dragging inside the inline preview rotates the model instead of scrolling.
			if (x > previewX && x < previewX + 148 && y > previewY
				&& y < Math.min(editorBottom() - 70, previewY + 230)) {
				preview.rotate(dx, dy);
				return true;
			}
		}
		return super.dragContent(x, y, button, dx, dy);
	}

	@Override
	protected boolean usesRowScrollbar() {
		return true;
	}

	@Override
	protected boolean scrollContent(double x, double y, double scrollX, double scrollY) {
		// On the library tab, scrolling inside the content area is always reported as handled,
		// even when no row scrolled.
		if (tab == 0 && !hasDropdown() && x >= left && x < left + contentWidth + 10
			&& y >= contentTop && y < editorBottom()) {
			if (super.scrollContent(x, y, scrollX, scrollY)) return true;
			return true;
		}
		return super.scrollContent(x, y, scrollX, scrollY);
	}

	@Override
	protected boolean keyContent(int key, int scan, int modifiers) {
		// GLFW key codes: 256 is Escape, which ends the tutorial; 83 is S, 90 is Z and 89 is Y.
		if (tutorial != null && key == 256) {
			tutorial.finish();
			return true;
		}
		// Keys are swallowed while the screen is leaving.
		if (isLeaving()) return true;

		if (!hasDropdown() && document != null && identityField.key(this, key)) {
			return true;
		}
		if (tab == 0 && !hasDropdown() && !(getFocused() instanceof EditBox) && library.key(this, key)) return true;
		// Ctrl+S saves even while a text box has focus.
		if (!hasDropdown() && document != null && hasControlDown() && key == 83) {
			saveDraft();
			return true;
		}
		// Undo (Ctrl+Z) and redo (Ctrl+Shift+Z or Ctrl+Y) are skipped while publishing and while a
		// text box has focus, so the text box keeps its own editing keys.
		if (!hasDropdown() && document != null && hasControlDown() && !publishing
			&& !(getFocused() instanceof EditBox)) {
			if (key == 90) {
				restore(hasShiftDown() ? 1 : -1);
				return true;
			}
			if (key == 89) {
				restore(1);
				return true;
			}
		}
		return super.keyContent(key, scan, modifiers);
	}

	@Override
	public void onClose() {
		// Unsaved myriad changes are offered for saving first; after a save, the callback calls
		// this method again to check the draft.
		if (myriadDirty() && canPublish) {
			minecraft.setScreen(new DesignerConfirmationScreen(value -> resumeEditing(() -> {
				if (value) {
					afterMyriadSaved = this::onClose;
					saveMyriad();
				}
			}), tr("save_myriad"), tr("close_myriad_help")));
			return;
		}
		// A save still in flight also triggers the prompt; answering yes saves and then closes.
		if (document != null && (unfinishedDraft() || !savedPending.isEmpty() || draftSaving)) {
			minecraft.setScreen(new DesignerConfirmationScreen(value -> resumeEditing(() -> {
				if (value) saveDraft(this::closeEditor);
			}), tr("close_draft"), tr("close_draft_help")));
		} else closeEditor();
	}

	private boolean myriadDirty() {
		// Myriad is dirty while its fingerprint differs from its own "baseline" string.
		return myriad != null && !BeeDesignerDocument.fingerprint(myriad)
			.equals(BeeDesignerDocument.text(myriad, "baseline", ""));
	}

	/**
	 * After the leave animation, the generation is advanced so late replies are dropped, then the
	 * server is told the editor closed.
	 */
	private void closeEditor() {
		leaveTo(() -> {
			advanceEditGeneration();
			preview.clear();
			BeeDesignerClient.request("close", new JsonObject());
			minecraft.setScreen(null);
		});
	}

	void disconnected() {
		advanceEditGeneration();
		preview.clear();
	}

	void importDocument(JsonObject document) {
		importDocument(document, false);
	}

	private void importDocument(JsonObject document, boolean localDraft) {
		JsonObject imported = document.deepCopy();
		// Recovery entries must be an array; each one without an id gets a random id, so it can be
		// resolved later.
		if (imported.has("_editor_recovery") && !imported.get("_editor_recovery").isJsonArray()) {
			status = "designer.error.recovery_target";
			return;
		}
		recoveryAfterLoad = imported.has("_editor_recovery")
			? imported.remove("_editor_recovery").getAsJsonArray() : null;
		if (recoveryAfterLoad != null) {
			for (JsonElement element : recoveryAfterLoad) {
				if (element.isJsonObject() && !element.getAsJsonObject().has("id")) {
					element.getAsJsonObject().addProperty("id", UUID.randomUUID().toString());
				}
			}
		}
		String identity = document.get("id").getAsString();
		// A migrating document is looked up under the id it migrates from.
		if (imported.has("identity_migration")) {
			identity = imported.getAsJsonObject("identity_migration").get("from").getAsString();
		}
		// A bee unknown both to the loaded bee data and to the native bees is imported as new,
		// with baseline "new".
		if (BeeReloadListener.INSTANCE.getData(ResourceLocation.parse(identity)) == null
			&& !BeeDesignerNativeBees.contains(ResourceLocation.parse(identity))) {
			imported.addProperty("baseline", "new");
			imported.remove("disabled_recipes");
			JsonArray recovery = recoveryAfterLoad;
			setDocument(imported);
			recoveryAfterLoad = recovery;
			status = "designer.status.imported";
			restoreRecovery(localDraft);
		} else if (!showFirst(() -> importDocument(document, localDraft))) {
			importAfterLoad = imported;
			localDraftAfterLoad = localDraft;
			loadBee(identity);
		}
	}

	/**
	 * Puts back set-aside recovery entries, then opens them after this screen is shown. Identity
	 * input entries are restored first. Then the first production or JSON entry opens its editor
	 * and the method returns, so at most one editor opens per call; `tickDraft` opens the next.
	 */
	private void restoreRecovery(boolean localDraft) {
		if (recoveryAfterLoad != null && !recoveryAfterLoad.isEmpty()) {
			document.add("_editor_recovery", recoveryAfterLoad);
			recoveryAfterLoad = null;
		}
		JsonObject loaded = document;
		String loadedDocument = document.toString();
		long loadedGeneration = editGeneration;
		if (document.has("_editor_recovery")
			&& !document.getAsJsonArray("_editor_recovery").isEmpty()) {
			leaveTo(() -> {
				minecraft.setScreen(this);
				JsonArray entries = document.getAsJsonArray("_editor_recovery");
				boolean targeted = false;
				boolean identityRestored = false;
				for (JsonElement element : entries) {
					if (!element.isJsonObject()) continue;
					JsonObject entry = element.getAsJsonObject();
					if (!BeeDesignerDocument.text(entry, "kind", "").equals("id_input")) continue;
					try {
						JsonElement text = entry.get("text");
						// Only string text can be restored into the identity field; anything else
						// is logged and reported, and the entry is kept.
						if (text == null || !text.isJsonPrimitive()
							|| !text.getAsJsonPrimitive().isString()) throw new IllegalArgumentException(
								"designer.error.recovery_target");
						identityField.restore(text.getAsString());
						identityRestored = true;
					} catch (RuntimeException error) {
						targeted = true;
						status = "designer.error.recovery_target";
						ProductiveBeesGenesis.LOGGER.warn(
							"Could not restore bee {} identity input {}; original input retained",
							document.get("id").getAsString(), BeeDesignerDocument.text(entry, "id", ""), error);
					}
				}
				for (JsonElement element : entries) {
					if (!element.isJsonObject()) continue;
					JsonObject entry = element.getAsJsonObject();
					try {
						String id = BeeDesignerDocument.text(entry, "id", "");
						String kind = BeeDesignerDocument.text(entry, "kind", "");
						if (kind.equals("id_input")) continue;
						if (kind.equals("production")) {
							DesignerProductionScreen screen = new DesignerProductionScreen(
								this, document, entry.get("node").getAsString());
							screen.restoreDraft(entry);
							screen.recovery(id, () -> resolveRecovery(id));
							activeRecovery = id;
							minecraft.setScreen(screen);
							// The production editor also reopens the first JSON entry that belongs
							// to it and can be located in it.
							for (JsonElement nested : entries) {
								if (!nested.isJsonObject()) continue;
								JsonObject json = nested.getAsJsonObject();
								if (id.equals(BeeDesignerDocument.text(json, "parent", ""))
									&& json.has("path")) {
									JsonObject object = screen.recoveryTarget(json.getAsJsonArray("path"));
									if (object != null && BeeDesignerDocument.text(json, "kind", "").equals("json")) {
										openRecoveredJson(screen, object, json);
										break;
									}
								}
							}
							if (localDraft) rememberLoadedDraft(loaded, loadedGeneration, loadedDocument);
							if (targeted) ((DesignerFormScreen) minecraft.screen).status = "designer.error.recovery_target";
							return;
						}
						// Only top-level JSON entries whose path resolves in the document are
						// reopened here; unresolved entries are skipped.
						JsonObject object = entry.has("path") && !entry.has("parent")
							? DesignerDraftSnapshot.target(document, entry.getAsJsonArray("path")) : null;
						if (object == null || !kind.equals("json")) continue;
						activeRecovery = id;
						openRecoveredJson(this, object, entry);
						if (localDraft) rememberLoadedDraft(loaded, loadedGeneration, loadedDocument);
						if (targeted) ((DesignerFormScreen) minecraft.screen).status = "designer.error.recovery_target";
						return;
					} catch (RuntimeException error) {
						activeRecovery = null;
						ProductiveBeesGenesis.LOGGER.warn(
							"Could not restore bee draft entry; original input retained", error);
						minecraft.setScreen(this);
					}
				}
				// Reached when no editor opened: the status reports the unrestored entries, or the
				// identity input waiting to be committed.
				status = "designer.error.recovery_target";
				if (identityRestored && !targeted) status = "designer.identity_input_pending";
				if (identityRestored) rebuild();
				if (localDraft) rememberLoadedDraft(loaded, loadedGeneration, loadedDocument);
			});
		} else if (localDraft) rememberLoadedDraft(loaded, loadedGeneration, loadedDocument);
	}

	/**
	 * Marks a just-loaded local draft as already saved, so auto-save does not write it straight
	 * back; this applies only if the loaded document is still unchanged.
	 */
	private void rememberLoadedDraft(JsonObject loaded, long generation, String currentDocument) {
		if (document != loaded || editGeneration != generation
			|| !document.toString().equals(currentDocument)) return;
		savedDraft = currentDocument;
		savedPending = DesignerDraftSnapshot.pendingState(this,
			minecraft.screen instanceof DesignerFormScreen form ? form : this);
	}

	private void openRecoveredJson(DesignerFormScreen owner, JsonObject object, JsonObject entry) {
		String id = entry.get("id").getAsString();
		DesignerJsonScreen screen = new DesignerJsonScreen(
			owner, object, tr("recovered_json").getString());
		screen.restoreText(entry.get("text").getAsString());
		screen.recovery(id, () -> resolveRecovery(id));
		minecraft.setScreen(screen);
	}

	/**
	 * Removes the entry and every entry whose "parent" is that id; the field is removed once
	 * empty.
	 */
	private void resolveRecovery(String id) {
		if (document.has("_editor_recovery")) {
			JsonArray entries = document.getAsJsonArray("_editor_recovery");
			entries.asList().removeIf(element -> element.isJsonObject()
				&& (id.equals(BeeDesignerDocument.text(element.getAsJsonObject(), "id", ""))
					|| id.equals(BeeDesignerDocument.text(element.getAsJsonObject(), "parent", ""))));
			if (entries.isEmpty()) document.remove("_editor_recovery");
		}
	}

	void exportLocal() {
		minecraft.setScreen(new DesignerCollectionScreen(
			this, List.of(document.get("id").getAsString()), document));
	}

	JsonObject editingDocument() {
		return document;
	}

	void runtimeData() {
		// Runtime data exists only for bees that have been applied.
		if (document == null || BeeDesignerDocument.text(document, "baseline", "new").equals("new")) {
			status = "designer.draft_only";
			return;
		}
		JsonObject request = new JsonObject();
		request.add("id", document.get("id"));
		BeeDesignerClient.request("bee_data", request);
	}

	@Override
	public void removed() {
		super.removed();
		preview.clear();
		library.cancelQuickSelection();
	}

	/**
	 * Tries in order: the vanilla bee, a registered entity's name, the bee's translation key, and
	 * finally the id's path as plain text.
	 */
	static Component beeName(String id) {
		if (id.equals("minecraft:bee")) return Component.translatable("entity.minecraft.bee");
		ResourceLocation location = ResourceLocation.tryParse(id);
		if (location == null) return Component.literal(id);
		if (BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
			return BuiltInRegistries.ENTITY_TYPE.get(location).getDescription();
		}
		String path = location.getPath();
		String key = BeeDesignerDocument.translationKey(id);
		return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(path);
	}

	record EditIdentity(long generation, JsonObject target, String contents, Screen page, String pending) {
		/**
		 * Compares by reference and by text, so both replacing the document and editing it in
		 * place break the match.
		 */
		boolean matches(long current, JsonObject current_document) {
			return generation == current && target == current_document
				&& contents.equals(current_document == null ? "" : current_document.toString());
		}
	}
}
