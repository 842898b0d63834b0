/*
 * Collects a set of bee documents one at a time and then lets the user export or install them as a
 * pack, or hand them to a batch import that applies them to the world. On each tick, tick takes
 * one id from the pending queue and either reads it as a local draft or sends an export_snapshot
 * request through BeeDesignerClient; receive and failed settle that request. ready() keeps the
 * export and apply buttons disabled until every selected id has a document and no failures are
 * recorded. init rebuilds the form from shared state (format, exportOptions, credits, documents,
 * failures). The closed flag turns late callbacks into no-ops, and onClose cancels the outstanding
 * request.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerCredits;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerExportName;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

final class DesignerCollectionScreen extends DesignerFormScreen {
	private final DesignerFormScreen parent;
	private final BeeDesignerScreen editor;
	/**
	 * When true, the export and credit rows are hidden and the screen applies the collection on
	 * its own once every document has loaded.
	 */
	private final boolean applicationEntry;
	/**
	 * One-shot flag: tick clears it before calling applyToWorld, so the automatic apply happens at
	 * most once per screen.
	 */
	private boolean applyOnReady;
	/**
	 * Holds the keys include_project, datapack_scope and apply; a missing key reads as false or as
	 * the default scope.
	 */
	private final JsonObject exportOptions = new JsonObject();
	/**
	 * The ids with duplicates removed, in first-seen order; this order is handed back to the
	 * parent on close.
	 */
	private final List<String> selected;
	/**
	 * Maps each id to its document as serialized JSON; insertion order is arrival order, and
	 * namedDocuments keeps it.
	 */
	private final Map<String, String> documents = new LinkedHashMap<>();
	/**
	 * Cache of parsed documents, filled lazily by init; each place that clears or removes from
	 * documents does the same here.
	 */
	private final Map<String, JsonObject> previews = new LinkedHashMap<>();
	/**
	 * Copies of the document passed in as being edited; retry restores these instead of fetching
	 * them again.
	 */
	private final Map<String, String> editingSnapshots = new LinkedHashMap<>();
	/**
	 * Maps an id to a message key; any entry makes ready() false.
	 */
	private final Map<String, String> failures = new LinkedHashMap<>();
	private final ArrayDeque<String> pending;
	private final boolean localDrafts;
	private JsonObject credits = BeeDesignerCredits.empty();
	private String format = "install_datapack";
	private String current = "";
	/**
	 * -1 means no snapshot request is outstanding; otherwise it holds the id that receive and
	 * failed must match.
	 */
	private long request = -1;
	private long requestedAt;
	/**
	 * Generation reported by the first snapshot, or -1 until one arrives; a later snapshot with a
	 * different value marks the collection as changed.
	 */
	private long generation = -1;
	/**
	 * True while a draft read is in flight; tick starts no other fetch until it clears.
	 */
	private boolean localRead;
	private boolean started;
	/**
	 * True while prepareExport runs; most controls are disabled and the back button becomes close.
	 */
	private boolean writing;
	private boolean closed;
	private boolean detectingCredits;
	private Path exported;
	private boolean installedResult;

	DesignerCollectionScreen(
			final DesignerFormScreen parent,
			final List<String> ids,
			final JsonObject editing) {
		this(parent, ids, editing, false);
	}

	/**
	 * A renderedFormat of "datapack" or "kubejs" becomes its runtime_ form with include_project
	 * switched on, so "kubejs" is stored as "runtime_kubejs" and exportFormat maps it back to
	 * "kubejs"; any other value is stored unchanged.
	 */
	DesignerCollectionScreen(
			final DesignerFormScreen parent,
			final List<String> ids,
			final JsonObject editing,
			final String renderedFormat) {
		this(parent, ids, editing, false);
		format = renderedFormat;
		if (format.equals("datapack") || format.equals("kubejs")) {
			exportOptions.addProperty("include_project", true);
			format = "runtime_" + format;
		}
	}

	DesignerCollectionScreen(
			final DesignerFormScreen parent,
			final List<String> ids,
			final JsonObject editing,
			final boolean localDrafts) {
		this(parent, ids, editing, localDrafts, false);
	}

	DesignerCollectionScreen(
			final DesignerFormScreen parent,
			final List<String> ids,
			final JsonObject editing,
			final boolean localDrafts,
			final boolean applicationEntry) {
		super(tr(applicationEntry ? "batch_apply_world" : "collection_export"));
		this.parent = parent;
		// The apply controls need an editor: the parent itself, or the drafts screen's parent
		// editor; any other parent leaves it null and those controls are hidden.
		editor = parent instanceof BeeDesignerScreen screen
				? screen
				: parent instanceof DesignerDraftsScreen drafts ? drafts.parentEditor() : null;
		this.applicationEntry = applicationEntry;
		applyOnReady = applicationEntry;
		editorParent = parent;
		this.localDrafts = localDrafts;
		// distinct keeps the first occurrence, so [a, b, a] becomes [a, b]; the 4096 limit is
		// checked after duplicates are removed.
		selected = new ArrayList<>(ids.stream().distinct().toList());
		if (selected.size() > 4096) {
			throw new IllegalArgumentException("designer.error.collection_count");
		}
		pending = new ArrayDeque<>(selected);
		// A document already being edited is used in its in-memory state and never fetched, so it
		// is snapshotted for retry and removed from pending.
		if (editing != null && selected.contains(BeeDesignerDocument.text(editing, "id", ""))) {
			final var id = editing.get("id").getAsString();
			documents.put(id, editing.deepCopy().toString());
			editingSnapshots.put(id, documents.get(id));
			pending.remove(id);
		}
	}

	DesignerCollectionScreen(
			final DesignerFormScreen parent,
			final Map<String, String> documents,
			final String pack) {
		// The delegated constructor queues every key; clearing pending afterwards means tick never
		// requests these ready-made documents, and started skips credit detection.
		this(parent, List.copyOf(documents.keySet()), null);
		this.documents.putAll(documents);
		pending.clear();
		credits.addProperty("pack", pack);
		started = true;
	}

	@Override
	protected void init() {
		begin();
		// Application entry never shows credits, so marking started skips detection altogether.
		if (applicationEntry) {
			started = true;
		}
		// started keeps credit detection to a single run per screen instance, however often the
		// rows are rebuilt.
		if (!started) {
			started = true;
			detectingCredits = true;
			DesignerProjectFiles.detectCredits(detected -> {
				detectingCredits = false;
				if (!closed) {
					// Only blank fields take the detected values, so anything the user has already
					// typed is kept.
					for (final var field : BeeDesignerCredits.FIELDS) {
						if (BeeDesignerDocument.text(credits, field, "").isBlank()) {
							credits.add(field, detected.get(field).deepCopy());
						}
					}
					rebuildIfVisible();
				}
			}, message -> {
				detectingCredits = false;
				if (!closed) {
					status = message;
					rebuildIfVisible();
				}
			});
		}
		note("", tr(applicationEntry ? "batch_apply_world_help" : "collection_help"));
		if (minecraft.getSingleplayerServer() == null) {
			note("", tr("collection_remote_source"));
		}
		note("", Component.translatable(
				"designer.collection_progress",
				documents.size(),
				selected.size(),
				failures.size()));
		if (!applicationEntry) {
			// Switching format discards the previous export result, because the shown path belongs
			// to the old format.
			rows.add(new Row("collection_format", (x, y, width) -> {
				if (writing) {
					fixedNote(tr("option." + format), x, y, width, 20);
				} else {
					selection(
							x,
							y,
							width,
							format,
							new String[] {
									"install_datapack",
									"install_kubejs",
									"runtime_datapack",
									"runtime_kubejs",
									"portable" },
							value -> {
								format = value;
								status = "";
								exported = null;
								installedResult = false;
								rebuild();
							});
				}
			}));
			// The scope dropdown appears only for install_datapack; its filter disables
			// world_datapack when there is no singleplayer server.
			if (format.equals("install_datapack")) {
				final var scope = BeeDesignerDocument.text(exportOptions, "datapack_scope", "instance_datapack");
				rows.add(new Row("collection_datapack_scope", (x, y, width) -> dropdown(
						x,
						y,
						width,
						scope,
						new String[] { "instance_datapack", "world_datapack" },
						value -> !value.equals("world_datapack") || minecraft.getSingleplayerServer() != null,
						value -> {
							exportOptions.addProperty("datapack_scope", value);
							exported = null;
							rebuild();
						})));
				note("", tr("compat.scope." + scope));
			}
			if (format.startsWith("runtime_")) {
				rows.add(new Row("collection_include_project", (x, y, width) -> {
					final var include = includeProject();
					final var toggle = addRenderableWidget(new DesignerTheme.Switch(
							x,
							y,
							Math.min(width, 74),
							include,
							() -> {
								exportOptions.addProperty("include_project", !includeProject());
								exported = null;
								rebuild();
							}));
					toggle.active = !writing;
				}, 20, false, 74));
			}
			addFormatHelp(this, exportFormat());
			if (editor != null && !format.equals("portable")) {
				final var apply = format.startsWith("install_")
						? "collection_apply_after_install"
						: "collection_apply_after_export";
				anchor("apply_after_export");
				rows.add(new Row(apply, (x, y, width) -> {
					// This switch flips the apply option in place without a rebuild; the row reads
					// the option again on the next rebuild.
					final var activated = exportOptions.has("apply")
							&& exportOptions.get("apply").getAsBoolean();
					final var toggle = addRenderableWidget(new DesignerTheme.Switch(
							x,
							y,
							Math.min(width, 74),
							activated,
							() -> exportOptions.addProperty(
									"apply",
									!(exportOptions.has("apply")
											&& exportOptions.get("apply").getAsBoolean()))));
					toggle.active = canApply() && !writing;
					toggle.setTooltip(Tooltip.create(tr("collection_apply_after_help")));
				}, 20, false, 74));
			}
			if (!format.equals("portable")) {
				note("", tr("collection_identity_choice_help"));
			}
			section("collection_source");
			if (detectingCredits) {
				note("", tr("credits_detecting"));
			} else if (!BeeDesignerDocument.text(credits, "manifest", "").isBlank()) {
				note("", Component.translatable("designer.credits_detected", credits.get("manifest").getAsString()));
			} else {
				note("", tr("credits_not_detected"));
			}
			for (final var field : List.of("pack", "version", "author")) {
				field("credits." + field, credits, field, "");
			}
			group("credits_optional", true, () -> {
				for (final var field : List.of("url", "permission", "notes")) {
					field("credits." + field, credits, field, "");
				}
			});
			rows.add(new Row("", (x, y, width) -> button(
					x,
					y,
					width,
					tr("credits_read_manifest"),
					() -> minecraft.setScreen(new DesignerFileBrowserScreen(
							this,
							"",
							false,
							path -> DesignerProjectFiles.readCredits(
									path,
									read -> {
										// A manifest read replaces credits completely, but
										// non-blank permission and notes already present are
										// copied into the read object first.
										for (final var field : List.of("permission", "notes")) {
											if (credits.has(field) && !credits.get(field).getAsString().isBlank()) {
												read.add(field, credits.get(field).deepCopy());
											}
										}
										credits = read;
										rebuildIfVisible();
									},
									message -> status = message)))).active = !writing));
			note("", tr("collection_license_help"));
			rows.add(new Row("", (x, y, width) -> button(
					x,
					y,
					width,
					tr("recipe_batch"),
					() -> minecraft.setScreen(new DesignerRecipeBatchScreen(this, documents))).active =
							ready() && !writing));
		}
		section("collection_selected");
		note("", tr("collection_remove_selection_help"));
		for (final var id : selected) {
			// Previews are parsed once per id and cached; ids that have not loaded fall back to
			// the catalog name and show no remove control.
			final var preview = documents.containsKey(id)
					? previews.computeIfAbsent(id, ignored -> JsonParser.parseString(documents.get(id)).getAsJsonObject())
					: null;
			final var name = preview == null ? BeeDesignerClient.beeName(id) : localizedName(preview);
			rows.add(new Row("", (x, y, width) -> {
				final var removeWidth = Math.min(120, Math.max(
						60,
						font.width(tr("collection_remove_selection")) + 18));
				addRenderableWidget(new DesignerBeeButton(x, y, width - removeWidth - 6, id, name, false, () -> {
				}).detail(Component.literal(id)));
				final var remove = button(
						x + width - removeWidth,
						y + 7,
						removeWidth,
						tr("collection_remove_selection"),
						() -> removeSelection(id));
				// Removal is offered only for loaded ids, so the removed id is never still in
				// pending.
				remove.active = preview != null && !writing;
				remove.setTooltip(Tooltip.create(tr("collection_remove_selection_help")));
			}, 34, true));
			if (preview != null) {
				addCredits(this, preview);
			} else if (failures.containsKey(id)) {
				note("error", statusMessage(failures.get(id)));
			}
		}
		if (!failures.isEmpty()) {
			note("error", tr("collection_failed_help"));
			rows.add(new Row("", (x, y, width) -> button(
					x,
					y,
					width,
					tr("collection_retry"),
					() -> {
						// Retry resets everything except the edited snapshots: with selection [a,
						// b, c] and a being edited, documents becomes {a} and pending becomes [b,
						// c]. Resetting generation lets the next snapshot set a new baseline.
						failures.clear();
						pending.clear();
						documents.clear();
						previews.clear();
						documents.putAll(editingSnapshots);
						selected.stream()
								.filter(id -> !editingSnapshots.containsKey(id))
								.forEach(pending::add);
						generation = -1;
						status = "";
						rebuild();
					}).active = request < 0 && !localRead && pending.isEmpty()));
		}
		if (exported != null) {
			note("", Component.literal(exported.toString()));
			rows.add(new Row("", (x, y, width) -> button(
					x,
					y,
					width,
					tr(installedResult ? "open_instance_folder" : "open_exports_folder"),
					() -> DesignerProjectFiles.openDirectory(
							exported.getParent(),
							false,
							message -> status = message))));
		}
		finishRows();
		// Three footer slots are export, apply and back; without an editor, or in application
		// entry, there are two. For example, a contentWidth of 306 with three slots gives (306 -
		// 12) / 3 = 98 per button.
		final var count = editor == null || applicationEntry ? 2 : 3;
		final var buttonWidth = (contentWidth - 6 * (count - 1)) / count;
		if (!applicationEntry) {
			primaryButton(
					left,
					footerY(),
					buttonWidth,
					tr(format.startsWith("install_") ? "install_preview" : "collection_preview_export"),
					this::export).active = ready() && !writing;
		}
		if (editor != null) {
			final var apply = button(
					applicationEntry ? left : left + buttonWidth + 6,
					footerY(),
					buttonWidth,
					Component.translatable("designer.catalog_apply", selected.size()),
					this::applyToWorld);
			apply.active = ready() && !writing && canApply();
			var help = "collection_apply_world_help";
			if (!editor.canPublish) {
				help = "apply_world_requires_author";
			} else if (editor.isPublishing()) {
				help = "apply_world_busy";
			}
			apply.setTooltip(Tooltip.create(tr(help)));
		}
		// The back button always takes the last slot, whose index is count - 1.
		button(left + (count - 1) * (buttonWidth + 6), footerY(), buttonWidth, tr(
				writing ? "close_editor" : "back"), this::onClose);
	}

	/**
	 * Static so other form screens can show the same format help; every note key is built from the
	 * format string.
	 */
	static void addFormatHelp(final DesignerFormScreen screen, final String format) {
		screen.note("", tr("collection_format_help." + format));
		screen.note("", tr("collection_contents." + format));
		if (format.equals("portable")) {
			screen.note("", tr("collection_project_scope"));
		} else if (format.startsWith("runtime_") || format.equals("datapack") || format.equals("kubejs")) {
			screen.note("", tr(format.startsWith("runtime_")
					? "collection_slim_contents"
					: "collection_full_contents"));
		}
		screen.group("collection_format_guide", true, () -> {
			for (final var item : List.of("install", "reload", "editing")) {
				screen.note(
						"",
						tr("collection_guide." + item).copy()
								.append(": ")
								.append(tr("collection_" + item + "." + format)));
			}
			screen.note("", tr("collection_guide_dependencies"));
			if (!format.equals("portable")) {
				screen.note("", tr("collection_guide_one_install"));
			}
		});
	}

	private boolean includeProject() {
		return exportOptions.has("include_project") && exportOptions.get("include_project").getAsBoolean();
	}

	/**
	 * Maps the UI choice to the format sent to export: install_datapack with world scope gives
	 * install_world_datapack, runtime_datapack with include_project gives datapack, and any other
	 * choice passes through unchanged.
	 */
	private String exportFormat() {
		if (format.equals("install_datapack")
				&& BeeDesignerDocument.text(exportOptions, "datapack_scope", "instance_datapack")
						.equals("world_datapack")) {
			return "install_world_datapack";
		}
		return format.startsWith("runtime_") && includeProject()
				? format.substring("runtime_".length())
				: format;
	}

	@Override
	public void tick() {
		if (closed || writing) {
			return;
		}
		if (applyOnReady && ready()) {
			applyOnReady = false;
			applyToWorld();
			return;
		}
		// Give up on a snapshot request that stays unanswered for too long.
		if (request >= 0 && System.currentTimeMillis() - requestedAt >= 15_000) {
			// failed clears request, so the timed-out id is recorded as a failure and the next
			// tick moves on to the next pending id.
			BeeDesignerClient.cancelRequest(request);
			failed(request, "designer.error.bee_catalog_timeout");
		}
		if (request >= 0 || localRead || pending.isEmpty()) {
			return;
		}
		current = pending.removeFirst();
		// Drafts are read locally when the screen is in local-drafts mode or the draft index still
		// has the id pending.
		if (localDrafts || DesignerDraftIndex.pending(current)) {
			localRead = true;
			// The callbacks capture id rather than current, because current changes when the next
			// fetch starts.
			final var id = current;
			DesignerProjectFiles.draft(
					id,
					draft -> {
						localRead = false;
						if (!closed) {
							documents.put(id, draft.toString());
							rebuildIfVisible();
						}
					},
					message -> {
						localRead = false;
						if (!closed) {
							failures.put(id, message);
							rebuildIfVisible();
						}
					});
			return;
		}
		try {
			final var query = new JsonObject();
			query.addProperty("id", current);
			// After the first snapshot, each query carries the known generation.
			if (generation >= 0) {
				query.addProperty("generation", generation);
			}
			request = BeeDesignerClient.request("export_snapshot", query);
			requestedAt = System.currentTimeMillis();
			// A negative request id means no session; request stays negative, so the next tick
			// goes on with the next id.
			if (request < 0) {
				failures.put(current, "designer.error.designer_session");
			}
		} catch (final RuntimeException exception) {
			failures.put(current, exception.getMessage());
		}
	}

	/**
	 * Returns false when the response is not this screen's outstanding request or its document id
	 * is not the one being fetched, so the caller can route it elsewhere.
	 */
	boolean receive(final long id, final JsonObject document) {
		if (closed || id != request || !current.equals(BeeDesignerDocument.text(document, "id", ""))) {
			return false;
		}
		request = -1;
		if (document.has("_editor_export_generation")) {
			// The generation marker is removed before the document is stored. A mismatch stops
			// every remaining fetch by clearing pending and leaves a failure that blocks ready().
			final var result = document.remove("_editor_export_generation").getAsLong();
			if (generation >= 0 && result != generation) {
				failures.put(current, "designer.error.collection_changed");
				pending.clear();
				rebuildIfVisible();
				return true;
			}
			generation = result;
		}
		// The name is added before storing, so cached previews show the localized name.
		captureName(document);
		documents.put(current, document.toString());
		rebuildIfVisible();
		return true;
	}

	/**
	 * Same matching rule as receive; returns false when the failure belongs to another request.
	 */
	boolean failed(final long id, final String message) {
		if (closed || id != request) {
			return false;
		}
		request = -1;
		failures.put(current, message);
		rebuildIfVisible();
		return true;
	}

	private void removeSelection(final String id) {
		selected.remove(id);
		documents.remove(id);
		previews.remove(id);
		editingSnapshots.remove(id);
		status = "";
		exported = null;
		installedResult = false;
		rebuild();
	}

	private boolean ready() {
		// Comparing sizes is enough because documents only holds selected ids: removeSelection
		// drops ids from both, and only queued or edited ids are added.
		return !selected.isEmpty() && documents.size() == selected.size() && failures.isEmpty();
	}

	private boolean canApply() {
		return editor != null && editor.canPublish && !editor.isPublishing();
	}

	/**
	 * Reparses each stored document, rejects any that still carries a recovery marker, and adds
	 * the local name. The result is an immutable copy in insertion order and leaves the previews
	 * cache untouched.
	 */
	private Map<String, String> namedDocuments() {
		final Map<String, String> named = new LinkedHashMap<>();
		for (final var entry : documents.entrySet()) {
			final var document = JsonParser.parseString(entry.getValue()).getAsJsonObject();
			if (document.has("_editor_recovery")) {
				throw new IllegalArgumentException("designer.error.collection_unfinished");
			}
			captureName(document);
			named.put(entry.getKey(), document.toString());
		}
		return Map.copyOf(named);
	}

	private void applyToWorld() {
		if (!ready() || writing || !canApply()) {
			return;
		}
		// In application entry the import screen returns straight to the parent, skipping this
		// screen.
		try {
			minecraft.setScreen(new DesignerBatchImportScreen(
					editor,
					applicationEntry ? parent : this,
					namedDocuments(),
					true));
		} catch (final RuntimeException exception) {
			status = exception.getMessage();
			rebuild();
		}
	}

	/**
	 * Recipes-only documents are left as they are; otherwise a name for the current language is
	 * added only when none exists and the game has a translation for the bee's key.
	 */
	private void captureName(final JsonObject document) {
		if (BeeDesignerNativeBees.recipesOnly(document)) {
			return;
		}
		final var names = document.getAsJsonObject("names");
		final var language = minecraft.options.languageCode;
		final var key = BeeDesignerDocument.translationKey(document.get("id").getAsString());
		if (!names.has(language) && Language.getInstance().has(key)) {
			names.addProperty(language, Component.translatable(key).getString());
		}
	}

	/**
	 * Validation runs before writing is set, so a thrown message key leaves the screen usable and
	 * shows up as status.
	 */
	private void export() {
		if (!ready() || writing) {
			return;
		}
		try {
			final var documents = namedDocuments();
			final var apply = !format.equals("portable")
					&& exportOptions.has("apply")
					&& exportOptions.get("apply").getAsBoolean();
			if (apply && !canApply()) {
				throw new IllegalArgumentException(editor.canPublish
						? "designer.apply_world_busy"
						: "designer.apply_world_requires_author");
			}
			// The connection is captured here so the later apply step can tell whether the player
			// changed worlds or servers meanwhile.
			final var connection = minecraft.getConnection();
			BeeDesignerCredits.validate(credits);
			if (BeeDesignerDocument.text(credits, "pack", "").isBlank()) {
				throw new IllegalArgumentException("designer.error.credits_pack");
			}
			writing = true;
			status = format.startsWith("install_")
					? "designer.install_preparing"
					: "designer.status.exporting";
			DesignerProjectFiles.prepareExport(
					documents,
					credits,
					exportFormat(),
					result -> {
						writing = false;
						// If the user closed the screen or left it while files were prepared, the
						// result is dropped.
						if (closed || minecraft.screen != this) {
							return;
						}
						status = "";
						// A file name is suggested only for exports; installs have their own
						// target, so the name stays empty.
						final var name = result.installation() == null
								? BeeDesignerExportName.suggest(documents.keySet(), result.format())
								: "";
						minecraft.setScreen(new DesignerExportPreviewScreen(
								this,
								result,
								name,
								path -> {
									exported = path;
									installedResult = result.installation() != null;
									var message = installedResult
											? "designer.install_complete"
											: "designer.status.exported";
									if (result.format().equals("install_world_datapack")) {
										message = "designer.world_install_complete";
									}
									status = Component.translatable(message, path.toString()).getString();
									rebuildIfVisible();
									// The registered catalog is saved only for a singleplayer
									// world whose fetched set equals the installed bees exactly,
									// with no edited snapshot and no pending draft among the
									// selection.
									if (generation >= 0 && !localDrafts && minecraft.getSingleplayerServer() != null) {
										final var installed = BeeDesignerEggs.bees();
										if (documents.keySet().equals(Set.copyOf(installed))
												&& editingSnapshots.isEmpty()
												&& selected.stream().noneMatch(DesignerDraftIndex::pending)) {
											DesignerProjectFiles.saveRegisteredCatalog(
													documents,
													installed,
													generation,
													() -> { },
													catalogStatus -> {
														status = catalogStatus;
														rebuildIfVisible();
													});
										}
									}
									if (apply) {
										// Apply goes ahead only if the connection is the same and
										// the export preview opened from this screen is still
										// showing; otherwise the status reports the changed
										// context.
										if (minecraft.getConnection() != connection
												|| !(minecraft.screen instanceof DesignerExportPreviewScreen preview)
												|| preview.editorParent != this) {
											status = "designer.export_apply_context_changed";
											return;
										}
										final var screen = new DesignerBatchImportScreen(
												editor,
												this,
												documents,
												true);
										screen.continueAfterExport(path);
										minecraft.setScreen(screen);
									}
								},
								apply));
					},
					message -> {
						writing = false;
						status = message;
						rebuildIfVisible();
					});
		} catch (final RuntimeException exception) {
			// Any failure in validation or while starting the export clears writing and shows the
			// exception message as the status.
			writing = false;
			status = exception.getMessage();
		}
		// Rebuilds in every case, so the new status and the writing state appear in the controls.
		rebuild();
	}

	private void rebuildIfVisible() {
		// Async callbacks land here; rebuilding only while this screen is shown avoids adding
		// widgets to a screen the user has left.
		if (!closed && minecraft.screen == this) {
			rebuild();
		}
	}

	/**
	 * The name is chosen in order from the current language, then en_us, then the catalog name for
	 * the id.
	 */
	static Component localizedName(final JsonObject document) {
		final var names = document.getAsJsonObject("names");
		final var language = Minecraft.getInstance().options.languageCode;
		final var name = BeeDesignerDocument.text(names, language, BeeDesignerDocument.text(names, "en_us", ""));
		return name.isBlank() ? BeeDesignerClient.beeName(document.get("id").getAsString()) : Component.literal(name);
	}

	/**
	 * Lists the source pack and a different copied source pack, then every non-blank credit field
	 * of each entry in the document's credits array.
	 */
	static void addCredits(final DesignerFormScreen screen, final JsonObject document) {
		if (document.has("_editor_origin")) {
			final var source = BeeDesignerDocument.text(document.getAsJsonObject("_editor_origin"), "source_pack", "");
			if (!source.isBlank()) {
				screen.note("", Component.translatable("designer.credits_resource", source));
			}
			final var copiedSource = BeeDesignerDocument.text(
					document.getAsJsonObject("_editor_origin"),
					"copied_source_pack",
					"");
			if (!copiedSource.isBlank() && !copiedSource.equals(source)) {
				screen.note("", Component.translatable("designer.credits_resource", copiedSource));
			}
		}
		if (!document.has("_editor_credits")) {
			return;
		}
		for (final var element : document.getAsJsonArray("_editor_credits")) {
			for (final var field : List.of("pack", "version", "author", "url", "permission", "notes")) {
				final var value = BeeDesignerDocument.text(element.getAsJsonObject(), field, "");
				if (!value.isBlank()) {
					screen.note("", tr("credits." + field).copy().append(": " + value));
				}
			}
		}
	}

	@Override
	public void onClose() {
		// closed is set first so that draft and export callbacks still running ignore their
		// results.
		closed = true;
		pending.clear();
		BeeDesignerClient.cancelRequest(request);
		request = -1;
		// The parent receives the current selection order, including any removals made here.
		final var ordered = List.copyOf(selected);
		if (parent instanceof BeeDesignerScreen screen) {
			screen.rememberExportSelection(ordered);
		} else if (parent instanceof DesignerDraftsScreen drafts) {
			drafts.rememberExportSelection(ordered);
		}
		minecraft.setScreen(parent);
	}
}
