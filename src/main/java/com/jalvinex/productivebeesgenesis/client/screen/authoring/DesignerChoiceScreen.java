/*
 * Lets the user pick a string for a callback, either from a fixed list shown as one full-width
 * button per choice or by typing a bee id into a text row. Choosing passes the value to the
 * callback and then returns to the parent screen, while Cancel and onClose return without calling
 * it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class DesignerChoiceScreen extends DesignerFormScreen {
    private final Screen parent;
    private final String[] choices;
    private final Consumer<String> selected;
    private String input;

    DesignerChoiceScreen(Screen parent, String titleKey, String[] choices, Consumer<String> selected) {
        super(tr(titleKey));
        this.parent = parent;
        editorParent = parent;
        // The array is cloned, so later edits to the caller's array do not change the rows built
        // in init.
        this.choices = choices.clone();
        this.selected = selected;
    }

    DesignerChoiceScreen(Screen parent, String currentValue, Consumer<String> bulkIdSelected) {
        super(tr("edit_bee_id"));
        this.parent = parent;
        editorParent = parent;
        // A null choices array is what switches init into the text-entry layout.
        choices = null;
        selected = bulkIdSelected;
        input = currentValue;
    }

    @Override
    protected void init() {
        begin();
        if (choices == null) {
            text("bee_id", input, value -> input = value);
            finishRows();
            primaryButton(left, footerY(), 100, Component.translatable("gui.done"), () -> {
                // An id that does not parse keeps the screen open and sets status to an error key
                // instead of reaching the callback.
                if (ResourceLocation.tryParse(input) == null) {
                    status = "designer.error.invalid_bee_id";
                    return;
                }
                selected.accept(input);
                minecraft.setScreen(parent);
            });
            button(left + contentWidth - 100, footerY(), 100, Component.translatable("gui.cancel"), this::onClose);
            return;
        }
        for (String choice : choices) {
            rows.add(new Row("", (x, y, w) -> button(
                    left,
                    y,
                    contentWidth,
                    option(choice),
                    () -> {
                        selected.accept(choice);
                        // The callback may already have opened another screen, so this returns to
                        // parent only while this screen is still the one shown.
                        if (minecraft.screen == this) {
                            minecraft.setScreen(parent);
                        }
                    })));
        }
        finishRows();
        button(left, footerY(), 100, Component.translatable("gui.cancel"), this::onClose);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
