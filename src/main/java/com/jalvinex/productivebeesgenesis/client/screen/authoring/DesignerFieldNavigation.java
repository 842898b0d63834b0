/*
 * Maps a field path in an encoded bee document to an editor tab, where 1 is basics, 2 attributes,
 * 3 acquisition and 4 production. It also marks advanced fields and finds which recipe a
 * "recipes/" path belongs to. breadcrumb builds a label from those parts. The APPEARANCE and
 * ADVANCED sets match only the path's last segment, so "a/b/size" counts as an appearance field.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerWorldConversions;
import com.google.gson.JsonObject;

import java.util.Set;

import net.minecraft.network.chat.Component;

final class DesignerFieldNavigation {
    private static final Set<String> APPEARANCE = Set.of(
            "primaryColor", "secondaryColor", "particleColor", "glowColor", "tertiaryColor",
            "pollinatedSize", "colorCycle", "useGlowLayer", "size", "createComb", "description",
            "beeTexture", "renderer", "model", "animation", "renderTransform", "translucent", "conditions");
    private static final Set<String> ADVANCED = Set.of(
            "description", "beeTexture", "animation", "renderTransform", "translucent", "conditions",
            "selfheal", "irradiated", "withered", "blinding", "draconic", "slimy", "teleporting", "munchies",
            "redstoned", "stringy", "stingless", "nestingPreference", "flowerType", "postPollination",
            "particleType", "attackResponse", "invulnerability");

    private DesignerFieldNavigation() {
    }

    /**
     * Recipe paths go to tab 4 when the recipe is a production type and to tab 3 otherwise,
     * including when no recipe id matches. They are checked first, so a recipe's "description"
     * never lands on basics.
     */
    static int tab(JsonObject encoded, String path) {
        if (path.startsWith("recipes/")) {
            String recipeId = recipeId(encoded, path);
            return recipeId != null && production(encoded.getAsJsonObject("recipes").getAsJsonObject(recipeId)) ? 4 : 3;
        }
        if (path.startsWith("production_nodes/") || path.equals("production")) {
            return 4;
        }
        if (path.equals("acquisition")) {
            return 3;
        }
        if (path.equals("id") || path.startsWith("names/") || path.equals("definition") || APPEARANCE.contains(field(path))) {
            return 1;
        }
        return 2;
    }

    static boolean advanced(String path) {
        return ADVANCED.contains(field(path));
    }

    /**
     * Chooses the longest recipe id that equals the rest of the path or prefixes it at a '/'
     * boundary: with ids "a" and "a/b", "recipes/a/b/c" gives "a/b", while "recipes/ab" matches
     * neither.
     */
    static String recipeId(JsonObject encoded, String path) {
        if (!path.startsWith("recipes/")) {
            return null;
        }
        String remainder = path.substring("recipes/".length());
        String best = null;
        for (String id : encoded.getAsJsonObject("recipes").keySet()) {
            if ((remainder.equals(id) || remainder.startsWith(id + "/"))
                    && (best == null || id.length() > best.length())) {
                best = id;
            }
        }
        return best;
    }

    /**
     * A path without '/' is returned whole; one ending in '/' gives "".
     */
    static String field(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A recipe with a machine host is never production; otherwise the type decides, including any
     * world conversion type.
     */
    static boolean production(JsonObject recipe) {
        if (BeeDesignerMachineRecipes.host(recipe) != null) {
            return false;
        }
        String type = BeeDesignerDocument.text(recipe, "type", "");
        return BeeDesignerWorldConversions.supports(type)
                || type.equals("productivebees:advanced_beehive")
                || type.equals("productivebees:centrifuge")
                || type.equals("productivebeesgenesis:resource_production")
                || type.equals("productivebeesgenesis:resource_centrifuging");
    }

    /**
     * Builds the category name, then the recipe type when the path is inside a recipe, then the
     * last field segment. E.g. "recipes/r1/output" gives the category, r1's type and "output".
     */
    static Component breadcrumb(JsonObject encoded, String path) {
        String categoryKey = switch (tab(encoded, path)) {
            case 1 -> "basics";
            case 2 -> "attributes";
            case 3 -> "acquisition";
            default -> "production";
        };
        Component breadcrumb = DesignerFormScreen.tr(categoryKey);
        String recipeId = recipeId(encoded, path);
        if (recipeId != null) {
            breadcrumb = breadcrumb.copy().append(" › ").append(DesignerFormScreen.option(
                    encoded.getAsJsonObject("recipes").getAsJsonObject(recipeId).get("type").getAsString()));
        }
        String field = field(path);
        // The field is left out for the top-level section paths and for the recipe's own path,
        // where it would repeat the recipe id.
        if (!field.isEmpty() && !path.equals("definition") && !path.equals("acquisition") && !path.equals("production")
                && (recipeId == null || !path.equals("recipes/" + recipeId))) {
            breadcrumb = breadcrumb.copy().append(" › ").append(DesignerFormScreen.option(field));
        }
        return breadcrumb;
    }
}
