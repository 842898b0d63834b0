/*
 * Builds the form rows that edit one resource JSON object inside a DesignerFormScreen. Required
 * resources get a short list of kinds and a container rule note, while optional ones get a longer
 * list and a chance field. The object's "kind" decides which rows follow the kind dropdown.
 * Chemical and fluid kinds get id pickers and drag targets, lightning gets a tier choice, and
 * ae_key gets AE pickers plus raw type, id and data fields. Amount and unit rows come last. Every
 * control writes straight into the shared JsonObject, but the rows reflect the kind read when add
 * ran, so a new kind's rows appear only once add runs again.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerSelections;
import com.google.gson.JsonObject;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

final class DesignerResourceFields {
    private DesignerResourceFields() {
    }

    /**
     * Shorthand that always asks for the resource preview.
     */
    static void add(DesignerFormScreen screen, JsonObject object, boolean required) {
        add(screen, object, required, true);
    }

    static void add(DesignerFormScreen screen, JsonObject object, boolean required, boolean preview) {
        // Required resources may only be energy, chemical, fluid or an AE key; optional ones leave
        // out fluid and allow several more kinds.
        String[] kinds = required ? new String[]{"energy", "chemical", "fluid", "ae_key"}
            : new String[]{"energy", "chemical", "source", "soul", "air", "emc", "experience", "lightning", "ae_key"};
        // A missing kind reads as energy, so a blank object is edited as an energy resource.
        String kind = BeeDesignerDocument.text(object, "kind", "energy");
        // Fluid resources get no preview here; every other kind shows one when preview is true.
        if (preview && !kind.equals("fluid")) {
            screen.resourceView(object, false);
        }
        screen.rows.add(new DesignerFormScreen.Row("kind", (x, y, width) -> screen.dropdown(x, y, width, kind, kinds,
            next -> {
                // Picking the current kind again leaves the object untouched, so the values
                // already entered for it are kept.
                if (next.equals(kind)) {
                    return;
                }
                // Fields of the old kind are cleared so that, for example, a fluid id does not
                // linger after switching to energy; amount and chance are not removed.
                for (String key : new String[]{"id", "type", "data", "tier", "energy_type"}) {
                    object.remove(key);
                }
                object.addProperty("kind", next);
                // Energy and lightning get their default values written at once, FE and
                // high_voltage.
                if (next.equals("energy")) {
                    object.addProperty("energy_type", "FE");
                } else if (next.equals("lightning")) {
                    object.addProperty("tier", "high_voltage");
                }
            })));
        if (kind.equals("chemical") || kind.equals("fluid")) {
            screen.rows.add(new DesignerFormScreen.Row("resource_id", (x, y, width) -> {
                String id = BeeDesignerDocument.text(object, "id", "");
                // The label shows the stored id, or a pick prompt when none is set; a chemical
                // pick is stored by its id as given, while a fluid pick is resolved against the
                // client level's registries and stored by its fluid registry key.
                screen.button(x, y, width, id.isEmpty() ? DesignerFormScreen.tr("pick_" + kind) : Component.literal(id),
                    () -> Minecraft.getInstance().setScreen(DesignerResourcePicker.open(screen, kind, picked ->
                        object.addProperty("id", kind.equals("chemical") ? picked.get("id").getAsString()
                            : BuiltInRegistries.FLUID.getKey(BeeDesignerSelections.fluid(picked,
                                Minecraft.getInstance().level.registryAccess()).getFluid()).toString()))));
                // Dropping a carried stack on the row also sets the id, but only a stack that
                // matches the row's kind is accepted.
                screen.ghost(x, y, width, carried -> kind.equals("chemical") ? carried instanceof ChemicalStack : carried instanceof FluidStack,
                    carried -> {
                        if (carried instanceof ChemicalStack chemical) {
                            object.addProperty("id", MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical.getChemical()).toString());
                        } else if (carried instanceof FluidStack fluid) {
                            // The id alone cannot hold a fluid's component changes, so such a
                            // fluid is refused with an error key instead of being stored without
                            // them.
                            if (!fluid.getComponentsPatch().isEmpty()) {
                                throw new IllegalArgumentException("designer.error.fluid_components");
                            }
                            object.addProperty("id", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
                        }
                    });
            }));
        } else if (kind.equals("lightning")) {
            screen.choice("tier", object, "tier", "high_voltage", "high_voltage", "extreme_high_voltage");
        } else if (kind.equals("ae_key")) {
            // AE picking needs the ae2 mod; without it only a note is shown, but the raw type, id
            // and data fields below stay editable.
            if (ModList.get().isLoaded("ae2")) {
                screen.rows.add(new DesignerFormScreen.Row("ae_selection", (x, y, width) -> {
                    // Three buttons share the width with 4 px gaps: at width 200 each one is (200
                    // - 8) / 3 = 64 px.
                    int button = (width - 8) / 3;
                    screen.button(x, y, button, DesignerFormScreen.tr("pick_ae_key_short"), () -> Minecraft.getInstance().setScreen(
                        new DesignerAeKeyPicker(screen,
                            selected -> {
                                // The AE key picker's result replaces type, id and data together.
                                for (String field : new String[]{"type", "id", "data"}) {
                                    object.add(field, selected.get(field));
                                }
                            })));
                    screen.button(x + button + 4, y, button, DesignerFormScreen.tr("pick_item"), () -> Minecraft.getInstance().setScreen(
                        new BeeDesignerItemPicker(screen, stack -> DesignerAeItemKey.select(object, stack))));
                    screen.button(x + (button + 4) * 2, y, button, DesignerFormScreen.tr("pick_fluid"),
                        () -> Minecraft.getInstance().setScreen(DesignerResourcePicker.open(screen, "fluid", selected ->
                            DesignerAeItemKey.selectFluid(object, BeeDesignerSelections.fluid(selected,
                                Minecraft.getInstance().level.registryAccess())))));
                    // Dropping an item or a fluid on the row fills the key the same way as the
                    // item and fluid buttons do.
                    screen.ghost(x, y, width, carried -> carried instanceof ItemStack || carried instanceof FluidStack,
                        carried -> {
                            if (carried instanceof ItemStack stack) {
                                DesignerAeItemKey.select(object, stack);
                            } else if (carried instanceof FluidStack fluid) {
                                DesignerAeItemKey.selectFluid(object, fluid);
                            }
                        });
                }, 20, true));
            } else {
                screen.note("dependency", DesignerFormScreen.tr("needs_ae2"));
            }
            screen.group("resource_identity", true, () -> {
                screen.field("ae_type", object, "type", "");
                screen.field("resource_id", object, "id", "");
                // The data value is edited as raw JSON in a separate screen.
                screen.rows.add(new DesignerFormScreen.Row("ae_data", (x, y, width) -> screen.button(x, y, width,
                    DesignerFormScreen.tr("edit_json"), () -> Minecraft.getInstance().setScreen(
                        new DesignerJsonScreen(screen, BeeDesignerDocument.object(object, "data"), "AE key")))));
            });
        }
        // Amount defaults to 1000, and the unit note that follows depends on the kind.
        screen.field("amount", object, "amount", "1000");
        screen.note("unit", DesignerFormScreen.tr("unit." + kind));
        // Only optional resources have a chance, which defaults to 1.
        if (!required) {
            screen.number("chance", object, "chance", "1");
        } else {
            screen.note("flower_rule", DesignerFormScreen.tr("container_rule"));
        }
    }
}
