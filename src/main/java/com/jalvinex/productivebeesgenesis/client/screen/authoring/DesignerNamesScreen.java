/*
 * Lets the user add or replace one localized name in the given JsonObject, keyed by language code,
 * and then return to the calling screen. The form holds a code and a name. Below it are two
 * clickable lists that fill the form: languages that already have a name, and client languages
 * that lack one. Both lists are filtered by the search query. Saving checks the input and then
 * writes into the given object in place.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.LanguageInfo;
import net.minecraft.network.chat.Component;

final class DesignerNamesScreen extends DesignerFormScreen {
	private final Screen parent;
	private final JsonObject names;
	private String query = "", locale = "", name = "";

	DesignerNamesScreen(final Screen parent, final JsonObject names) {
		super(tr("add_language"));
		this.parent = parent;
		this.editorParent = parent;
		this.names = names;
	}

	@Override
	protected void init() {
		this.begin();
		// The code is stripped and lowercased here so that the lowercase-only pattern in save
		// accepts input such as "EN_us ".
		this.text("language_code", this.locale, value -> this.locale = value.strip()
				.toLowerCase(Locale.ROOT));
		this.text("localized_name", this.name, value -> this.name = value);
		this.rows.add(new Row("", (x, y, width) -> this.primaryButton(x, y, width, tr("add_language"),
				this::save)));
		this.section("supported_languages");
		this.names.keySet().stream().sorted().forEach(this::languageRow);
		this.section("available_languages");
		this.text("search", this.query, value -> this.query = value);
		this.rows.add(new Row("", (x, y, width) -> this.button(x, y, width, tr("search"),
				this::rebuild)));
		// Languages that already have a name are left out so that no code is listed twice.
		this.minecraft.getLanguageManager().getLanguages().keySet().stream()
				.filter(lang -> !this.names.has(lang)).forEach(this::languageRow);
		this.finishRows();
		this.button(this.left, this.footerY(), 80, tr("back"), this::onClose);
	}

	private void languageRow(final String language) {
		LanguageInfo info = this.minecraft.getLanguageManager().getLanguages().get(language);
		String label = info == null ? language : info.toComponent().getString();
		// The match ignores case and checks the code and label together, so the query "deu" finds
		// "de_de Deutsch…". An empty query matches every row.
		if (!(language + " " + label).toLowerCase(Locale.ROOT)
				.contains(this.query.toLowerCase(Locale.ROOT))) {
			return;
		}
		this.rows.add(new Row("", (x, y, width) -> this.addRenderableWidget(new DesignerTheme.Action(x, y,
				width, Component.literal(language + " · " + label), (Runnable) () -> {
					this.locale = language;
					this.name = this.names.has(language) ? this.names.get(language).getAsString() : "";
					// Paging goes back to 0 before the rebuild.
					this.page = 0;
					this.rebuild();
				}))));
	}

	private void save() {
		// For example, "pt_br" passes and "en-us" fails on the hyphen. The 64-entry cap blocks
		// only new codes, so an existing entry can still be overwritten when the object is full.
		if (!this.locale.matches("[a-z]{2,3}(?:_[a-z0-9]{2,8})?") || this.name.length() > 128
				|| this.name.contains("%") || this.names.size() >= 64 && !this.names.has(this.locale)) {
			this.status = "designer.error.names";
			return;
		}
		// addProperty replaces any earlier value for the same code.
		this.names.addProperty(this.locale, this.name);
		this.minecraft.setScreen(this.parent);
	}

	@Override
	public void onClose() {
		this.minecraft.setScreen(this.parent);
	}
}
