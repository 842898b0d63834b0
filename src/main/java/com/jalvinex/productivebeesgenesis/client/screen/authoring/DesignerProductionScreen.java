/*
 * Edits the production setup of one bee entry inside a designer JSON document: the route
 * (centrifuge or direct), the processing time, item outputs, an optional fluid output and resource
 * outputs. The constructor loads the stored production node and its recipes into working copies.
 * `init` then builds form rows from those copies, and edits that change the row structure call
 * `rebuild()`. Saving runs `BeeDesignerProduction.replace` on a deep copy of the document and
 * parses every generated recipe. Only when all of that succeeds are `recipes`, `production_nodes`
 * and `disabled_recipes` copied back. A string snapshot compared with the one taken at
 * construction decides whether closing asks for confirmation and whether a draft is pending.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProduction;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerProductionScreen extends DesignerFormScreen
{
    private final Screen parent;
    private final JsonObject document;
    private final String entryId;
    /**
     * Route and time are kept as JSON so number fields can edit them in place; the constructor's
     * defaults (centrifuge, 200) are overwritten when a stored node exists.
     */
    private final JsonObject options = new JsonObject();
    private JsonArray items = new JsonArray();
    private JsonArray resources = new JsonArray();
    /**
     * Null means no fluid output; a non-null fluid is only accepted on the centrifuge route, and
     * `commitChanges` throws otherwise.
     */
    private JsonObject fluid;
    /**
     * Baseline taken at the end of the constructor; later snapshots are compared against it to
     * detect unsaved edits.
     */
    private final String initial;
    /**
     * Random until `recovery` supplies the id of a draft being restored; passed to
     * `snapshot.recover`.
     */
    private String recoveryId = UUID.randomUUID().toString();
    /**
     * No-op by default; it runs when edits are committed or discarded, or when the page closes
     * unchanged.
     */
    private Runnable recoveryResolved = () -> {
    };
    /**
     * Set only by `discardChanges`; afterwards `pendingDraftState` reports nothing and
     * `snapshotDraft` records nothing.
     */
    private boolean discarded;

    DesignerProductionScreen(final Screen parent, final JsonObject document, final String entryId)
    {
        super(tr("production"));
        this.parent = parent;
        this.editorParent = parent;
        this.document = document;
        this.entryId = entryId;
        options.addProperty("route", "centrifuge");
        options.addProperty("time", 200);
        // A document without `production_nodes` is treated as empty, so a new entry starts from
        // the defaults.
        final var productionNodes = document.has("production_nodes")
            ? document.getAsJsonObject("production_nodes")
            : new JsonObject();

        if (productionNodes.has(entryId))
        {
            final var production = productionNodes.getAsJsonObject(entryId);
            options.add("route", production.get("route"));

            // Each linked recipe is sorted: types in the mod's own namespace supply resource
            // outputs, and ids ending in "/comb" are skipped for items. Any other recipe supplies
            // items and fluid, read from "outputs" when its type ends in "centrifuge" and from
            // "results" otherwise; if several match, the last one wins.
            for (final var id : production.getAsJsonArray("recipe_ids"))
            {
                final var recipe = document.getAsJsonObject("recipes").getAsJsonObject(id.getAsString());
                // Ids with no entry in `recipes` are skipped rather than failing the load.
                if (recipe == null)
                {
                    continue;
                }
                final var type = recipe.get("type").getAsString();

                if (type.startsWith("productivebeesgenesis:"))
                {
                    resources = recipe.getAsJsonArray("outputs").deepCopy();
                } else if (!id.getAsString().endsWith("/comb"))
                {
                    items = recipe.getAsJsonArray(type.endsWith("centrifuge") ? "outputs" : "results").deepCopy();
                    fluid = recipe.has("fluid") ? recipe.getAsJsonObject("fluid").deepCopy() : null;
                }

                // Both spellings are accepted, with camelCase checked first; the last recipe
                // carrying either one sets the time.
                if (recipe.has("processingTime") || recipe.has("processing_time"))
                {
                    options.add("time", recipe.has("processingTime")
                        ? recipe.get("processingTime")
                        : recipe.get("processing_time"));
                }
            }
        }
        // Taken after loading, so a page opened and closed without edits counts as unchanged.
        initial = snapshot();
    }

    @Override
    protected void init()
    {
        begin();
        scope("production_nodes/" + entryId);
        anchor("");
        anchor("route");
        section("production_route");
        rows.add(new Row(
            "route",
            (x, y, width) -> tabs(
                x,
                y,
                width,
                options.get("route").getAsString(),
                new String[] { "centrifuge", "direct" },
                value -> true,
                value -> {
                    options.addProperty("route", value);
                    rebuild();
                }
            ), 20, true
        ));
        // Evaluated once per build; it drives the time field, the fluid section and which kinds
        // the material picker offers.
        final var centrifuge = options.get("route").getAsString().equals("centrifuge");
        note("flow", tr(centrifuge ? "flow_centrifuge" : "flow_direct"));

        if (centrifuge)
        {
            number("processing_time", options, "time", "200");
        }

        section("item_outputs");

        for (var i = 0; i < items.size(); i++)
        {
            // The index is copied for the remove lambda; removal shifts later outputs down, and
            // the rebuild renumbers their headings.
            final var index = i;
            final var output = items.get(i).getAsJsonObject();
            // Decoded only for the heading label; an empty stack falls back to the generic
            // "output" text.
            final var stored = DesignerStackButton.decode(output.get("item"));
            scope("production_nodes/" + entryId + "/items/" + i);
            anchor("");
            outputHeading(
                Component.translatable(
                    "designer.output_numbered",
                    i + 1,
                    stored.isEmpty() ? tr("output") : stored.getHoverName()
                ),
                () -> {
                    items.remove(index);
                    rebuild();
                }
            );
            rows.add(new Row("output", (x, y, width) -> {
                // Decoded again when the row is built, so the button shows the current item after
                // a pick or drop has replaced it.
                final var stack = DesignerStackButton.decode(output.get("item"));
                addRenderableWidget(new DesignerStackButton(x, y, width, stack, tr("pick_item").getString(), () ->
                    minecraft.setScreen(new BeeDesignerItemPicker(
                        this,
                        picked -> output.add("item", BeeDesignerSelections.ingredient(
                            selection(picked),
                            minecraft.level.registryAccess(),
                            true
                        ))
                    ))
                ));
                // The drop target accepts only `ItemStack` values and replaces this output's item
                // with an ingredient built from the selection.
                ghost(x, y, width, value -> value instanceof ItemStack, value -> output.add(
                    "item",
                    BeeDesignerSelections.ingredient(
                        selection(value),
                        minecraft.level.registryAccess(),
                        true
                    )
                ));
            }));
            // Min, max and chance are edited directly on the output object, each defaulting to
            // "1".
            number("minimum", output, "min", "1");
            number("maximum", output, "max", "1");
            number("chance", output, "chance", "1");
        }

        scope("production_nodes/" + entryId);
        // Fluid is offered only on the centrifuge route; `addMaterial` independently rejects fluid
        // on the direct route.
        rows.add(new Row("", (x, y, width) -> button(
            x,
            y,
            Math.min(220, width),
            tr("add_material_output"),
            () -> minecraft.setScreen(new BeeDesignerItemPicker(
                this,
                centrifuge
                    ? new String[] { "item", "fluid", "chemical" }
                    : new String[] { "item", "chemical" },
                this::addMaterial
            ))
        )));
        section("fluid_output");
        anchor("fluid");

        if (centrifuge)
        {
            rows.add(new Row("fluid", (x, y, width) -> {
                final Runnable select = () ->
                    minecraft.setScreen(DesignerResourcePicker.open(
                        this,
                        "fluid",
                        value -> setFluid(value, 1000)
                    ));

                // With no fluid, a plain pick button is shown; otherwise a resource button shows
                // the fluid, and both reopen the same picker.
                if (fluid == null)
                {
                    button(x, y, width - 26, tr("pick_fluid"), select);
                } else
                {
                    addRenderableWidget(new DesignerResourceButton(x, y, width - 26, fluid, true, select));
                }
                ghost(x, y, width - 26, value -> value instanceof FluidStack, value -> setFluid(
                    selection(value),
                    1000
                ));
                // The clear button is inactive when there is no fluid to remove.
                button(x + width - 22, y, 22, Component.literal("×"), () -> {
                    fluid = null;
                    rebuild();
                }).active = fluid != null;
            }));
            // The amount field edits the fluid object itself, so it exists only while a fluid is
            // set.
            if (fluid != null)
            {
                number("fluid_amount", fluid, "amount", "1000");
            }
            note("limit", tr("one_pb_fluid"));
        } else
        {
            note("fluid", tr("direct_fluid_help"));
        }

        section("resource_outputs");

        for (var i = 0; i < resources.size(); i++)
        {
            final var index = i;
            final var output = resources.get(i).getAsJsonObject();
            scope("production_nodes/" + entryId + "/resources/" + i);
            anchor("");
            final var kind = option(BeeDesignerDocument.text(output, "kind", "output"));
            outputHeading(
                Component.translatable("designer.output_numbered", i + 1, kind),
                () -> {
                    resources.remove(index);
                    rebuild();
                }
            );
            rows.add(new Row("output", (x, y, width) -> addRenderableWidget(new DesignerResourceButton(
                x,
                y,
                width,
                output,
                false,
                () -> minecraft.setScreen(new DesignerOutputScreen(this, output, true))
            ))));
            DesignerResourceFields.add(this, output, false, false);
        }

        scope("production_nodes/" + entryId);
        rows.add(new Row("", (x, y, width) ->
            button(x, y, width, tr("add_resource_output"), () -> {
                // At 16 resource outputs the click does nothing, unlike `addMaterial`, which
                // throws. A new entry starts as 1000 FE energy with chance 1.
                if (resources.size() < 16)
                {
                    final var output = new JsonObject();
                    output.addProperty("kind", "energy");
                    output.addProperty("energy_type", "FE");
                    output.addProperty("amount", "1000");
                    output.addProperty("chance", 1);
                    resources.add(output);
                    rebuild();
                }
            })
        ));
        note("combination", tr("automatic_combination"));
        finishRows();
        primaryButton(left, footerY(), 110, tr("save_production"), this::save);
        button(left + contentWidth - 80, footerY(), 80, Component.translatable("gui.cancel"), this::onClose);
    }

    private void setFluid(final JsonObject source, final int amount)
    {
        // Replaces the whole fluid object rather than merging, so the amount resets to the passed
        // value (1000 from every caller here).
        fluid = BeeDesignerSelections
            .fluidOutput(source, minecraft.level.registryAccess(), amount)
            .getAsJsonObject();
    }

    /**
     * Dispatches on the picked value's type: items go to `items` and chemicals to `resources`,
     * each capped at 16. Fluid replaces the single fluid slot. Every rejection throws with a
     * translation key, apart from the unsupported-type case.
     */
    private void addMaterial(final Object value)
    {
        if (value instanceof final ItemStack stack)
        {
            if (items.size() >= 16)
            {
                throw new IllegalArgumentException("designer.error.output_limit");
            }
            items.add(BeeDesignerSelections.itemOutput(
                selection(stack),
                minecraft.level.registryAccess(),
                1,
                1,
                1
            ));
        } else if (value instanceof FluidStack)
        {
            if (!options.get("route").getAsString().equals("centrifuge"))
            {
                throw new IllegalArgumentException("designer.error.route_fluid");
            }
            setFluid(selection(value), 1000);
        } else if (value instanceof ChemicalStack)
        {
            if (resources.size() >= 16)
            {
                throw new IllegalArgumentException("designer.error.output_limit");
            }
            resources.add(BeeDesignerSelections.chemicalOutput(selection(value), "1000", 1));
        } else
        {
            throw new IllegalArgumentException("Unsupported material output");
        }
    }

    private void save()
    {
        // Returns to the parent only on success; on failure the message is left in `status` and
        // the screen stays open.
        if (commitChanges())
        {
            minecraft.setScreen(parent);
        }
    }

    private boolean commitChanges()
    {
        try
        {
            // Changes are applied to a deep copy so that a failure in `replace` or in recipe
            // parsing leaves the shared document untouched.
            final var copy = document.deepCopy();
            final var centrifuge = options.get("route").getAsString().equals("centrifuge");

            // Guards the case where a fluid was kept while the route switched to direct.
            if (!centrifuge && fluid != null)
            {
                throw new IllegalArgumentException("designer.error.route_fluid");
            }
            // `intValueExact` throws `ArithmeticException` for values like 200.5 or ones beyond
            // int range; the catch below reports it like any other failure.
            final var seconds = options.get("time").getAsBigDecimal().intValueExact();
            BeeDesignerProduction.replace(
                copy,
                entryId,
                centrifuge,
                items,
                fluid,
                resources,
                seconds
            );

            for (final var id : copy.getAsJsonObject("production_nodes")
                .getAsJsonObject(entryId)
                .getAsJsonArray("recipe_ids"))
            {
                // Every generated recipe must parse with `Recipe.CODEC` in the registry-aware
                // context. `getOrThrow` stops at the first invalid one, before anything is copied
                // back.
                Recipe.CODEC.parse(
                    minecraft.level.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                    copy.getAsJsonObject("recipes").get(id.getAsString())
                ).getOrThrow();
            }
            // Only these three sections are copied from the validated copy into the live document.
            document.add("recipes", copy.get("recipes"));
            document.add("production_nodes", copy.get("production_nodes"));
            document.add("disabled_recipes", copy.get("disabled_recipes"));
            recoveryResolved.run();
            return true;
        } catch (final RuntimeException exception)
        {
            // Any runtime failure becomes the status text, for example the key
            // "designer.error.route_fluid" from the route check.
            status = exception.getMessage();
            return false;
        }
    }

    @Override
    protected boolean prepareWindowClose()
    {
        // With no edits, recovery is resolved and the window may close at once.
        if (initial.equals(snapshot()))
        {
            recoveryResolved.run();
            return true;
        }
        // Offers three choices: save and continue closing only if the commit succeeds, discard and
        // continue closing, or go back to the page. Returning false holds the close until one is
        // chosen.
        minecraft.setScreen(new DesignerConfirmationScreen(
            tr("close_page_edits"),
            tr("close_page_edits_help"),
            () -> resumePage(() -> {
                if (commitChanges())
                {
                    continueWindowClose();
                }
            }),
            () -> {
                discardChanges();
                continueWindowClose();
            },
            () -> resumePage(() -> {
            })
        ));
        return false;
    }

    @Override
    public void onClose()
    {
        if (initial.equals(snapshot()))
        {
            recoveryResolved.run();
            minecraft.setScreen(parent);
            return;
        }

        // Discarding returns to the parent; declining returns to this screen with the edits
        // intact.
        minecraft.setScreen(new DesignerConfirmationScreen(
            discard ->
            {
                if (discard)
                {
                    discardChanges();
                }
                minecraft.setScreen(discard ? parent : this);
            },
            tr("discard_node"),
            tr("discard_node_help")
        ));
    }

    private String snapshot()
    {
        // Joins the JSON text of each working part, with an absent fluid printed as "null".
        // Equality therefore also depends on member order.
        return options + "\n" + items + "\n" + resources + "\n" + fluid;
    }

    @Override
    protected String pendingDraftState()
    {
        final var current = snapshot();
        // An empty string signals that there is no pending draft.
        return discarded || initial.equals(current) ? "" : current;
    }

    private void discardChanges()
    {
        discarded = true;
        recoveryResolved.run();
    }

    @Override
    protected void snapshotDraft(final DesignerDraftSnapshot snapshot)
    {
        if (discarded)
        {
            return;
        }
        // The state holds deep copies tagged with the kind and node, so recovery can recreate this
        // page without sharing the live objects.
        final var state = new JsonObject();
        state.addProperty("kind", "production");
        state.addProperty("node", entryId);
        state.add("options", options.deepCopy());
        state.add("items", items.deepCopy());
        state.add("resources", resources.deepCopy());
        if (fluid != null)
        {
            state.add("fluid", fluid.deepCopy());
        }
        snapshot.recover(state, recoveryId);
        snapshot.bind(options, state.get("options"));
        snapshot.bind(items, state.get("items"));
        snapshot.bind(resources, state.get("resources"));
        // When `fluid` is null, `state.get("fluid")` is also null, so a null pair is passed.
        snapshot.bind(fluid, state.get("fluid"));
    }

    /**
     * Unlike `snapshotDraft`, this uses the live objects, so the target located for `search`
     * refers to this screen's current working state.
     */
    JsonObject recoveryTarget(final JsonArray search)
    {
        final var state = new JsonObject();
        state.add("options", options);
        state.add("items", items);
        state.add("resources", resources);
        if (fluid != null)
        {
            state.add("fluid", fluid);
        }
        return DesignerDraftSnapshot.target(state, search);
    }

    /**
     * Called by the recovering side to replace the random id and the no-op callback.
     */
    void recovery(final String id, final Runnable resolved)
    {
        recoveryId = id;
        recoveryResolved = resolved;
    }

    void restoreDraft(final JsonObject state)
    {
        // `options` is final, so its keys are cleared and refilled with copies, while the other
        // parts are reassigned.
        options.keySet().clear();
        state.getAsJsonObject("options").entrySet().forEach(entry -> options.add(
            entry.getKey(),
            entry.getValue().deepCopy()
        ));
        items = state.getAsJsonArray("items").deepCopy();
        resources = state.getAsJsonArray("resources").deepCopy();
        fluid = state.has("fluid") ? state.getAsJsonObject("fluid").deepCopy() : null;
        // The status is set to a translation key so the page reports that its contents came from a
        // recovered draft.
        status = "designer.recovered_json_help";
    }
}
