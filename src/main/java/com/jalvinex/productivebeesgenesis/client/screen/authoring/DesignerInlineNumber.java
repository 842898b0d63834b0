/*
 * Shows a labelled numeric text field bound to one key of a JSON object, and lays several of them
 * out across rows. Label and control widths are measured once, from the label and the value at
 * construction. On every edit, add() creates the input and writes the parsed number back to the
 * owner, and to an optional paired key; percent fields divide by 100, and the field is marked
 * invalid against the range. rows() and flow() use the same wrap rule: a 12-pixel gap, and a new
 * 24-pixel row when the next field would overflow. The row count therefore matches the actual
 * layout.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class DesignerInlineNumber {
    private final Component label;
    private final JsonObject owner;
    private final String key;
    private final String fallback;
    private final DesignerNumberRange range;
    private final boolean percent;
    /**
     * When set, every edit also writes a copy of the value to this second key.
     */
    private String pairedKey;
    private final int controlWidth;
    private final int labelWidth;

    DesignerInlineNumber(String label, JsonObject owner, String key, String fallback,
            DesignerNumberRange range) {
        this(label, owner, key, fallback, range, false);
    }

    private DesignerInlineNumber(String label, JsonObject owner, String key, String fallback,
            DesignerNumberRange range, boolean percent) {
        this.label = DesignerFormScreen.tr(label);
        this.owner = owner;
        this.key = key;
        this.fallback = fallback;
        this.range = range;
        this.percent = percent;
        var font = DesignerFonts.body();
        labelWidth = font.width(this.label) + 8;
        // The control width is the current value's text width plus 18, clamped to 40..104. It is
        // fixed here, so later edits do not resize the layout.
        controlWidth = Math.max(40, Math.min(104,
                font.width(displayValue()) + 18));
    }

    /**
     * Probabilities are stored as fractions but shown and range-checked as percentages 0..100; the
     * fallback "1" appears as 100.
     */
    static DesignerInlineNumber probability(JsonObject owner, String key) {
        return new DesignerInlineNumber("chance_short", owner, key, "1",
                DesignerNumberRange.of(0.0, 100.0, false), true);
    }

    DesignerInlineNumber paired(String key) {
        pairedKey = key;
        return this;
    }

    int width() {
        // The extra 16 pixels leave room for the "%" suffix; other fields add 4.
        return labelWidth + controlWidth + (percent ? 16 : 4);
    }

    private String displayValue() {
        var raw = BeeDesignerDocument.text(owner, key, fallback);
        if (!percent) {
            return raw;
        }
        try {
            // Multiplies by 100 and drops trailing zeros: 0.25 shows as 25 and 0.125 as 12.5.
            // Extreme scales keep scientific notation so that toPlainString does not produce a
            // huge string, and text that is not a number is shown unchanged.
            var displayed = new BigDecimal(raw).scaleByPowerOfTen(2).stripTrailingZeros();
            return displayed.scale() > 128 || displayed.scale() < -128
                    ? displayed.toString()
                    : displayed.toPlainString();
        } catch (NumberFormatException | ArithmeticException exception) {
            return raw;
        }
    }

    void add(DesignerFormScreen screen, int x, int y, int width) {
        // The label shrinks first, to what remains after 28 pixels and the suffix allowance; the
        // control never shrinks below 24 pixels.
        var shownLabel = Math.min(labelWidth, Math.max(0, width - 28 - (percent ? 16 : 4)));
        var shownControl = Math.min(controlWidth,
                Math.max(24, width - shownLabel - (percent ? 16 : 4)));
        screen.fixedNote(label, x, y, shownLabel, 20);
        var field = new DesignerTheme.Input(DesignerFonts.body(),
                x + shownLabel + 4, y + 5, shownControl - 8, 20, label);
        field.bind(owner, key);
        field.setMaxLength(128);
        field.setValue(displayValue());
        field.setTooltip(Tooltip.create(range.description().copy()
                .append("\n").append(DesignerFormScreen.tr("inline_number_help"))));
        // Validity is checked on the displayed text, so a percent field is checked against the
        // 0..100 scale.
        field.invalid(!range.valid(field.getValue()));
        field.setResponder(value -> {
            JsonElement number;
            try {
                var parsed = new BigDecimal(value);
                // Typing 12.5 in a percent field stores 0.125. Text that cannot be parsed is
                // stored as a JSON string, so the user's input stays in the document and the field
                // is marked invalid.
                number = new JsonPrimitive(percent ? parsed.scaleByPowerOfTen(-2) : parsed);
            } catch (NumberFormatException | ArithmeticException exception) {
                number = new JsonPrimitive(value);
            }
            owner.add(key, number);
            if (pairedKey != null) {
                owner.add(pairedKey, number.deepCopy());
            }
            field.invalid(!range.valid(value));
        });
        screen.addRenderableWidget(field);
        if (percent) {
            screen.fixedNote(Component.literal("%"),
                    x + shownLabel + shownControl + 4, y, 12, 20);
        }
    }

    static int totalWidth(List<DesignerInlineNumber> numbers) {
        return numbers.stream().mapToInt(DesignerInlineNumber::width).sum()
                + Math.max(0, numbers.size() - 1) * 12;
    }

    /**
     * The first number in a row is always placed there, even when it is wider than the available
     * width.
     */
    static int rows(List<DesignerInlineNumber> numbers, int width) {
        var rows = 1;
        var used = 0;
        for (var number : numbers) {
            if (used > 0 && used + 12 + number.width() > width) {
                rows++;
                used = 0;
            }
            used += (used == 0 ? 0 : 12) + number.width();
        }
        return rows;
    }

    static void flow(DesignerFormScreen screen, List<DesignerInlineNumber> numbers,
            int x, int y, int width) {
        var used = 0;
        for (var number : numbers) {
            if (used > 0 && used + 12 + number.width() > width) {
                y += 24;
                used = 0;
            }
            if (used > 0) {
                used += 12;
            }
            // Passes the remaining width, so add() can shrink the label and control of a field
            // that is placed late in a row.
            number.add(screen, x + used, y, width - used);
            used += number.width();
        }
    }
}
