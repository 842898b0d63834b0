/*
 * Parses designer text into exactly one JSON object, with stricter rules than a plain Gson parse.
 * After the size check, a non-lenient JsonReader feeds a recursive reader that limits nesting
 * depth, rejects repeated keys and keeps numbers exact. Any failure becomes an
 * IllegalArgumentException.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;

final class DesignerJsonCodec {
    private DesignerJsonCodec() {
    }

    static JsonObject parse(String text) {
        BeeDesignerProtocol.checkSize(text);
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            JsonElement parsed = read(reader, 0);
            // Both checks run after the first value is fully read, so a bare array or an object
            // followed by more input is rejected here.
            if (reader.peek() != JsonToken.END_DOCUMENT || !parsed.isJsonObject()) {
                throw new IOException("Expected one JSON object " + reader);
            }
            return parsed.getAsJsonObject();
        } catch (IOException | NumberFormatException exception) {
            throw new IllegalArgumentException(exception.getMessage(), exception);
        }
    }

    private static JsonElement read(JsonReader reader, int depth) throws IOException {
        // The root is read at depth 0 and each nested value one level deeper, so depth 32 is
        // accepted and the first value at depth 33 fails.
        if (depth > 32) {
            throw new IOException("JSON depth exceeds 32 " + reader);
        }
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // A repeated key aborts the parse instead of letting add replace the earlier
                    // value.
                    if (object.has(name)) {
                        throw new IOException("Duplicate JSON key: " + name + " " + reader);
                    }
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // The number's literal text goes straight into a BigDecimal, so values such as 0.1 or
            // long integers never pass through a double.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            default -> throw new IOException("Unexpected JSON token " + reader);
        };
    }
}
