/*
 * Keeps an undo/redo history of a JSON draft as serialized snapshots with their capture times, and
 * describes differences between JSON objects as path-by-path changes. capture appends a snapshot
 * after dropping any redo branch. move and select shift a cursor and return a freshly parsed copy.
 * changes walks two snapshots recursively and lists the leaf values that differ; its static
 * variant compares any two objects with slash paths and skips bookkeeping keys at the top level.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

final class DesignerDraftHistory {
    private final List<String> entries = new ArrayList<>();
    private final List<Long> times = new ArrayList<>();
    /**
     * Index of the current snapshot in entries. It is -1 only before the first capture, and
     * entries and times always have equal lengths.
     */
    private int cursor = -1;

    void reset(JsonObject source) {
        entries.clear();
        times.clear();
        cursor = -1;
        capture(source);
    }

    void capture(JsonObject source) {
        String snapshot = source.toString();
        // A snapshot identical to the current one is not recorded, so repeated captures of an
        // unchanged draft leave the history untouched.
        if (cursor >= 0 && entries.get(cursor).equals(snapshot)) {
            return;
        }
        // Capturing after an undo discards every snapshot after the cursor, so redo is no longer
        // possible.
        while (entries.size() > cursor + 1) {
            entries.removeLast();
            times.removeLast();
        }
        entries.add(snapshot);
        times.add(System.currentTimeMillis());
        // At most 64 snapshots are kept. Dropping the oldest shifts every step index down by one.
        if (entries.size() > 64) {
            entries.removeFirst();
            times.removeFirst();
        }
        cursor = entries.size() - 1;
    }

    boolean canUndo() { return cursor > 0; }
    boolean canRedo() { return cursor + 1 < entries.size(); }

    JsonObject move(int offset) {
        return select(cursor + offset);
    }

    JsonObject select(int target) {
        // Targets are clamped to the recorded range. The history must hold at least one snapshot,
        // or get(0) throws.
        cursor = Math.max(0, Math.min(entries.size() - 1, target));
        // Parsing the stored string each time returns a new object, so edits made by the caller do
        // not change the history.
        return JsonParser.parseString(entries.get(cursor)).getAsJsonObject();
    }

    List<Long> times() { return List.copyOf(times); }

    List<Change> changes(int step) {
        // Step 0 has no predecessor, so only steps 1 through size-1 yield changes, using dotted
        // paths such as names.en_us.
        if (step <= 0 || step >= entries.size()) {
            return List.of();
        }
        List<Change> output = new ArrayList<>();
        diff("", JsonParser.parseString(entries.get(step - 1)), JsonParser.parseString(entries.get(step)), output);
        return List.copyOf(output);
    }

    static List<Change> changes(JsonObject before, JsonObject after) {
        List<Change> output = new ArrayList<>();
        // A null before counts as an empty object, so every leaf of after is reported as added.
        diff("", before == null ? new JsonObject() : before, after, output, "/");
        return List.copyOf(output);
    }

    private static void diff(String path, JsonElement before, JsonElement after, List<Change> output) {
        diff(path, before, after, output, ".");
    }

    private static void diff(String path, JsonElement before, JsonElement after, List<Change> output,
            String separator) {
        if (Objects.equals(before, after)) {
            return;
        }
        if ((before == null || before.isJsonObject()) && after != null && after.isJsonObject()) {
            JsonObject left = before == null ? new JsonObject() : before.getAsJsonObject();
            // Keys of before come first, in their order, followed by keys found only in after.
            LinkedHashSet<String> names = new LinkedHashSet<>(left.keySet());
            names.addAll(after.getAsJsonObject().keySet());
            for (String name : names) {
                // Only in slash mode and only at the root are baseline, schema_version,
                // definition_path and keys starting with _editor_ left out.
                if (separator.equals("/") && path.isEmpty()
                        && (name.equals("baseline") || name.equals("schema_version")
                        || name.equals("definition_path") || name.startsWith("_editor_"))) {
                    continue;
                }
                String child = path.isEmpty() ? name : path + separator + name;
                diff(child, left.get(name), after.getAsJsonObject().get(name), output, separator);
            }
        } else if (before != null && after != null && before.isJsonArray() && after.isJsonArray()) {
            // Arrays are compared index by index over the longer length, with null standing for a
            // missing element. An appended item therefore shows as ∅ changing to its value.
            int length = Math.max(before.getAsJsonArray().size(), after.getAsJsonArray().size());
            for (int index = 0; index < length; index++) {
                diff(path + separator + index,
                        index < before.getAsJsonArray().size() ? before.getAsJsonArray().get(index) : null,
                        index < after.getAsJsonArray().size() ? after.getAsJsonArray().get(index) : null,
                        output, separator);
            }
        } else {
            // Anything else becomes a single change, including a change of type or a removed
            // object. A removed object shows its whole JSON before and ∅ after.
            output.add(new Change(path, display(before), display(after)));
        }
    }

    private static String display(JsonElement element) {
        if (element == null) {
            return "∅";
        }
        String value = element.isJsonPrimitive() ? element.getAsString() : element.toString();
        // Values over 100 characters keep their first 97 characters plus an ellipsis.
        return value.length() > 100 ? value.substring(0, 97) + "…" : value;
    }

    int cursor() { return cursor; }

    record Change(String path, String before, String after) {
    }
}
