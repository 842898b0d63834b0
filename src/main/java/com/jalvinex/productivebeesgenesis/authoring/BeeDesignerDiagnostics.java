/*
 * Validates a bee designer definition and returns a JSON report of errors, warnings and generated
 * files. check first validates the definition without recipes, then validates each recipe alone
 * beside that recipe-free definition, so every failure is tied to a path. It adds warnings when no
 * recipe type offers a way to obtain the bee or to make it produce. Files are compiled only while
 * no error exists; inspect turns each thrown RuntimeException into an error entry through issue.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

final class BeeDesignerDiagnostics {
    private BeeDesignerDiagnostics() {}

    static JsonObject check(JsonObject definition, MinecraftServer server) {
        JsonArray issues = new JsonArray();
        // The copy gets an empty recipe object so the first check covers only the non-recipe
        // fields.
        JsonObject children = definition.deepCopy();
        children.add("recipes", new JsonObject());
        inspect(issues, "definition", () -> BeeDesignerCompiler.validate(children, server));
        JsonObject recipes = definition.get("recipes") instanceof JsonObject object ? object : new JsonObject();
        // When "recipes" is missing or not an object, the full definition is validated so the
        // compiler's complaint about it lands under the "recipes" path.
        if (issues.isEmpty() && !(definition.get("recipes") instanceof JsonObject)) {
            inspect(issues, "recipes", () -> BeeDesignerCompiler.validate(definition, server));
        }
        if (issues.isEmpty()) {
            for (Map.Entry<String, JsonElement> entry : recipes.entrySet()) {
                // Each recipe goes into a fresh copy holding only that recipe, so a failure is
                // reported under "recipes/<key>" instead of being mixed with the other recipes.
                JsonObject candidate = children.deepCopy();
                candidate.getAsJsonObject("recipes").add(entry.getKey(), entry.getValue());
                inspect(issues, "recipes/" + entry.getKey(), () -> BeeDesignerCompiler.validate(candidate, server));
            }
        }
        // This is only a warning: no recipe type in this list means the bee has no way to be
        // obtained. An empty recipe set always triggers it, and a recipe without a string "type"
        // counts as having no type.
        if (!recipes.asMap().values().stream()
                .map(BeeDesignerDiagnostics::recipeType)
                .anyMatch(type -> type.startsWith("minecraft:crafting_")
                        || type.startsWith("productivebees:bee_")
                        || type.startsWith("modern_industrialization:")
                        || type.startsWith("mbd2:")
                        || type.equals("modular_machinery_reborn:machine_recipe"))) {
            issue(issues, "warning", "acquisition", "designer.diagnostic.no_acquisition");
        }
        // This follows the same pattern as the acquisition check but matches exact production
        // types, and an empty recipe set also triggers it.
        if (!recipes.asMap().values().stream()
                .map(BeeDesignerDiagnostics::recipeType)
                .anyMatch(type -> type.equals("productivebees:advanced_beehive")
                        || type.equals("productivebees:centrifuge")
                        || type.equals("productivebeesgenesis:resource_production")
                        || type.equals("productivebeesgenesis:resource_centrifuging"))) {
            issue(issues, "warning", "production", "designer.diagnostic.no_production");
        }
        JsonArray files = new JsonArray();
        // Warnings do not block file generation; only an entry with severity "error" does.
        if (issues.asList().stream().noneMatch(issue -> issue.getAsJsonObject().get("severity").getAsString().equals("error"))) {
            inspect(issues, "files", () -> BeeDesignerCompiler.files(Map.of(definition.get("id").getAsString(), definition.toString()))
                    .forEach((path, content) -> {
                        JsonObject file = new JsonObject();
                        file.addProperty("path", path);
                        // The size is the UTF-8 byte count, so a non-ASCII character counts as
                        // more than one byte.
                        file.addProperty("bytes", content.getBytes(StandardCharsets.UTF_8).length);
                        files.add(file);
                    }));
        }
        JsonObject result = new JsonObject();
        result.addProperty("valid", issues.asList().stream().noneMatch(issue -> issue.getAsJsonObject().get("severity").getAsString().equals("error")));
        result.addProperty("fingerprint", BeeDesignerDocument.fingerprint(definition));
        result.add("issues", issues);
        result.add("files", files);
        return result;
    }

    private static void inspect(JsonArray issues, String path, Runnable action) {
        try { action.run(); }
        catch (RuntimeException exception) {
            String message = BeeDesignerServer.safeMessage(exception);
            String issuePath = path;
            if (path.equals("definition") && message.startsWith("designer.error.flower_entity_tag|")) issuePath += "/flowerTag";
            // For a message such as "designer.error.field_x|name", the text after the first bar
            // becomes a sub-path, giving "definition/name"; the -1 limit keeps empty pieces, so a
            // message ending in "|" yields "definition/".
            if ((path.equals("definition") || path.startsWith("recipes/")) && message.startsWith("designer.error.field_")) {
                String[] parts = message.split("\\|", -1);
                if (parts.length > 1) issuePath += "/" + parts[1];
            }
            issue(issues, "error", issuePath, message);
        }
    }

    private static String recipeType(JsonElement recipe) {
        // A recipe that is not an object yields "", which matches no type in either warning check.
        return recipe.isJsonObject() ? BeeDesignerDocument.text(recipe.getAsJsonObject(), "type", "") : "";
    }

    private static void issue(JsonArray issues, String severity, String path, String message) {
        JsonObject issue = new JsonObject();
        issue.addProperty("severity", severity);
        issue.addProperty("path", path);
        issue.addProperty("message", message);
        issues.add(issue);
    }
}
